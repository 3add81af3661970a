package app.events;

import app.product.ProductSearchFragment;

/**
 * Posted on the event bus when the product search panel's close button is tapped.
 */
public final class ProductSearchCloseEvent {
    public final ProductSearchFragment fragment;

    public ProductSearchCloseEvent(ProductSearchFragment fragment) {
        this.fragment = fragment;
    }
}
