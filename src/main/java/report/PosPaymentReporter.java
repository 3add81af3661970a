/*
 * Prints card terminal payment details stored as JSON in the payment_number of an invoice's
 * payment types. Each entry is first read as a Moneta transaction, then as a VALU payment
 * response, and is logged when neither fits, so one bad entry never stops the rest from printing.
 */
package report;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.webservice.moneta.MonetaUtil;
import eu.ralsaren.webservice.moneta.TransactionDetailsWs;
import eu.ralsaren.webservice.valu.StartPaymentResponse;
import eu.ralsaren.webservice.valu.ValuUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.FiscalConfig;
import app.util.FormatUtils;

public abstract class PosPaymentReporter extends BaseReportPrinter {

    /**
     * Payment types with a null payment_number are skipped; each of the others prints its own
     * block between single lines.
     */
    public static void reportPaymentNumbers(ReportBuilder w, Invoice inv) {
		Integer hc = 2; //heading margin
        Integer cc = 0; //value margin
		// *********** start of Moneta printing
		for (InvoicePaymentType ipt : inv.getPaymentTypes()) {
			if (ipt.payment_number == null) continue;
			try {
				// Text that is not valid JSON goes to the outer catch, is logged, and the loop
				// moves on.
				JSONObject o = new JSONObject( ipt.payment_number );
				try {
					// A JSONException from this block sends the same JSON object on to the VALU
					// attempt.
					TransactionDetailsWs ts = MonetaUtil.fromJson(o);
                    w.addSingleLine();
                    LineFormatter lf = new LineFormatter(w, cc);
                    lf.setMargin(hc);
                    lf.print("Moneta");
                    lf.print(new Object[]{ts.IssuerName});
                    w.printLine(FormatUtils.formatDisplayDateTime(ts.LastAccess));
                    w.addSingleLine();
					w.printLine("MPN: "+ts.MPCode);
					w.printLine("VCN: "+ts.VCN + " CN: "+ts.CardType);
                    w.addSingleLine();
                    // The five terminal fields are printed as one joined sequence, each followed
                    // by two spaces.
                    w.printJoined(new String[]{
							"TID: "+ts.TID + "  ",
							"ACQ: "+ts.AcquirerName + "  ",
							"REF: "+ts.ReferenceId + "  ",
							"AM: "+ts.Amount + "  ",
							"STATUS: "+ts.Status});
					w.addSingleLine();
				} catch (JSONException e) {
					Date referenceDate = FiscalConfig.croatiaDeadline;
					try {
						// Only the transaction ID of a VALU response is printed, under a "VALU"
						// heading.
						StartPaymentResponse psr = ValuUtil.fromJson(o);
						w.addSingleLine();
                        LineFormatter lf = new LineFormatter(w, cc);
                        lf.setMargin(hc);
                        lf.print("VALU");
                        lf.print("Transaction ID:");
                        lf.print(new Object[]{psr.lTransactionId});
						w.addSingleLine();
					} catch (JSONException e2) {
						//kad nije valu ili moneta 
						Log.log(3, "ReportPosTransaction", "not VALU data - unknown json data in payment number:" + o.toString());
					}
				}
			} catch (JSONException e) {
				// Logged at level 3 with the raw payment_number text, since it could not be
				// parsed.
				Log.log(3, "ReportPosTransaction", "unknown json data in payment number:" + ipt.payment_number);
			}
		}
	}


}
