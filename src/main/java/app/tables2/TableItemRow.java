/*
 * Wraps one TableItem together with its Product and works out how much of the ordered quantity is
 * still left to bill. remainingQuantity reloads the table and sums every matching invoice item of
 * every related invoice on each call, so its value reflects the invoices as they are at that
 * moment.
 */
package app.tables2;

import app.fiscal2.MoneyAmount;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.entity.TableItem;

import java.util.ArrayList;

public final class TableItemRow {

    public final TableItem tableItem;
    /**
     * Looked up once in the constructor; remainingQuantity uses its id.
     */
    public final Product product;

    public TableItemRow(TableItem tableItem) {
        this.tableItem = tableItem;
        this.product = Product.get(tableItem.product_id);
    }

    public String getProductName() {
        // Looks the product up again on each call and returns null when none exists for the id.
        Product product = Product.get(tableItem.product_id);
        if (product != null) {
            return product.name;
        }
        return null;
    }

    // ordered quantity minus what the table's invoices already contain and the partial quantity
    public MoneyAmount remainingQuantity() {
        long productId = product.id;
        MoneyAmount total = MoneyAmount.ZERO;

        Table table = Table.get(tableItem.table_id);
        ArrayList<Invoice> invoices = table.getRelatedInvoices();
        for (Invoice invoice : invoices) {
            ArrayList<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
            for (InvoiceItem invoiceItem : invoiceItems) {
                if (invoiceItem.product_id.equals(productId)) {
                    total = total.add(invoiceItem.quantity);
                }
            }
        }
        // For example, ordered 5, invoices holding 2 and a partial quantity of 1 give 5 − 2 − 1 =
        // 2; the result is negative when the invoices hold more than was ordered.
        MoneyAmount result = tableItem.total_quantity.subtract(total);
        if (tableItem.partial_quantity != null) {
            result = result.subtract(tableItem.partial_quantity);
        } else {
            // A missing partial quantity counts as zero.
            result = result.subtract(MoneyAmount.ZERO);
        }

        return result;
    }
}
