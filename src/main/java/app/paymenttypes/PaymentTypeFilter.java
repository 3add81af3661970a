package app.paymenttypes;

import java.util.ArrayList;
import java.util.List;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.paymenttypes.config.PaymentTypeItem;
import eu.ralsaren.pantheonra.entity.PaymentType;

/**
 * Which payment types the register offers ("active_payment_types") and which one it preselects
 * ("preferred_payment_type"), as the rows of the payment types settings screen.
 */
public final class PaymentTypeFilter {
    private static final PaymentTypeFilter instance = new PaymentTypeFilter();

    public static PaymentTypeFilter getInstance() {
        return instance;
    }

    /** One row per payment type: allowed when it is active, selected when it is preferred. */
    public ArrayList<PaymentTypeItem> getItems() {
        ArrayList<PaymentType> active = FiscalConfig.getActivePaymentTypes();
        String preferred = ConfigStore.getString("preferred_payment_type");
        ArrayList<PaymentTypeItem> items = new ArrayList<>();
        for (PaymentType paymentType : PaymentType.query()) {
            PaymentTypeItem item = new PaymentTypeItem();
            item.paymentType = paymentType;
            item.allowed = active.contains(paymentType);
            item.selected = preferred != null && preferred.equals(paymentType.code);
            items.add(item);
        }
        return items;
    }

    /** Stores the allowed rows as the active payment types, each uid followed by a comma. */
    public void setItems(List<PaymentTypeItem> items) {
        StringBuilder uids = new StringBuilder();
        for (PaymentTypeItem item : items) {
            if (item.allowed) {
                uids.append(item.paymentType.payment_type_uid).append(',');
            }
        }
        ConfigStore.setString("active_payment_types", uids.toString(), true);
    }
}
