/*
 * Wraps a Product and answers stock questions for list rows from main-warehouse quantities.
 * getStock looks up the product's warehouse item once, then serves the quantity from a static
 * cache shared by all instances until something removes that entry. isOutOfStock and
 * isBelowMinStock check the product itself when it tracks warehouse stock; otherwise they walk its
 * parts and check each part product that does.
 */
package app.product;

import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductPart;
import eu.ralsaren.pantheonra.entity.WarehouseItem;

import app.fiscal2.MoneyAmount;

import java.util.ArrayList;
import java.util.HashMap;

public final class ProductStock {
    public final Product product;
    /**
     * Keyed by Product object, so lookups depend on Product's equals and hashCode.
     */
    public static final HashMap stockCache = new HashMap();
    /**
     * Read once when the class loads and used for every stock lookup.
     */
    public static final Long mainWarehouseId = Partner.getMainWarehouseId();

    public ProductStock(Product product) {
        this.product = product;
    }

    // Stock of the product in the main warehouse, cached per product
    public static MoneyAmount getStock(Product product) {
        Long warehouseId = mainWarehouseId;
        HashMap cache = stockCache;
        MoneyAmount stock = (MoneyAmount) cache.get(product);
        if (stock == null) {
            long productId = product.id;
            WarehouseItem item = WarehouseItem.getWarehouseItem(warehouseId, productId);
            if (item == null) {
                // A missing warehouse item counts as zero stock, and that zero is cached like any
                // other value.
                stock = MoneyAmount.ZERO;
            } else {
                stock = item.quantity;
            }
            cache.put(product, stock);
        }
        return stock;
    }

    public final boolean isBelowMinStock() {
        Product product = this.product;
        MoneyAmount stock = getStock(product);
        // A product that does not track its own stock is judged by its tracked parts, and is never
        // low when none of its parts track stock.
        if (!product.is_track_warehouse) {
            if (!product.isProductPartTrackWarehouse()) {
                return false;
            }
            ArrayList productParts = product.getProductParts();
            int n = productParts.size();
            for (int i = 0; i < n; i++) {
                ProductPart part = (ProductPart) productParts.get(i);
                Product child = Product.get(part.child_product_id.longValue());
                // Untracked parts are skipped, and the first tracked part at or below its minimum
                // decides the result.
                if (!child.is_track_warehouse){
                    continue;
                }

                MoneyAmount childStock = getStock(child);
                MoneyAmount minStock = child.min_stock;
                if (minStock != null) {
                    // Stock counts as low whenever isGreaterThan is false, for example stock 5
                    // with a minimum of 5.
                    boolean greater = childStock.isGreaterThan(minStock);
                    if (!greater) {
                        return true;
                    }
                }
            }

            return false;

        }
        // Without a minimum the product is never reported as low.
        MoneyAmount minStock = product.min_stock;
        if (minStock == null) {
            return false;
        }
        boolean greater = stock.isGreaterThan(minStock);
        return greater ? false : true;
    }

    public final boolean isOutOfStock() {
        Product product = this.product;
        MoneyAmount stock = getStock(product);
        if (product.is_track_warehouse) {
            // Tracked stock of zero or below counts as out of stock.
            boolean greater = stock.isGreaterThan(0);
            return greater ? false : true;
        }
        if (product.isProductPartTrackWarehouse()) {
            ArrayList productParts = product.getProductParts();
            int n = productParts.size();
            for (int i = 0; i < n; i++) {
                ProductPart part = (ProductPart) productParts.get(i);
                Product child = Product.get(part.child_product_id.longValue());
                if (!child.is_track_warehouse){
                    continue;
                }

                MoneyAmount childStock = getStock(child);
                int zero = 0;
                boolean greater = childStock.isGreaterThan(zero);
                if (!greater) {
                    // One tracked part at zero or below makes the whole product out of stock.
                    return true;
                }
            }
        }
        return false;
    }
}
