/*
 * Wraps a Table and derives its outstanding amount and status from the database on every call,
 * storing nothing besides the table.
 */
package app.tables;

import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.entity.TableItem;

import app.enums.TableStatus;
import app.fiscal2.MoneyAmount;

public final class TableSummary {

   public final Table table;

   public TableSummary(Table table) {
      this.table = table;
   }

   /**
    * For each table item, takes the quantity not yet invoiced, floored at zero, times the
    * product's price with tax, and sums these. For example, 3 ordered with invoices of 1 and 1 at
    * 2.00 gives 2.00, and 5 invoiced against 4 ordered counts as zero.
    */
   public MoneyAmount calculateTotal() {
      MoneyAmount total = MoneyAmount.ZERO;
      for(TableItem item: TableItem.queryByTable(table.id)) {
         Product product = Product.get(item.product_id);

         MoneyAmount invoicedCount = MoneyAmount.ZERO;
         for(InvoiceItem ii: item.getRelatedInvoiceItems()) {
            invoicedCount = invoicedCount.add(ii.quantity);
         }

         MoneyAmount remainingCount = item.total_quantity.subtract(invoicedCount);
         if(!remainingCount.isGreaterThan(MoneyAmount.ZERO)) {
            remainingCount = MoneyAmount.ZERO;
         }

         total = total.add(remainingCount.multiply(product.price_with_tax));
      }
      return total;
   }

   /**
    * Without invoices the table is open; with invoices it is partial while anything remains and
    * finished otherwise.
    */
   public TableStatus getStatus() {
      if(table.getRelatedInvoices().size() > 0) {
         if(calculateTotal().isGreaterThan(MoneyAmount.ZERO)) {
            return TableStatus.TABLE_PARTIAL;
         } else {
            return TableStatus.TABLE_FINISHED;
         }
      }
      return TableStatus.TABLE_OPEN;
   }

}
