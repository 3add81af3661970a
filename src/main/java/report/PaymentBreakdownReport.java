/*
 * Builds a receipt-printer report of sales income split by payment method. It first loads
 * per-method totals from the invoice tables, then prints them at one of three paper widths. One of
 * the three load methods must run before any print method, because the printers read the row lists
 * and totals those loaders fill. The kind field picks both the row type the loaders create and the
 * type the printers cast the lists to: kind 0 uses ClientState rows, and every other kind uses
 * PaymentMethodRow rows. For Montenegro the loaders also sort rows into cash and non-cash lists,
 * and the printers show two separate sections; elsewhere they print one table with a grand total.
 */
package report;

import android.database.Cursor;
import android.text.TextUtils;

import app.config.FiscalConfig;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.device2.PaymentKind;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.FiscalizedFilter;
import app.enums.PaidBillFilter;
import app.enums.PaymentMethod3;
import app.enums.ReversalStatus;
import app.fiscal2.MoneyAmount;
import app.util.FormatUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;

import java.util.ArrayList;
import java.util.Date;

import si.a1.blagajna.R;

/**
 * Overrides the three width-specific print hooks of BaseReportPrinter. Each hook repeats the same
 * layout with only the column sizes changed, so a layout change has to be made in all three.
 */
public final class PaymentBreakdownReport extends BaseReportPrinter {
   public PaymentBreakdownReport(int kind) {
      super();
      this.kind = kind;
   }

   /**
    * Fixed at construction. A value of 0 makes loadFiltered build ClientState rows grouped by
    * payment type name, and makes every printer cast the lists to ClientState; any other value
    * uses PaymentMethodRow in both places.
    */
   public final int kind;
   /**
    * Every loaded row, in query order. The list is raw, and its element type depends on kind and
    * on which loader ran, so the unchecked casts in the printers and in findCashAmount rely on the
    * two matching.
    */
   public ArrayList allRows;
   /**
    * Filled only when the configured country is Montenegro at load time; otherwise it stays empty.
    * In that case each loaded row lands in exactly one of cashRows and nonCashRows.
    */
   public ArrayList cashRows;
   public ArrayList nonCashRows;
   /**
    * Sum of every row's amount, whatever the country. In Montenegro it equals cashTotal plus
    * nonCashTotal: rows of 70 in category 1 and 30 in another category give 100 = 70 + 30.
    */
   public MoneyAmount totalAmount;
   public MoneyAmount cashTotal;
   public MoneyAmount nonCashTotal;

   /**
    * Falls back from the stored label to the method's text, and then to "?". TextUtils.isEmpty
    * treats a null label the same as an empty one, so a row with neither a label nor a method
    * prints as "?".
    */
   public static String labelForEntry(PaymentMethodRow e) {
      return !TextUtils.isEmpty(e.label) ? e.label : (e.method != null ? e.method.toString() : "?");
   }

   /**
    * Same fallback for kind-0 rows, whose payment method is held in the builder field.
    */
   public static String labelForRow(ClientState r) {
      return !TextUtils.isEmpty(r.label) ? r.label : (r.builder != null ? r.builder.toString() : "?");
   }

   /**
    * Returns the amount of the first row whose method is CASH, or ZERO when no row matches or the
    * list is empty. It casts allRows to PaymentMethodRow, so it fits only rows built by
    * loadForJournal, loadByDateRange or a non-zero kind of loadFiltered. When rows are grouped by
    * payment_type_name, several rows can carry CASH, and only the first in query order counts.
    */
   public MoneyAmount findCashAmount() {
      for (PaymentMethodRow e : (ArrayList<PaymentMethodRow>) allRows) {
         if (e.method == PaymentMethod3.CASH) {
            return e.amount;
         }
      }
      return MoneyAmount.ZERO;
   }

   /**
    * Narrow layout: the header spans 32, and each row gives 21 to the label and 11 to the amount,
    * which adds up to the header's 32.
    */
   @Override
   public final void printNarrow(ReportBuilder b) {
      // The branch taken must match the row type the last loader stored, since each branch casts
      // the lists without checking.
      switch (kind){
         case 0:{
            // The country is read again at print time. If it differs from the value seen at load
            // time, the cash and non-cash lists printed here can be empty.
            if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
               b.addSingleLine();
               b.printLine(b.formatLabelValue(32,
                     PantheonRAApplication.app.getString(R.string.report_payment_method),
                     PantheonRAApplication.app.getString(R.string.report_income)));
               b.addSingleLine();
               for (ClientState r : (ArrayList<ClientState>) allRows) {
                  // A kind-0 row holds its amount in the settings field. The label column is
                  // filled by appendWrapped starting from an empty prefix.
                  b.printTrimmed(b.formatAmountRow(b.appendWrapped(21, "", labelForRow(r)), r.settings, 11));
               }
               // A double rule sets off the grand-total row, whose label column is left blank.
               b.addDoubleLine();
               b.printTrimmed(b.formatAmountRow(b.appendWrapped(21, "", ""), totalAmount, 11));
            } else {
               // Montenegro layout: a cash section and a non-cash section, each with its own
               // heading, rule and total, and each followed by an empty line.
               b.addSingleLine();
               b.printLine(PantheonRAApplication.app.getString(R.string.report_revenue_by_payment_type_cash));
               b.addSingleLine();
               // Kind-0 rows print their label as stored here, without the "?" fallback that
               // labelForRow applies.
               for (ClientState r : (ArrayList<ClientState>) cashRows) b.printTrimmed(b.formatAmountLine(r.label, r.settings, 20));
               b.addSingleLine();
               b.printTrimmed(b.formatAmountLine(PantheonRAApplication.app.getString(R.string.report_total), cashTotal, 20));
               b.printLine("");
               b.printLine(PantheonRAApplication.app.getString(R.string.report_revenue_by_payment_type_non_cash));
               b.addSingleLine();
               for (ClientState r : (ArrayList<ClientState>) nonCashRows)
                  b.printTrimmed(b.formatAmountLine(r.label, r.settings, 20));
               b.addSingleLine();
               b.printTrimmed(b.formatAmountLine(PantheonRAApplication.app.getString(R.string.report_total), nonCashTotal, 20));
               b.printLine("");
            }
            break;
         }
         // Same layout for PaymentMethodRow rows: the amount is read from amount, and the header
         // names the payment type rather than the payment method.
         default:{
            if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
               b.addSingleLine();
               b.printLine(b.formatLabelValue(32,
                     PantheonRAApplication.app.getString(R.string.payment_type),
                     PantheonRAApplication.app.getString(R.string.report_income)));
               b.addSingleLine();
               // labelForEntry shows the payment type name when a loader stored one, otherwise the
               // method text.
               for (PaymentMethodRow e : (ArrayList<PaymentMethodRow>) allRows) {
                  b.printTrimmed(b.formatAmountRow(b.appendWrapped(21, "", labelForEntry(e)), e.amount, 11));
               }
               b.addDoubleLine();
               b.printTrimmed(b.formatAmountRow(b.appendWrapped(21, "", ""), totalAmount, 11));
            } else {
               b.addSingleLine();
               b.printLine(PantheonRAApplication.app.getString(R.string.report_revenue_by_payment_type_cash));
               b.addSingleLine();
               for (PaymentMethodRow e : (ArrayList<PaymentMethodRow>) cashRows) {
                  // Here the method wins over the label, the reverse of labelForEntry. Rows from
                  // loadByDateRange carry both, so in this section they show the method text, not
                  // the type name.
                  String name = e.method != null ? String.valueOf(e.method) : e.label;
                  b.printTrimmed(b.formatAmountLine(name, e.amount, 20));
               }
               b.addSingleLine();
               b.printTrimmed(b.formatAmountLine(PantheonRAApplication.app.getString(R.string.report_total), cashTotal, 20));
               b.printLine("");
               b.printLine(PantheonRAApplication.app.getString(R.string.report_revenue_by_payment_type_non_cash));
               b.addSingleLine();
               for (PaymentMethodRow e : (ArrayList<PaymentMethodRow>) nonCashRows) {
                  String name = e.method != null ? String.valueOf(e.method) : e.label;
                  b.printTrimmed(b.formatAmountLine(name, e.amount, 20));
               }
               b.addSingleLine();
               b.printTrimmed(b.formatAmountLine(PantheonRAApplication.app.getString(R.string.report_total), nonCashTotal, 20));
               b.printLine("");
            }
            break;
         }
      }

   }

   /**
    * Medium version of printNarrow: the header spans 42, labels get 31 and amounts 11, and the
    * Montenegro lines pass 30 instead of 20. Otherwise the steps match printNarrow one for one.
    */
   @Override
   public final void printMedium(ReportBuilder b) {
      switch (kind){
         case 0:{
            if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
               b.addSingleLine();
               b.printLine(b.formatLabelValue(42,
                     PantheonRAApplication.app.getString(R.string.report_payment_method),
                     PantheonRAApplication.app.getString(R.string.report_income)));
               b.addSingleLine();
               for (ClientState r : (ArrayList<ClientState>) allRows) {
                  b.printTrimmed(b.formatAmountRow(b.appendWrapped(31, "", labelForRow(r)), r.settings, 11));
               }
               b.addDoubleLine();
               b.printTrimmed(b.formatAmountRow(b.appendWrapped(31, "", ""), totalAmount, 11));
            } else {
               b.addSingleLine();
               b.printLine(PantheonRAApplication.app.getString(R.string.report_revenue_by_payment_type_cash));
               b.addSingleLine();
               for (ClientState r : (ArrayList<ClientState>) cashRows) {
                  b.printTrimmed(b.formatAmountLine(r.label, r.settings, 30));
               }
               b.addSingleLine();
               b.printTrimmed(b.formatAmountLine(PantheonRAApplication.app.getString(R.string.report_total), cashTotal, 30));
               b.printLine("");
               b.printLine(PantheonRAApplication.app.getString(R.string.report_revenue_by_payment_type_non_cash));
               b.addSingleLine();
               for (ClientState r : (ArrayList<ClientState>) nonCashRows) {
                  b.printTrimmed(b.formatAmountLine(r.label, r.settings, 30));
               }
               b.addSingleLine();
               b.printTrimmed(b.formatAmountLine(PantheonRAApplication.app.getString(R.string.report_total), nonCashTotal, 30));
               b.printLine("");
            }
            break;
         }
         default:{
            if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
               b.addSingleLine();
               b.printLine(b.formatLabelValue(42,
                     PantheonRAApplication.app.getString(R.string.payment_type),
                     PantheonRAApplication.app.getString(R.string.report_income)));
               b.addSingleLine();
               for (PaymentMethodRow e : (ArrayList<PaymentMethodRow>) allRows) {
                  b.printTrimmed(b.formatAmountRow(b.appendWrapped(31, "",
                        labelForEntry(e)), e.amount, 11));
               }
               b.addDoubleLine();
               b.printTrimmed(b.formatAmountRow(b.appendWrapped(31, "", ""), totalAmount, 11));
            } else {
               b.addSingleLine();
               b.printLine(PantheonRAApplication.app.getString(R.string.report_revenue_by_payment_type_cash));
               b.addSingleLine();
               for (PaymentMethodRow e : (ArrayList<PaymentMethodRow>) cashRows) {
                  String name = e.method != null ? String.valueOf(e.method) : e.label;
                  b.printTrimmed(b.formatAmountLine(name, e.amount, 30));
               }
               b.addSingleLine();
               b.printTrimmed(b.formatAmountLine(PantheonRAApplication.app.getString(R.string.report_total), cashTotal, 30));
               b.printLine("");
               b.printLine(PantheonRAApplication.app.getString(R.string.report_revenue_by_payment_type_non_cash));
               b.addSingleLine();
               for (PaymentMethodRow e : (ArrayList<PaymentMethodRow>) nonCashRows) {
                  String name = e.method != null ? String.valueOf(e.method) : e.label;
                  b.printTrimmed(b.formatAmountLine(name, e.amount, 30));
               }
               b.addSingleLine();
               b.printTrimmed(b.formatAmountLine(PantheonRAApplication.app.getString(R.string.report_total), nonCashTotal, 30));
               b.printLine("");
            }
            break;
         }
      }

   }

   /**
    * Wide version: the header spans 80, labels get 61 and amounts 19, and the Montenegro lines
    * pass 60.
    */
   @Override
   public final void printWide(ReportBuilder b) {
      switch (kind){
         case 0:{
            if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
               b.addSingleLine();
               b.printLine(b.formatLabelValue(80,
                     PantheonRAApplication.app.getString(R.string.report_payment_method),
                     PantheonRAApplication.app.getString(R.string.report_income)));
               b.addSingleLine();
               for (ClientState r : (ArrayList<ClientState>) allRows) {
                  b.printTrimmed(b.formatAmountRow(b.appendWrapped(61, "", labelForRow(r)), r.settings, 19));
               }
               b.addDoubleLine();
               b.printTrimmed(b.formatAmountRow(b.appendWrapped(61, "", ""), totalAmount, 19));
            } else {
               b.addSingleLine();
               b.printLine(PantheonRAApplication.app.getString(R.string.report_revenue_by_payment_type_cash));
               b.addSingleLine();
               for (ClientState r : (ArrayList<ClientState>) cashRows) b.printTrimmed(b.formatAmountLine(r.label, r.settings, 60));
               b.addSingleLine();
               b.printTrimmed(b.formatAmountLine(PantheonRAApplication.app.getString(R.string.report_total), cashTotal, 60));
               b.printLine("");
               b.printLine(PantheonRAApplication.app.getString(R.string.report_revenue_by_payment_type_non_cash));
               b.addSingleLine();
               for (ClientState r : (ArrayList<ClientState>) nonCashRows)
                  b.printTrimmed(b.formatAmountLine(r.label, r.settings, 60));
               b.addSingleLine();
               b.printTrimmed(b.formatAmountLine(PantheonRAApplication.app.getString(R.string.report_total), nonCashTotal, 60));
               b.printLine("");
            }
            break;
         }
         default:{
            if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
               b.addSingleLine();
               b.printLine(b.formatLabelValue(80,
                     PantheonRAApplication.app.getString(R.string.payment_type),
                     PantheonRAApplication.app.getString(R.string.report_income)));
               b.addSingleLine();
               for (PaymentMethodRow e : (ArrayList<PaymentMethodRow>) allRows) {
                  b.printTrimmed(b.formatAmountRow(b.appendWrapped(61, "", labelForEntry(e)), e.amount, 19));
               }
               b.addDoubleLine();
               b.printTrimmed(b.formatAmountRow(b.appendWrapped(61, "", ""), totalAmount, 19));
            } else {
               b.addSingleLine();
               b.printLine(PantheonRAApplication.app.getString(R.string.report_revenue_by_payment_type_cash));
               b.addSingleLine();
               for (PaymentMethodRow e : (ArrayList<PaymentMethodRow>) cashRows) {
                  String name = e.method != null ? String.valueOf(e.method) : e.label;
                  b.printTrimmed(b.formatAmountLine(name, e.amount, 60));
               }
               b.addSingleLine();
               b.printTrimmed(b.formatAmountLine(PantheonRAApplication.app.getString(R.string.report_total), cashTotal, 60));
               b.printLine("");
               b.printLine(PantheonRAApplication.app.getString(R.string.report_revenue_by_payment_type_non_cash));
               b.addSingleLine();
               for (PaymentMethodRow e : (ArrayList<PaymentMethodRow>) nonCashRows) {
                  String name = e.method != null ? String.valueOf(e.method) : e.label;
                  b.printTrimmed(b.formatAmountLine(name, e.amount, 60));
               }
               b.addSingleLine();
               b.printTrimmed(b.formatAmountLine(PantheonRAApplication.app.getString(R.string.report_total), nonCashTotal, 60));
               b.printLine("");
            }
            break;
         }
      }

   }

   /**
    * Loads the totals of one journal, one row per payment method. The rows carry no label, so the
    * printers fall back to the method text.
    */
   public void loadForJournal(long journalId) {
      // Resets all six result fields so that a second load replaces the previous one instead of
      // adding to it.
      allRows = new ArrayList();
      this.cashRows = new ArrayList();
      this.nonCashRows = new ArrayList();
      this.totalAmount = MoneyAmount.ZERO;
      this.cashTotal = MoneyAmount.ZERO;
      this.nonCashTotal = MoneyAmount.ZERO;
      DbSession sdb = DbSession.getInstance();
      // Each payment line counts its amount minus any returned amount: a line of 100 with 30
      // returned adds 70, and one with a NULL return adds the full 100. ORDER BY 2 sorts on the
      // summed total, the second column, so the largest method comes first. Only invoices of type
      // 'I' are included, and the two Invoice fragments are spliced in before GROUP BY.
      String sql =
         "SELECT pt.payment_method \t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
            "\t,0 total_counted_amount " +
            "FROM tRA_Move i " +
            "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
            "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id " +
            "WHERE i.invoice_type = 'I' " +
            "\tAND i.journal_id = ? " +
            Invoice.sqlExcludeReplacedByCorrectiveForReport() +
            Invoice.sqlExcludeCorrectiveInvoicesFromTurnover() +
            "GROUP BY pt.payment_method " +
            "ORDER BY 2 DESC";
      // The journal id is bound as a string parameter.
      Cursor cr = sdb.getOpenDatabase().rawQuery(sql, new String[]{
         Long.toString(journalId)
      });
      // Walks every grouped row. moveToFirst returns false on an empty result, which leaves all
      // lists empty and all totals ZERO.
      for(boolean ok = cr.moveToFirst(); ok; ok = cr.moveToNext()){
         PaymentMethodRow perPaymentMethod = new PaymentMethodRow();
         MoneyAmount settings = CursorUtils.readAmount(cr, "total_amount_with_tax");
         perPaymentMethod.amount = settings;
         // total_counted_amount is the constant 0 in the query; it is read and the result is
         // dropped.
         CursorUtils.readAmount(cr, "total_counted_amount");
         perPaymentMethod.method = PaymentMethod3.fromCode(
            cr.getString(cr.getColumnIndex("payment_method")));
         allRows.add(perPaymentMethod);
         this.totalAmount = this.totalAmount.add(settings);
         // The cash split happens only when the country is Montenegro at load time. Elsewhere
         // cashRows and nonCashRows stay empty while totalAmount still grows.
         if (FiscalConfig.getCountry() == Country2.MONTENEGRO){
            // category 1 is counted as cash
            if (PaymentKind.fromPaymentType(perPaymentMethod.method).category == 1) {
               this.cashRows.add(perPaymentMethod);
               this.cashTotal = this.cashTotal.add(settings);
            } else {
               this.nonCashRows.add(perPaymentMethod);
               this.nonCashTotal = this.nonCashTotal.add(settings);
            }
         }
      }
      cr.close();
   }

   /**
    * Loads totals for invoices whose invoice_uts lies between from and to, with both ends
    * included. Each row is one payment_type_name, and that name is kept as the row's label.
    */
   public void loadByDateRange(Date from, Date to) {
      allRows = new ArrayList();
      this.cashRows = new ArrayList();
      this.nonCashRows = new ArrayList();
      this.totalAmount = MoneyAmount.ZERO;
      this.cashTotal = MoneyAmount.ZERO;
      this.nonCashTotal = MoneyAmount.ZERO;
      DbSession sdb = DbSession.getInstance();
      FiscalConfig.getCountry();
      // Grouping by payment_type_name lets two types with the same method produce two rows. ORDER
      // BY 2 refers to payment_type_name here, the second column, so rows come in descending name
      // order rather than by amount.
      String sql =
         "SELECT pt.payment_method, payment_type_name \t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
            "\t,0 total_counted_amount " +
            "FROM tRA_Move i " +
            "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
            "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id " +
            "WHERE i.invoice_type = 'I' " +
            "\tAND i.invoice_uts>=? AND i.invoice_uts<=? " +
            Invoice.sqlExcludeReplacedByCorrectiveForReport() +
            Invoice.sqlExcludeCorrectiveInvoicesFromTurnover() +
            "GROUP BY payment_type_name " +
            "ORDER BY 2 DESC";
      // Both bounds pass through formatSqlDateTime before binding, in the order their two
      // placeholders appear.
      Cursor cr = sdb.getOpenDatabase().rawQuery(sql, new String[]{
         FormatUtils.formatSqlDateTime(from), FormatUtils.formatSqlDateTime(to)
      });
      for(boolean ok = cr.moveToFirst(); ok; ok = cr.moveToNext()){
         PaymentMethodRow perPaymentMethod = new PaymentMethodRow();
         perPaymentMethod.method = PaymentMethod3.fromCode(
            cr.getString(cr.getColumnIndex("payment_method")));
         MoneyAmount settings = CursorUtils.readAmount(cr, "total_amount_with_tax");
         perPaymentMethod.amount = settings;
         CursorUtils.readAmount(cr, "total_counted_amount");
         // The type name becomes the label, which labelForEntry prefers over the method text in
         // the non-Montenegro table.
         perPaymentMethod.label = cr.getString(cr.getColumnIndex("payment_type_name"));
         allRows.add(perPaymentMethod);
         this.totalAmount = this.totalAmount.add(settings);
         if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            // category 1 is counted as cash
            if (PaymentKind.fromPaymentType(perPaymentMethod.method).category == 1) {
               this.cashRows.add(perPaymentMethod);
               this.cashTotal = this.cashTotal.add(settings);
            } else {
               this.nonCashRows.add(perPaymentMethod);
               this.nonCashTotal = this.nonCashTotal.add(settings);
            }
         }
      }
      cr.close();
   }

   /**
    * Any argument may be null, and a null or Blank filter adds neither a condition nor a
    * parameter. The date bounds here are strict, so an invoice stamped exactly at from is left
    * out, whereas loadByDateRange keeps it.
    */
   public final void loadFiltered(DocumentType2 docType, Date from, Date to, ReversalStatus reversal, PaidBillFilter paidStatus, FiscalizedFilter fiscalized, String clientText) {
      // Kind 0 builds ClientState rows grouped by payment type name; other kinds build
      // PaymentMethodRow rows grouped by payment method.
      switch (kind){
         case 0:{
            allRows = new ArrayList();
            this.cashRows = new ArrayList();
            this.nonCashRows = new ArrayList();
            this.totalAmount = MoneyAmount.ZERO;
            this.cashTotal = MoneyAmount.ZERO;
            this.nonCashTotal = MoneyAmount.ZERO;
            ArrayList<String> params = new ArrayList<>();
            FiscalConfig.getCountry();
            // WHERE 1=1 lets every later fragment begin with AND. When docType is null, no
            // invoice_type condition applies at all. The LEFT JOIN keeps invoices without a
            // partner, but once clientText is given their NULL name fails LIKE and they drop out.
            // The fiscalized filter adds no placeholder: No keeps invoices whose jir_code is NULL
            // or empty, and any other non-Blank value keeps those with a non-empty jir_code. ORDER
            // BY 2 sorts by pt.payment_method, the second column here.
            String sql =
               "SELECT ipt.payment_type_name, pt.payment_method" +
                  "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                  "\t,0 total_counted_amount " +
                  "FROM tRA_Move i " +
                  "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
                  "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id " +
                  "LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id " +
                  (docType == null ? " WHERE 1=1" : " WHERE i.invoice_type = ?") +
                  (from == null ? "" : " AND i.invoice_uts > ? ") +
                  (to == null ? "" : " AND i.invoice_uts < ? ") +
                  ((reversal != null && reversal != ReversalStatus.REVERSAL_BLANK)
                     ? " AND i.is_canceled = ? "
                     : "") +
                  ((paidStatus == null || paidStatus == PaidBillFilter.PAID_BILL_BLANK)
                     ? ""
                     : " AND i.is_paid = ? ") +
                  ((fiscalized == null || fiscalized == FiscalizedFilter.Blank)
                     ? ""
                     : " AND (i.jir_code " +
                     ((fiscalized == FiscalizedFilter.No)
                        ? " IS NULL OR length(i.jir_code) = 0) "
                        : " IS NOT NULL AND length(i.jir_code) > 0) ")) +
                  (clientText == null
                     ? ""
                     : " AND p.name LIKE ? ") +
                  Invoice.sqlExcludeReplacedByCorrectiveForReport() +
                  Invoice.sqlExcludeCorrectiveInvoicesFromTurnover() +
                  "GROUP BY ipt.payment_type_name " +
                  "ORDER BY 2 DESC ";
            // Дополняем список параметров
            if (docType != null) {
               // Parameters go in the order their placeholders appear in sql: docType, from, to,
               // reversal, paid, client. Adding one out of turn would bind its value to the wrong
               // condition.
               params.add(docType.code);
            }
            if (from != null) {
               params.add(FormatUtils.formatSqlDateTime(from));
            }
            if (to != null) {
               params.add(FormatUtils.formatSqlDateTime(to));
            }
            if (reversal != null && reversal != ReversalStatus.REVERSAL_BLANK) {
               // The flag is true only for REVERSAL_CANCELED; every other non-blank status binds
               // false, in the text form booleanToYn returns.
               params.add(FormatUtils.booleanToYn(reversal == ReversalStatus.REVERSAL_CANCELED));
            }
            if (paidStatus != null && paidStatus != PaidBillFilter.PAID_BILL_BLANK) {
               // True only for PAID_BILL_PAID; any other non-blank paid status binds false.
               params.add(FormatUtils.booleanToYn(paidStatus == PaidBillFilter.PAID_BILL_PAID));
            }
            if (clientText != null) {
               // Wraps the text in % wildcards so it matches anywhere in the partner name: "ab"
               // becomes "%ab%".
               params.add("%" + clientText + "%");
            }
            // The params list becomes the array that rawQuery binds; with no filters set, that
            // array is empty.
            Cursor cr = DbSession.getInstance().getOpenDatabase().rawQuery(sql, params.toArray(new String[0]));
            for (boolean ok = cr.moveToFirst(); ok; ok = cr.moveToNext()) {
               ClientState perPaymentMethod = new ClientState();
               // payment_type_name is read from the payment line table in this query, not from the
               // payment-type table.
               perPaymentMethod.label = cr.getString(cr.getColumnIndex("payment_type_name"));
               MoneyAmount settings = CursorUtils.readAmount(cr, "total_amount_with_tax");
               // In ClientState the amount goes to settings and the method to builder, which are
               // the fields the kind-0 printers read.
               perPaymentMethod.settings = settings;
               CursorUtils.readAmount(cr, "total_counted_amount");
               perPaymentMethod.builder = PaymentMethod3.fromCode(
                  cr.getString(cr.getColumnIndex("payment_method")));
               allRows.add(perPaymentMethod);
               this.totalAmount = this.totalAmount.add(settings);
               if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                  // category 1 is counted as cash
                  if (PaymentKind.fromPaymentType(perPaymentMethod.builder).category == 1) {
                     this.cashRows.add(perPaymentMethod);
                     this.cashTotal = this.cashTotal.add(settings);
                  } else {
                     this.nonCashRows.add(perPaymentMethod);
                     this.nonCashTotal = this.nonCashTotal.add(settings);
                  }
               }
            }
            cr.close();
            break;
         }
         // Same filters and parameter order as kind 0; only the select list, the grouping and the
         // row type differ. A change to the filter SQL has to be made in both branches.
         default:{
            allRows = new ArrayList();
            this.cashRows = new ArrayList();
            this.nonCashRows = new ArrayList();
            this.totalAmount = MoneyAmount.ZERO;
            this.cashTotal = MoneyAmount.ZERO;
            this.nonCashTotal = MoneyAmount.ZERO;
            ArrayList<String> params = new ArrayList<>();
            FiscalConfig.getCountry();
            // Here the summed total is the second column, so ORDER BY 2 puts the largest amount
            // first, as in loadForJournal.
            String sql =
               "SELECT pt.payment_method " +
                  "\t,sum(ipt.amount - coalesce(ipt.return_amount, 0)) total_amount_with_tax " +
                  "\t,0 total_counted_amount " +
                  "FROM tRA_Move i " +
                  "JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id " +
                  "JOIN tRA_SetPayMet pt ON ipt.payment_type_id = pt.payment_type_id " +
                  "LEFT JOIN tRA_SetSubj p ON i.partner_id=p.partner_id " +
                  (docType == null ? " WHERE 1=1" : " WHERE i.invoice_type = ?") +
                  (from == null ? "" : " AND i.invoice_uts > ? ") +
                  (to == null ? "" : " AND i.invoice_uts < ? ") +
                  ((reversal != null && reversal != ReversalStatus.REVERSAL_BLANK)
                     ? " AND i.is_canceled = ? "
                     : "") +
                  ((paidStatus == null || paidStatus == PaidBillFilter.PAID_BILL_BLANK)
                     ? ""
                     : " AND i.is_paid = ? ") +
                  ((fiscalized == null || fiscalized == FiscalizedFilter.Blank)
                     ? ""
                     : " AND (i.jir_code " +
                     ((fiscalized == FiscalizedFilter.No)
                        ? " IS NULL OR length(i.jir_code) = 0) "
                        : " IS NOT NULL AND length(i.jir_code) > 0) ")) +
                  (clientText == null
                     ? ""
                     : " AND p.name LIKE ? ") +
                  Invoice.sqlExcludeReplacedByCorrectiveForReport() +
                  Invoice.sqlExcludeCorrectiveInvoicesFromTurnover() +
                  "GROUP BY pt.payment_method " +
                  "ORDER BY 2 DESC ";
            // Дополняем список параметров
            if (docType != null) {
               params.add(docType.code);
            }
            if (from != null) {
               params.add(FormatUtils.formatSqlDateTime(from));
            }
            if (to != null) {
               params.add(FormatUtils.formatSqlDateTime(to));
            }
            if (reversal != null && reversal != ReversalStatus.REVERSAL_BLANK) {
               params.add(FormatUtils.booleanToYn(reversal == ReversalStatus.REVERSAL_CANCELED));
            }
            if (paidStatus != null && paidStatus != PaidBillFilter.PAID_BILL_BLANK) {
               params.add(FormatUtils.booleanToYn(paidStatus == PaidBillFilter.PAID_BILL_PAID));
            }
            if (clientText != null) {
               params.add("%" + clientText + "%");
            }
            Cursor cr = DbSession.getInstance().getOpenDatabase().rawQuery(sql, params.toArray(new String[0]));
            for (boolean ok = cr.moveToFirst(); ok; ok = cr.moveToNext()) {
               // These rows get no label, so the printers show the method text, or "?" when the
               // method is null.
               PaymentMethodRow perPaymentMethod = new PaymentMethodRow();
               perPaymentMethod.method = PaymentMethod3.fromCode(
                  cr.getString(cr.getColumnIndex("payment_method")));
               MoneyAmount settings = CursorUtils.readAmount(cr, "total_amount_with_tax");
               perPaymentMethod.amount = settings;
               CursorUtils.readAmount(cr, "total_counted_amount");
               allRows.add(perPaymentMethod);
               this.totalAmount = this.totalAmount.add(settings);
               if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                  // category 1 is counted as cash
                  if (PaymentKind.fromPaymentType(perPaymentMethod.method).category == 1) {
                     this.cashRows.add(perPaymentMethod);
                     this.cashTotal = this.cashTotal.add(settings);
                  } else {
                     this.nonCashRows.add(perPaymentMethod);
                     this.nonCashTotal = this.nonCashTotal.add(settings);
                  }
               }
            }
            cr.close();
            break;
         }
      }

   }
}
