/*
 * Pushes every product that is for sale to the fiscal printer, then reads each one back by its PLU
 * to confirm it arrived, posting progress snapshots on the default EventBus. The steps run in a
 * fixed order: clear the cart, save the printer, upload the products, verify them, and post
 * success or failure. The printer field must be assigned before run().
 */
package app.task;

import android.os.SystemClock;

import app.core.AppException;
import org.greenrobot.eventbus.EventBus;
import app.fiscal4.CashRegisterContract;
import app.fiscal4.ObvimexException;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.RSItemData;

import java.util.ArrayList;

/**
 * Upload the products for sale to the printer and check that they arrived
 */
public final class ProductSyncTask implements Runnable {

    /**
     * Each status change posts a copy of this task; a null statusMessage with success true marks completion,
     * and only AppException becomes a failure post.
     */
    public final void run() {
        EventBus eventBus = EventBus.getDefault();

        statusMessage = "Generating missing PLU";
        eventBus.post(snapshot());
        // clearCart runs before the try block, so an AppException here leaves run() without any
        // failure post.
        printer.clearCart();

        try {
            statusMessage = "Deleting products from printer";
            eventBus.post(snapshot());

            printer.save();

            ArrayList<Product> products = Product.queryProductsForSale();
            int counter = 0;
            for (Product product : products) {
                printer.addProduct(product);
                counter++;
                // Progress is posted every fifth product. With 12 products, messages go out at
                // 5/12 and 10/12 only, and the checking message that follows covers the rest.
                if (0 == counter % 5) {
                    statusMessage = "Sent " + counter + "/" + products.size() + " products to printer";
                    eventBus.post(snapshot());
                }
                // The 300 ms pause per product means uploading 12 products takes at least 3.6
                // seconds.
                SystemClock.sleep(300);
            }

            statusMessage = "Checking products sent to printer";
            eventBus.post(snapshot());

            for (Product product : products) {
                RSItemData rsItem = RSItemData.queryByProduct(product.id);
                // The inner catch also wraps the not-found exception thrown below. So the first
                // missing product ends the check with an "Error getting product data" message
                // whose cause holds the detail.
                try {
                    if (null == printer.getItem(rsItem.plu)) {
                        throw new ObvimexException("Product " + product.name + " not found on printer");
                    }
                } catch (ObvimexException e) {
                    throw new ObvimexException("Error getting product data for " + product.name + " from printer", e);
                }
            }

            statusMessage = null;
            success = true;
            eventBus.post(snapshot());

        } catch (AppException e) {
            success = false;
            statusMessage = null;
            error = e;
            EventBus.getDefault()
                    .post(snapshot());
        }
    }

    private ProductSyncTask snapshot() {
        ProductSyncTask copy = new ProductSyncTask();
        copy.printer = printer;
        copy.error = error;
        copy.statusMessage = statusMessage;
        copy.success = success;
        return copy;
    }

    public CashRegisterContract printer;

    public AppException error;

    public String statusMessage;

    public boolean success;
}
