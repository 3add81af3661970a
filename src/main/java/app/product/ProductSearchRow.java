/*
 * Plain holder pairing a Product with a MoneyAmount detail.
 */
package app.product;

import app.fiscal2.MoneyAmount;

import eu.ralsaren.pantheonra.entity.Product;

public final class ProductSearchRow {
    public Product product;
    public MoneyAmount detail;

    public ProductSearchRow() {}
}
