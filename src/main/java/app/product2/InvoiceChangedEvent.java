package app.product2;

import eu.ralsaren.pantheonra.entity.Product;

/**
 * Posted on the event bus when a product is to be added to the open invoice.
 */
public final class InvoiceChangedEvent {
    public Product product;
}
