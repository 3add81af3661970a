package app.bill;

import android.view.View;

import java.util.HashMap;

import app.enums.DocumentType2;
import app.orders.ConfigurableListAdapter;
import eu.ralsaren.pantheonra.entity.Document;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.view.bill.BillActivity;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.register.IncomingInvoiceActivity;
import eu.ralsaren.pantheonra.view.scan.DocumentScanDetailActivity;

/**
 * Taps on a row of the invoice list; column0 holds the invoice id. Action 0 opens the invoice,
 * incoming documents in their editor and the others for review; action 1 (the scan icon) opens
 * the invoice's scanned document. The list reloads when the user comes back.
 */
public final class InvoiceItemClickListener implements View.OnClickListener {
    public final ConfigurableListAdapter adapter;
    public final HashMap row;
    public final int action;

    public InvoiceItemClickListener(ConfigurableListAdapter adapter, HashMap row, int action) {
        this.adapter = adapter;
        this.row = row;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        BillActivity activity = (BillActivity) adapter.source;
        long invoiceId = Long.parseLong((String) row.get("column0"));
        if (action == 1) {
            Document document = Document.queryInvoiceScanDocument(invoiceId);
            if (document != null && document.id != null) {
                DocumentScanDetailActivity.launch(document.id, activity, false);
            }
            return;
        }
        DocumentType2 type = activity.invoiceType;
        if (type == DocumentType2.INCOMING_INVOICE || type == DocumentType2.INCOMING_RETURN) {
            Invoice invoice = Invoice.get(invoiceId);
            if (invoice != null) {
                IncomingInvoiceActivity.startOpenInvoice(activity, invoice);
            }
        } else {
            BillReviewActivity.openInvoice(invoiceId, activity, false);
        }
        activity.needsRefresh = true;
    }
}
