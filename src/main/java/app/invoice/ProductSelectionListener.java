/*
 * Callbacks for a chosen Product and for a ready Quadruple result.
 */
package app.invoice;

import eu.ralsaren.pantheonra.entity.Product;

public interface ProductSelectionListener
{
	void onProductChosen(Product product);
	void onResultReady(androidx.emoji2.text.Quadruple compatInfo);
}
