/*
 * Lists documents of one DocumentType2 on top of BillActivity. The type code arrives in the
 * "INVOICE_TYPE" extra set by start, or from saved state, and it picks the title. The column keys,
 * their bound view ids and the header layout all switch between a three-column form on a phone in
 * portrait and a five-column form otherwise, so the three must stay in step. onCreate swaps the
 * inherited header for the chosen one at the same position. The menu adds a New item that opens a
 * new incoming-invoice screen and sets needsRefresh.
 */
package eu.ralsaren.pantheonra.view.fenrator;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import app.enums.DocumentType2;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.view.bill.BillActivity;
import eu.ralsaren.pantheonra.view.register.IncomingInvoiceActivity;

import licensing.SecurityArea;

import si.a1.blagajna.R;

public class FenraTorListActivity extends BillActivity {
    public DocumentType2 invoiceType;

    /**
     * Launches only when the INVOICE security area check passes and otherwise does nothing. The
     * type travels as its code string, and helpURL is put explicitly as null.
     */
    public static void start(Context context, DocumentType2 invoiceType) {
        DocumentType2 type = DocumentType2.INVOICE;
        if (ViewUtil.checkPermission(SecurityArea.INVOICE)) {
            Intent myIntent = new Intent(context.getApplicationContext(),
                    FenraTorListActivity.class);
            myIntent.putExtra("INVOICE_TYPE", invoiceType.code);
            myIntent.putExtra("helpURL", (String) null);
            context.startActivity(myIntent);
        }
    }

    @Override
    public final String[] getColumnKeys() {
        int orientation = this.getResources().getConfiguration().orientation;
        boolean portrait = true;
        if (orientation != Configuration.ORIENTATION_PORTRAIT)
            portrait = false;

        if (isPhone() && portrait)
            return new String[]{"column10", "column1", "column9"};
        else
            return new String[]{"column10", "column1", "column7", "column9", "column4"};
    }

    @Override
    public final int[] getColumnViewIds() {
        int orientation = this.getResources().getConfiguration().orientation;
        boolean portrait = true;
        if (orientation != Configuration.ORIENTATION_PORTRAIT)
            portrait = false;

        // Uses the same orientation and isPhone test as getColumnKeys, so both arrays have the
        // same length (3 or 5).
        if (isPhone() && portrait)
            return new int[]{R.id.invoice_num, R.id.invoice_uts, R.id.total_amount_with_tax};
        else
            return new int[]{R.id.invoice_num, R.id.invoice_uts, R.id.partner_name, R.id.total_amount_with_tax, R.id.is_canceled};
    }

    @Override
    public final int getRowLayout() {
        return R.layout.bill_row_internal;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get filter parameter
        invoiceType = null;
        // On recreation only the saved state is read. If it lacks the key, invoiceType stays null.
        if (savedInstanceState == null) {
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("INVOICE_TYPE")) {
                invoiceType = DocumentType2.fromCode(getIntent().getExtras().getString("INVOICE_TYPE"));
            }
        } else if (savedInstanceState.containsKey("INVOICE_TYPE"))
            invoiceType = DocumentType2.fromCode(savedInstanceState.getString("INVOICE_TYPE"));

        int orientation = this.getResources().getConfiguration().orientation;
        boolean portrait = true;
        if (orientation != Configuration.ORIENTATION_PORTRAIT)
            portrait = false;

        setTitle(R.string.title_internal_documents);
        // Any type other than INTERNAL, null included, gets the cash receipts title.
        setTitle(invoiceType != DocumentType2.INTERNAL ? R.string.title_cash_receipts : R.string.title_internal_documents);

        View newHeader;
        // The short header matches the three phone-portrait columns, and the full header matches
        // the five-column form.
        if (isPhone() && portrait)
            newHeader = this.getLayoutInflater().inflate(R.layout.bill_list_header_internal_short, null);
        else
            newHeader = this.getLayoutInflater().inflate(R.layout.bill_list_header_internal, null);

        View oldHeader = findViewById(R.id.layoutHeader);

        // replace the inherited list header with the internal document header
        ViewGroup parent = (ViewGroup) oldHeader.getParent();
        // Without a parent there is nowhere to put the new header, so the old one stays and
        // onCreate ends here.
        if (parent == null) return;
        // The index is taken before removal, so addView puts the new header exactly where the old
        // one was.
        int index = parent.indexOfChild(oldHeader);

        ViewGroup wrapper = (ViewGroup) oldHeader.getParent();
        if (wrapper != null) {
            wrapper.removeView(oldHeader);
        }

        // addView throws if the child already has a parent, so any parent of the new header is
        // detached first.
        wrapper = (ViewGroup) newHeader.getParent();
        if (wrapper != null) {
            wrapper.removeView(newHeader);
        }

        parent.addView(newHeader, index);

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the id onOptionsItemSelected handles. The flags show it in the action bar
        // with its label when there is room.
        MenuItem menuItem = menu.add(Menu.NONE, 1, 1, R.string.menu_new);
        menuItem.setIcon(R.drawable.ic_plus_grey);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                IncomingInvoiceActivity.startNewInvoice(this, invoiceType, getString(R.string.help_internal_document));
                needsRefresh = true;
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
