/*
 * Handles the step up and step down buttons of the invoice item editor. Each click changes the
 * value that the fragment's keypadMode selects, then redraws the fragment. Mode 1 steps the
 * quantity, mode 0 the discount percentage, mode 2 the price with tax and mode 3 the quantity
 * planned for delivery; other modes change nothing. Changes go straight into the fragment's
 * invoiceItem or through its itemEditor.
 */
package app.invoice;

import android.view.View;

import app.config.ConfigStore;
import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.monitor.Log;

public final class InvoiceItemClickListener
implements View.OnClickListener {
    public final InvoiceEditFragment fragment;
    /**
     * True to step up, false to step down; it sets the sign of every step.
     */
    public final boolean increment;

    public InvoiceItemClickListener(InvoiceEditFragment invoiceEditFragment, boolean bl) {
        this.fragment = invoiceEditFragment;
        this.increment = bl;
    }

    @Override
    public final void onClick(View view) {
        InvoiceEditFragment fragment = this.fragment;
        int keypadMode = fragment.keypadMode;
        if (keypadMode == 1) {
            MoneyAmount defaultQuantity = fragment.product.default_quantity;
            MoneyAmount step;
            // The step is the product's default quantity when that is set and non-zero, otherwise
            // 1. Example: with a default of 0.5, a quantity of 1 becomes 1.5 going up and 0.5
            // going down.
            if (defaultQuantity != null && !defaultQuantity.isZero()) {
                step = fragment.product.default_quantity;
                if (!this.increment) {
                    step = step.negate();
                }
            } else if (this.increment) {
                step = MoneyAmount.ONE;
            } else {
                step = new MoneyAmount(-1);
            }
            // A result above zero is applied. Zero or below is applied only when allowNegativeQty
            // is on; otherwise the delete confirmation is shown. While the scale is in use the
            // quantity is not set. Example: quantity 1 with step -1 gives 0, which asks to delete.
            if (fragment.invoiceItem.quantity.add(step).isGreaterThan(0)) {
                if (!fragment.isScaleInUse()) {
                    fragment.setQuantity(fragment.invoiceItem.quantity.add(step));
                }
            } else if (ConfigStore.getBoolean("allowNegativeQty")) {
                if (!fragment.isScaleInUse()) {
                    fragment.setQuantity(fragment.invoiceItem.quantity.add(step));
                }
            } else {
                InvoiceEditFragment.showDeleteConfirm(fragment);
            }
            // never plan to deliver more than the not yet delivered quantity
            InvoiceItem invoiceItem = fragment.invoiceItem;
            MoneyAmount quantityDelivered = invoiceItem.quantity_delivered;
            MoneyAmount delivered = quantityDelivered == null ? MoneyAmount.ZERO : quantityDelivered;
            MoneyAmount quantity = invoiceItem.quantity;
            MoneyAmount remaining = (quantity == null ? MoneyAmount.ZERO : quantity).subtract(delivered);
            MoneyAmount quantityToBeDelivered = fragment.invoiceItem.quantityToBeDelivered;
            // Null quantities count as zero. Example: quantity 5 with 2 delivered leaves 3, so a
            // planned 4 is cut to 3.
            if (quantityToBeDelivered != null && quantityToBeDelivered.isGreaterThan(remaining)) {
                fragment.invoiceItem.quantityToBeDelivered = remaining;
            }
        } else if (keypadMode == 0) {
            try {
                // Discount mode: moves by 5 percentage points. It goes up only while below
                // 100 percent and down only while above zero.
                if (this.increment && fragment.invoiceItem.getDiscountPercentage().isLessThan(MoneyAmount.ONE_HUNDRED)) {
                    InvoiceItem invoiceItem = fragment.invoiceItem;
                    invoiceItem.setDiscountPercentage(invoiceItem.getDiscountPercentage().add(new MoneyAmount(5)));
                } else if (!this.increment && fragment.invoiceItem.getDiscountPercentage().isGreaterThan(0)) {
                    InvoiceItem invoiceItem = fragment.invoiceItem;
                    invoiceItem.setDiscountPercentage(invoiceItem.getDiscountPercentage().subtract(new MoneyAmount(5)));
                }
            }
            catch (CloudJsonException cloudJsonException) {
                Log.errorWithException("InvoiceEditFragment", "error changing discount on invoice item", cloudJsonException);
                ViewUtil.showShortToastMessage(cloudJsonException.getLocalizedMessage());
            }
        } else if (keypadMode == 2) {
            InvoiceItem invoiceItem = fragment.invoiceItem;
            try {
                // The step is a tenth of the current price with tax. Example: 20.00 becomes 22.00
                // going up and 18.00 going down.
                MoneyAmount step = this.increment ? invoiceItem.price_with_tax.divideRounded15(new MoneyAmount(10)) : invoiceItem.price_with_tax.divideRounded15(new MoneyAmount(10)).negate();
                // A result below zero is set to zero.
                if (fragment.invoiceItem.price_with_tax.add(step).isLessThan(MoneyAmount.ZERO)) {
                    fragment.itemEditor.applyOriginalPrice(fragment.invoiceItem, MoneyAmount.ZERO);
                } else {
                    InvoiceItem item = fragment.invoiceItem;
                    fragment.itemEditor.applyOriginalPrice(item, item.price_with_tax.add(step));
                }
            }
            catch (CloudJsonException cloudJsonException) {
                Log.errorWithException("InvoiceEditFragment", "error changing price on invoice item", cloudJsonException);
                ViewUtil.showShortToastMessage(cloudJsonException.getLocalizedMessage());
            }
        } else if (keypadMode == 3) {
            InvoiceItem invoiceItem = fragment.invoiceItem;
            // Moves by exactly 1, staying between 0 and the undelivered remainder. Unlike mode 1,
            // it expects quantity, quantity_delivered and quantityToBeDelivered to be non-null.
            MoneyAmount remaining = invoiceItem.quantity.subtract(invoiceItem.quantity_delivered);
            if (this.increment && fragment.invoiceItem.quantityToBeDelivered.isLessThan(remaining)) {
                InvoiceItem item = fragment.invoiceItem;
                item.quantityToBeDelivered = item.quantityToBeDelivered.add(new MoneyAmount(1));
            } else if (!this.increment && fragment.invoiceItem.quantityToBeDelivered.isGreaterThan(0)) {
                InvoiceItem item = fragment.invoiceItem;
                item.quantityToBeDelivered = item.quantityToBeDelivered.subtract(new MoneyAmount(1));
            }
        }
        // Runs for every mode, including clicks that changed nothing.
        fragment.refreshViews();
    }
}
