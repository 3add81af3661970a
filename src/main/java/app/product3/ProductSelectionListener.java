/*
 * Callback that receives a chosen product together with an int value.
 */
package app.product3;

import eu.ralsaren.pantheonra.entity.Product;

public interface ProductSelectionListener {
  void onProductSelected(int selected, Product product);
}
