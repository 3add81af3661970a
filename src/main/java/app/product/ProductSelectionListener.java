/*
 * Receives the Product chosen from a product list, through one callback.
 */
package app.product;

import eu.ralsaren.pantheonra.entity.Product;

public interface ProductSelectionListener {
    void onProductSelected(Product product);
}
