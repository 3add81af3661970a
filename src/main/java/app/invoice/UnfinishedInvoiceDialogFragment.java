/*
 * Shows a dialog that lists unfinished invoices of one document type, read directly from the local
 * database. The type travels as an argument string from newInstance to onCreate. onAttach requires
 * the host to implement InvoiceChosenListener, and onDetach drops it. onCreateView builds the SQL
 * filter, turns each cursor row into an UnfinishedInvoice, and gives the list to a
 * RecordListAdapter whose extra is a ResultDispatcher bound to this fragment.
 */
package app.invoice;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.checks.Checks;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.document.scan.RecordListAdapter;
import app.enums.DocumentType2;
import app.fiscal2.MoneyAmount;
import app.print.PrinterSession;
import app.product3.ResultDispatcher;
import app.util.FormatUtils;

import java.util.ArrayList;
import java.util.Date;

import si.a1.blagajna.R;

public class UnfinishedInvoiceDialogFragment
extends DialogFragment {
    public InvoiceChosenListener listener;
    public DocumentType2 invoiceType;

    public static UnfinishedInvoiceDialogFragment newInstance(DocumentType2 documentType2) {
        UnfinishedInvoiceDialogFragment unfinishedInvoiceDialogFragment = new UnfinishedInvoiceDialogFragment();
        Bundle bundle = new Bundle();
        // The enum name goes into the arguments bundle, so the type survives fragment re-creation;
        // onCreate reads it back with valueOf.
        bundle.putString("type", documentType2.name());
        unfinishedInvoiceDialogFragment.setArguments(bundle);
        return unfinishedInvoiceDialogFragment;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface is reported through Checks instead of
            // failing here, and listener is left unset.
            this.listener = (InvoiceChosenListener)((Object)context);
            return;
        }
        catch (ClassCastException classCastException) {
            Checks.reportMissingInterface(context, " must implement IInvoiceChosenListener");
            return;
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // valueOf throws when the type argument is missing, so the fragment must be created
        // through newInstance.
        this.invoiceType = DocumentType2.valueOf(this.getArguments().getString("type"));
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.getDialog().setTitle(R.string.title_choose_invoice);
        View view = layoutInflater.inflate(R.layout.fragment_invoice_unfinished_dialog, viewGroup, false);
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.list);
        this.getActivity();
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // with "pinBillClose" only the invoices of the logged in user are listed
        Long userId;
        // The user filter applies only to the INVOICE type, and only when pinBillClose is on and a
        // user is loaded; in every other case rows of all users are listed.
        if (this.invoiceType == DocumentType2.INVOICE) {
            Date croatiaDeadline = FiscalConfig.croatiaDeadline;
            if (ConfigStore.getBoolean("pinBillClose") && PrinterSession.getOrLoadUser() != null) {
                userId = PrinterSession.getOrLoadUser().id;
            } else {
                userId = null;
            }
        } else {
            userId = null;
        }
        DocumentType2 type = this.invoiceType;
        // The left outer join keeps invoices that have no matching partner, with a null name.
        StringBuilder builder = new StringBuilder("SELECT i.invoice_id, i.invoice_num, i.invoice_uts, p.name, i.total_amount_with_tax FROM tRA_Move i LEFT OUTER JOIN tRA_SetSubj p ON i.partner_id = p.partner_id WHERE i.invoice_type='");
        builder.append(FormatUtils.valueToString(type));
        builder.append("'");
        // Non-postable types list unpaid, unfiscalized and uncancelled rows. A null is_canceled
        // counts as uncancelled, so such rows are listed. Postable types list undelivered rows and
        // ignore the user filter.
        if (!DocumentType2.isPostable(type)) {
            // Rows with a non-empty zki_code count as fiscalized and are left out.
            builder.append(" AND (i.is_paid <> 'Y' OR i.is_paid is null) AND (i.zki_code is null OR i.zki_code = '') AND (i.is_canceled <> 'Y' OR i.is_canceled is null) ");
            if (userId != null) {
                builder.append(" AND i.user_id = ");
                builder.append(userId.toString());
            }
        } else {
            builder.append(" AND (i.is_delivered <> 'Y' OR i.is_delivered is null)");
        }
        String query = builder.toString();
        ArrayList list = new ArrayList<>();
        // The query runs synchronously on the thread that calls onCreateView.
        Cursor cursor = DbSession.getInstance().getOpenDatabase().rawQuery(query, null);
        try {
            boolean bl = cursor.moveToFirst();
            while (bl) {
                UnfinishedInvoice unfinishedInvoice = new UnfinishedInvoice();
                unfinishedInvoice.invoiceId = CursorUtils.getLong(cursor, "invoice_id");
                unfinishedInvoice.invoiceNum = CursorUtils.getLong(cursor, "invoice_num");
                unfinishedInvoice.invoiceDate = CursorUtils.getDate(cursor, "invoice_uts");
                unfinishedInvoice.partnerName = cursor.getString(cursor.getColumnIndex("name"));
                int n3 = cursor.getColumnIndex("total_amount_with_tax");
                MoneyAmount totalAmount;
                if (cursor.isNull(n3)) {
                    totalAmount = null;
                } else {
                    MoneyAmount storedAmount = new MoneyAmount(cursor.getString(n3));
                    CursorUtils.initialize();
                    // Stored totals are scaled by one million, and dividing restores the amount.
                    // Example: a stored 12500000 gives 12.5.
                    totalAmount = storedAmount.divideRounded6(MoneyAmount.ONE_MILLION);
                }
                unfinishedInvoice.totalAmount = totalAmount;
                list.add(unfinishedInvoice);
                bl = cursor.moveToNext();
            }
        }
        finally {
            // The finally block closes the cursor even when reading a row throws.
            cursor.close();
        }
        Context context = this.requireContext();
        RecordListAdapter recordListAdapter = new RecordListAdapter(context, list);
        recordListAdapter.extra = new ResultDispatcher(this, 5);
        recyclerView.setAdapter(recordListAdapter);
        return view;
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        // Clearing the host reference keeps a detached activity from staying reachable through
        // this fragment.
        this.listener = null;
    }
}
