/*
 * Holds a Product together with a MoneyAmount in final fields, which the constructor sets once.
 */
package app.product2;

import app.fiscal2.MoneyAmount;
import eu.ralsaren.pantheonra.entity.Product;

public final class ProductPartner {

    public final Product       product;
    public final MoneyAmount   partner;

    public ProductPartner(final Product product, final MoneyAmount partner) {
        this.product = product;
        this.partner = partner;
    }

}
