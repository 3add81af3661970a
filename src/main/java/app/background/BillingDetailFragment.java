/*
 * Builds the billing settings screen: it inflates the layout, loads the stored invoice counter,
 * business year and two switch states into the views, and hands every clickable view to an
 * ActionClickListener that tells actions apart by an integer code from 0 to 5. The date fields are
 * filled through onDateSet, which keeps both the chosen Date and its formatted text in fields that
 * onCreateView reads back when the view is rebuilt. The two switches are written to ConfigStore
 * only in onPause, not on each toggle, and onDestroy cancels the work on the shared UiTaskRunner.
 */
package app.background;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import si.a1.blagajna.R;

import app.navigation.HeaderHelpFragment;
import app.util.ViewUtil;
import app.config.FiscalConfig;
import app.config.ConfigStore;
import app.fiscal2.CloudJsonException;
import app.fiscal2.NumberCounter;
import app.enums.DocumentType2;
import app.enums.Country2;
import app.asynctask.RunnerFutureTask;
import app.asynctask.UiTaskRunner;
import com.bumptech.glide.QueryHelpers;

public class BillingDetailFragment extends HeaderHelpFragment implements DatePickerDialog.OnDateSetListener {

    /**
     * Points at the singleton UiTaskRunner.INSTANCE; onDestroy calls cancelAll on it.
     */
    public final UiTaskRunner uiRunner = UiTaskRunner.INSTANCE;
    public TextView fromDateView;
    public TextView toDateView;
    public SimpleDateFormat dateFormat;
    /**
     * Both dates stay null until the matching picker reports a date through onDateSet.
     */
    public Date dateFrom;
    public Date dateTo;
    public String dateFromText;
    public String dateToText;
    public Button resyncButton;

    public RunnerFutureTask task;
    public int pageIndex = 0;
    /**
     * Last invoice number read for the current business year; stays null if reading the counter
     * throws.
     */
    public Long invoiceNumber;

    @Override
    public final View onCreateView( LayoutInflater inflater,  ViewGroup container,
             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_billing_detail, container, false);
        Button setInvoiceNumber = (Button) view.findViewById(R.id.button_set_invoice_number);
        EditText lastInvoiceNumber = (EditText) view.findViewById(R.id.last_invoice_number);
        Button printText = (Button) view.findViewById(R.id.button_print_text);

        TextView invoiceNumberInfo = (TextView) view.findViewById(R.id.invoice_number_info);
        TextView invoiceNumberWarning = (TextView) view.findViewById(R.id.invoice_number_warning);
        toDateView=(TextView)view.findViewById(R.id.to_date);
        fromDateView=(TextView)view.findViewById(R.id.from_date);
        resyncButton=(Button)view.findViewById(R.id.button_resync);

        // A fixed pattern with Locale.US, so the digits and separators do not change with the
        // device language.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // The second argument selects which action the shared ActionClickListener runs; this
        // method uses codes 0 to 5.
        toDateView.setOnClickListener(new ActionClickListener(this,3));
        fromDateView.setOnClickListener(new ActionClickListener(this,4));
        resyncButton.setOnClickListener(new ActionClickListener(this,5));

        ViewUtil.setCheckedState(view, R.id.stornoNote, ConfigStore.getBooleanOrDefault("storno_note", true));
        ViewUtil.setCheckedState(view, R.id.fiskalB2B,FiscalConfig.isFiskalB2bOverride());
        // If reading the counter fails, none of the following fields are filled, but the view is
        // still returned.
        try {
            // The counter is keyed by business year and the name invoice_output_number, so a new
            // year reads a different counter.
            invoiceNumber = NumberCounter.readCounter(FiscalConfig.getBusinessYear(), "invoice_output_number");
            ViewUtil.setLongText(view, R.id.last_invoice_number, invoiceNumber);
            ViewUtil.setLongText(view, R.id.business_year, (long) FiscalConfig.getBusinessYear());
            // Restores text picked earlier in this fragment's life; on first creation both strings
            // are null and TextView shows nothing for null.
            toDateView.setText(dateFromText);
            fromDateView.setText(dateToText);
        } catch (CloudJsonException e) {
            e.printStackTrace();
        }

        boolean firstInvoice = false;
        final DocumentType2 docType = DocumentType2.INVOICE;
        // Counts rows in tRA_Move with invoice_type 'I'; a null result is handled the same as
        // zero, so the screen then treats the next invoice as the first.
        Integer invoices = QueryHelpers.queryInteger("SELECT COUNT(*) FROM tRA_Move WHERE invoice_type='I'", null);
        if (invoices == null || invoices <= 0) {
            firstInvoice = true;
        }
        // The B2B override switch is shown only for Kosovo and Serbia and hidden for every other
        // country.
        if (FiscalConfig.getCountry() == Country2.KOSOVO || FiscalConfig.getCountry() == Country2.SERBIA) {
            ViewUtil.setViewVisibility(view, R.id.fiskalB2BLayout,View.VISIBLE);

        }else {
            ViewUtil.setViewVisibility(view, R.id.fiskalB2BLayout,View.GONE);
        }
        // For Kosovo the whole last-number block is hidden as well, whatever firstInvoice says.
        if (FiscalConfig.isKosovo()) {
            ViewUtil.setViewVisibility(view, R.id.containerLastInvoiceNumber, View.GONE);
        }
        // The starting number can be edited only while no invoice exists; once one is counted the
        // field is locked and only the info text shows.
        lastInvoiceNumber.setEnabled(firstInvoice);
        if (firstInvoice) {
            invoiceNumberInfo.setVisibility(View.GONE);
            invoiceNumberWarning.setVisibility(View.VISIBLE);
            setInvoiceNumber.setVisibility(View.VISIBLE);
            // Actions 0 and 1 are attached only in the first-invoice case, so the set button has
            // no listener once invoices exist.
            lastInvoiceNumber.setOnClickListener(new ActionClickListener(this, 0));
            setInvoiceNumber.setOnClickListener(new ActionClickListener(this, 1));
        } else {
            invoiceNumberInfo.setVisibility(View.VISIBLE);
            invoiceNumberWarning.setVisibility(View.GONE);
            setInvoiceNumber.setVisibility(View.GONE);
        }
        printText.setOnClickListener(new ActionClickListener(this, 2));
        return view;
    }

    @Override
    public final void onDateSet( DatePicker view, int year, int month, int dayOfMonth) {
        // Calendar.getInstance carries the current time of day; set replaces only year, month and
        // day, and month is 0-based as DatePicker reports it, so March arrives as 2.
        Calendar c = Calendar.getInstance();
        c.set(year, month, dayOfMonth);
        Date date = c.getTime();
        // Pickers with any other tag are ignored and change nothing.
        if ("datePicker_dateFrom".equals(view.getTag()) || "datePicker_dateTo".equals(view.getTag())) {
            // The shown text uses the device's locale date format, not the fixed yyyy-MM-dd
            // pattern in dateFormat.
            java.text.DateFormat format = DateFormat.getDateFormat(getContext());
            if ("datePicker_dateFrom".equals(view.getTag())) {
                dateFrom = date;
                dateToText = format.format(date);
                fromDateView.setText(dateToText);
            } else {
                dateTo = date;
                dateFromText = format.format(date);
                toDateView.setText(dateFromText);
            }
        }
    }

    @Override
    public final void onDestroy(){
        // Queued UI tasks are cancelled before the fragment is torn down, so none of them runs
        // against a destroyed fragment.
        uiRunner.cancelAll();
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Read after super.onPause while the view is still attached; the third argument true is
        // passed to every ConfigStore write here.
        boolean checked = ViewUtil.isViewChecked(getView(), R.id.stornoNote);
        Date date = FiscalConfig.croatiaDeadline;
        ConfigStore.setBoolean("storno_note", checked, true);
        boolean fiscalOverride = ViewUtil.isViewChecked(getView(),R.id.fiskalB2B);
        ConfigStore.setBoolean("fiskal_b2b_override", fiscalOverride, true);
    }
}
