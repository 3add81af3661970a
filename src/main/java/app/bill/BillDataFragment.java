/*
 * Shows the invoice held by the hosting BillReviewActivity and, when that activity says the
 * invoice is editable, makes some of its fields editable. The host is captured in onAttach, and
 * onCreate copies its invoice. onCreateView then calls bindInvoiceData, which fills the view from
 * the invoice and the country settings in FiscalConfig. bindInvoiceData in turn calls showPartner
 * and bindPaymentTypes. As a YesNoDialogListener, the fragment also receives confirmed note
 * dialogs, saves a changed note and refreshes the note text. billActivity is cleared in onDetach,
 * and every binding flag then falls back to read-only.
 */
package app.bill;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import app.dialog.NoteDialogFragment;
import app.dialog.YesNoDialogListener;
import app.config.FiscalConfig;
import app.crypto.XmlUtil;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.PaymentMethod3;
import app.listener.FocusChangeHandler;
import app.print.PrinterSession;
import app.util.ViewUtil;
import app.widget.ItemClickHandler;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PartnerDataLog;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.RSMoveData;
import eu.ralsaren.pantheonra.entity.SyncableEntity;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import si.a1.blagajna.R;

/**
 * The fragment that is used for the View in the {@link BillReviewActivity}
 */
public class BillDataFragment extends Fragment implements YesNoDialogListener {

    /**
     * Set in onAttach and cleared in onDetach. bindInvoiceData treats null as a non-editable,
     * non-fiscalizable invoice.
     */
    public BillReviewActivity billActivity;

    /**
     * Assigned only when the invoice is editable, so it stays null for read-only invoices.
     */
    public AutoCompleteTextView paymentField;
    public EditText              noteField;
    public EditText              zkiField;
    public EditText              invoiceNumberField;
    public EditText              jirField;
    public Invoice               invoice;

    /**
     * Registered in a field initializer so registration happens before the fragment is created,
     * which the activity result API requires.
     */
    public final ActivityResultLauncher activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultHandler(this, 0));
    /**
     * Attached to the partner text only for fiscalizable invoices that have a partner_id; see
     * bindInvoiceData.
     */
    public final ClickHandler                    partnerClickListener;

    public BillDataFragment() {
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultHandler(this, 1));
        partnerClickListener = new ClickHandler(this, 1);
        new ClickHandler(this, 2);
    }

    /**
     * Shows or hides the textView1 and partner views together, so they never differ in visibility.
     * The partner text is entity.toString(), which accepts either a MoveSubject or a Partner.
     */
    public static void showPartner(View view, SyncableEntity entity) {
        if (entity != null) {
            view.findViewById(R.id.textView1).setVisibility(View.VISIBLE);
            view.findViewById(R.id.partner).setVisibility(View.VISIBLE);
            ViewUtil.setViewText(view, R.id.partner, entity.toString());
        } else {
            view.findViewById(R.id.textView1).setVisibility(View.GONE);
            view.findViewById(R.id.partner).setVisibility(View.GONE);
        }
    }

    /**
     * Only dialogs tagged "tagNote" are handled; any other tag is ignored. The note is saved only
     * when the text really changed. A null note with empty text counts as unchanged, so confirming
     * an empty dialog writes nothing. Examples: note null and text "" gives no save; note "a" and
     * text "a" gives no save; note null and text "x" saves "x" and redraws the note.
     */
    @Override
    public final void onDateRangeConfirmed(DialogFragment dialog) {
        if ("tagNote".equals(dialog.getTag())) {
            NoteDialogFragment noteDialog = (NoteDialogFragment) dialog;
            String             sNote      = noteDialog.getNoteText();
            if (!sNote.equals(invoice.note)
                    && !(invoice.note == null && TextUtils.isEmpty(sNote))) {
                invoice.note = noteDialog.getNoteText();
                invoice.saveAndCommit();
                ViewUtil.setViewText(getView(), R.id.note, invoice.note);
            }
        }
    }

    @Override
    public final void onCancelled(DialogFragment dialog) {}

    /**
     * The host must be a BillReviewActivity. If the cast fails, billActivity stays null and the
     * fragment binds as read-only.
     */
    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        try {
            billActivity = (BillReviewActivity) context;
        } catch (ClassCastException e) {
            org.apache.xml.security.stax.ext.ErrorsAndCallbacks.missingInterface(getTargetFragment(), " must implement IInvoiceListener");
        }
    }

    /**
     * Runs after onAttach, so billActivity is already set here. invoice keeps the activity's
     * object, so later saves act on the same instance the activity holds.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (billActivity != null) {
            invoice = billActivity.invoice;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_bill_data, container, false);
        // Without an invoice the layout keeps its default texts and visibilities.
        if (invoice != null) {
            bindInvoiceData(view);
        }
        return view;
    }

    /**
     * Drops the activity reference so a detached fragment does not hold it.
     */
    @Override
    public final void onDetach() {
        super.onDetach();
        billActivity = null;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("created", true);
    }

    @Override
    public final void onNegative(DialogFragment dialog) {}

    /**
     * Fills every part of the layout from invoice, in order. Editable invoices get focusable
     * inputs; then come partner and GDPR handling, payment text, user, paid and delivered state,
     * fiscal codes, cancellation, click handlers and country-specific blocks. invoice must be
     * non-null, which is what onCreateView checks.
     */
    public final void bindInvoiceData(final View view) {

        // All three flags are false without an attached activity. A super admin user never gets
        // the fiscalizable behaviour, even when the activity reports it.
        boolean isEditableInvoice = billActivity != null && billActivity.isEditable();
        boolean isFiscalizableInvoice = billActivity != null && !PrinterSession.getOrLoadUser().isSuperAdmin() &&  billActivity.isFiscalizable();
        // Combined with isFiscalizableInvoice further down to decide whether the partner text is
        // clickable.
        boolean firmaExists = billActivity != null && invoice.partner_id != null;
        if (isEditableInvoice) {
            ViewUtil.setViewVisibility(view, R.id.saveLayout, View.VISIBLE);
            paymentField = view.findViewById(R.id.payment);

            paymentField.setFocusable(true);
            paymentField.setFocusableInTouchMode(true);

            // For fiscalizable invoices the list is filtered. CASH and CARD are always kept,
            // ACCOUNT is kept only when the invoice has neither a partner nor an invoice subject,
            // and all other methods are dropped. Example: CASH, CARD, ACCOUNT plus one other
            // method, with partner_id set, leaves CASH and CARD.
            List<PaymentType> paymentTypes = PaymentType.query();
            if (isFiscalizableInvoice) {
                //Fiskalizabilni računi ne moejo imeti drugih PaymentType-ov kot so CASH, CARD in ACCOUNT
                boolean hasPartnerOrSubject =
                        invoice != null && (invoice.partner_id != null || invoice.getInvoiceSubject() != null);

                List<PaymentType> filteredPaymentTypes = new ArrayList<>();
                for (PaymentType p : paymentTypes)
                    if (p.payment_method == PaymentMethod3.CASH || p.payment_method == PaymentMethod3.CARD) //Plačilni tipi, ki lahko veljajo brez stranke
                        filteredPaymentTypes.add(p);
                    else if (!hasPartnerOrSubject && p.payment_method == PaymentMethod3.ACCOUNT)
                        filteredPaymentTypes.add(p);

                paymentTypes = filteredPaymentTypes;
            }
            ArrayAdapter<PaymentType> arrayAdapter =
                    new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_list_item_1,
                            paymentTypes);
            paymentField.setAdapter(arrayAdapter);
            paymentField.setThreshold(0);

            // Prefills only the first payment type's name. bindPaymentTypes, called later, writes
            // to the same R.id.payment view.
            if (invoice != null && invoice.getPaymentTypes() != null && !invoice.getPaymentTypes().isEmpty()) {
                InvoicePaymentType invoicePaymentType = invoice.getPaymentTypes().get(0);
                if (invoicePaymentType != null && invoicePaymentType.payment_type_name != null) {
                    paymentField.setText(invoicePaymentType.payment_type_name);
                }
            }

            paymentField.setOnFocusChangeListener(new FocusChangeHandler(this, 2));

            paymentField.setOnClickListener(new ClickHandler(this, 0));

            paymentField.setOnItemClickListener(new ItemClickHandler(this, 2));

            // Only non-fiscalizable invoices unlock note and ZKI. The invoice number is unlocked
            // only while invoice_num is null, and JIR only while jir_code is empty, so values
            // already assigned stay read-only.
            if (!isFiscalizableInvoice) {
                noteField = view.findViewById(R.id.note);
                noteField.setFocusable(true);
                noteField.setFocusableInTouchMode(true);

                zkiField = view.findViewById(R.id.zki);
                zkiField.setFocusable(true);
                zkiField.setFocusableInTouchMode(true);

                invoiceNumberField = view.findViewById(R.id.invoiceNumber);
                if (invoice.invoice_num == null) {
                    invoiceNumberField.setFocusable(true);
                    invoiceNumberField.setFocusableInTouchMode(true);
                }

                jirField = view.findViewById(R.id.jir);
                if (TextUtils.isEmpty(invoice.jir_code)) {
                    jirField.setFocusable(true);
                    jirField.setFocusableInTouchMode(true);
                }
            }
        } else {
            // INVISIBLE rather than GONE, so the save area keeps its space in the layout.
            ViewUtil.setViewVisibility(view, R.id.saveLayout, View.INVISIBLE);
        }

        // An invoice subject takes precedence over the partner; the partner is looked up only when
        // there is no subject.
        MoveSubject invoiceSubject = MoveSubject.queryInvoiceSubjectForInvoice(invoice.id);

        if (invoiceSubject != null) {
            showPartner(view, invoiceSubject);
        } else if (invoice.partner_id != null) {
            showPartner(view, Partner.get(invoice.partner_id));
        } else {
            Date croatiaDeadline = FiscalConfig.croatiaDeadline;
            showPartner(view, null);
        }

        //Preberi GDPR dovoljenje partnerja in insertaj v PartnerDataLog
        Long partnerId = invoiceSubject != null ? invoiceSubject.partner_id : invoice.partner_id;
        if (partnerId != null) {
            Partner partner = Partner.get(partnerId);
            // When checkGDPRPermission is true, a user with is_gdpr gets the access recorded
            // through PartnerDataLog. Any other user sees the partner text masked.
            if (partner.checkGDPRPermission()) {
                if (PrinterSession.getOrLoadUser().is_gdpr) {
                    PartnerDataLog.createPartnerDataLog(PrinterSession.getOrLoadUser(), partner);
                } else {
                    ViewUtil.maskText(view, R.id.partner);
                }
            }
        }

        bindPaymentTypes(view);

        ViewUtil.setViewText(view, R.id.user, User.get(invoice.user_id).getSimpleUserName());

        TextView paid          = view.findViewById(R.id.paid),
                deliver        = view.findViewById(R.id.delivered),
                not_paid       = view.findViewById(R.id.not_paid),
                not_delivered  = view.findViewById(R.id.not_delivered);

        // Each pair of paid and delivered views shows exactly one of its two views.
        if (invoice.is_paid) {
            paid.setVisibility(View.VISIBLE);
            not_paid.setVisibility(View.GONE);
        } else {
            paid.setVisibility(View.GONE);
            not_paid.setVisibility(View.VISIBLE);
        }

        if (invoice.is_delivered) {
            deliver.setVisibility(View.VISIBLE);
            not_delivered.setVisibility(View.GONE);
        } else {
            deliver.setVisibility(View.GONE);
            not_delivered.setVisibility(View.VISIBLE);
        }

        ViewUtil.setViewText(view, R.id.note, invoice.note);

        LinearLayout fiscalisation = view.findViewById(R.id.fiscalisation);
        // ZKI and JIR are shown only for INVOICE and VKR documents, with null codes shown as empty
        // text.
        if ((invoice.invoice_type == DocumentType2.INVOICE || invoice.invoice_type == DocumentType2.VKR)) {
            fiscalisation.setVisibility(View.VISIBLE);
            ViewUtil.setViewText(view, R.id.zki, invoice.zki_code == null ? "" : invoice.zki_code);
            ViewUtil.setViewText(view, R.id.jir, invoice.jir_code == null ? "" : invoice.jir_code);
        } else {
            fiscalisation.setVisibility(View.GONE);
        }

        ViewUtil.setViewVisibility(view, R.id.canceled, invoice.is_canceled ? View.VISIBLE : View.GONE);

        // The cancellation label gets the cancelling invoice's invoice_ref appended when there is
        // one. Example: ref "R-12" gives the label text plus " R-12".
        if (invoice.is_canceled) {
            Invoice invoiceCanceled = invoice.getCanceled();
            if (invoiceCanceled == null || invoiceCanceled.invoice_ref == null) {
                ViewUtil.setViewText(view, R.id.canceled, getString(R.string.label_receipt_canceled));
            } else {
                ViewUtil.setViewText(view, R.id.canceled, getString(R.string.label_receipt_canceled) + " " + invoiceCanceled.invoice_ref);
            }
        }

        if (isEditableInvoice && !isFiscalizableInvoice) {
            Date croatiaDeadline          = FiscalConfig.croatiaDeadline;
        }

        // Shadows the field of the same name. Passing null clears any click listener, so the
        // partner is clickable only when both flags hold.
        View.OnClickListener partnerClickListener = null;
        if (isFiscalizableInvoice && firmaExists) {
            partnerClickListener = this.partnerClickListener;
        }

        TextView partnerTextView = view.findViewById(R.id.partner);
        partnerTextView.setOnClickListener(partnerClickListener);

        // Editable invoices keep the ClickHandler set on the payment field above; read-only ones
        // lose any click listener.
        TextView paymentView = view.findViewById(R.id.payment);
        if (!isEditableInvoice)
            paymentView.setOnClickListener(null);

        TextView noteView = view.findViewById(R.id.note);
        noteView.setOnClickListener(null);

        //VKR
        boolean addVKR = (invoice.invoice_type == DocumentType2.INVOICE || invoice.invoice_type == DocumentType2.VKR) && FiscalConfig.getCountry() == Country2.SLOVENIA && FiscalConfig.isFiscalEnabled() && invoice.acVKRInvoiceNumber != null;
        ViewUtil.setViewVisibility(view, R.id.layoutVKR, addVKR ? View.VISIBLE : View.GONE);
        if (invoice.adVKRInvoiceDate != null)
            ViewUtil.setViewText(view, R.id.textVKRDate,  DateFormat.getDateFormat(getActivity()).format(invoice.adVKRInvoiceDate));

        if (invoice.getInvoiceNumber() != null)
            ViewUtil.setViewText(view, R.id.textVKRInvoiceInternalNumber, invoice.getInvoiceNumber().toString());
        else
            ViewUtil.setViewText(view, R.id.textVKRInvoiceInternalNumber, "");
        ViewUtil.setViewText(view, R.id.textVKRInvoiceNumber, invoice.acVKRInvoiceNumber);
        ViewUtil.setViewText(view, R.id.textVKRSet, invoice.acVKRSetNumber);
        ViewUtil.setViewText(view, R.id.textVKRSerial, invoice.acVKRSerialNumber);

        // Incoming invoices and returns show the delivery date and supplier invoice number.
        // An unset invoice_num is shown as empty text.
        if (invoice.invoice_type == DocumentType2.INCOMING_INVOICE || invoice.invoice_type == DocumentType2.INCOMING_RETURN) {
            ViewUtil.setViewText(view, R.id.labelInvoiceNote, getString(R.string.label_invoice_delivery_note));
            ViewUtil.setViewVisibility(view, R.id.deliveryDateLayout, View.VISIBLE);
            ViewUtil.setViewVisibility(view, R.id.invoiceNumberLayout, View.VISIBLE);
            // With a null delivery_uts the date view keeps its layout text.
            if (invoice.delivery_uts != null) {
                ViewUtil.setViewText(view, R.id.deliveryDate, DateFormat.getDateFormat(getActivity()).format(invoice.delivery_uts));
            }
            ViewUtil.setViewText(view, R.id.invoiceNumber, invoice.invoice_num == null ? "" : invoice.invoice_num.toString());
        } else {
            ViewUtil.setViewVisibility(view, R.id.deliveryDateLayout, View.GONE);
            ViewUtil.setViewVisibility(view, R.id.invoiceNumberLayout, View.GONE);
        }

        // Srbija in Kosovo nimata ZKI in JIR, ampak imajo številko računa
        if (FiscalConfig.getCountry() == Country2.SERBIA || FiscalConfig.getCountry() == Country2.KOSOVO) {
            ViewUtil.setViewVisibility(view, R.id.layoutZKI, View.GONE);
            ViewUtil.setViewVisibility(view, R.id.layoutJIR, View.GONE);
            ViewUtil.setViewVisibility(view, R.id.layoutPrintNumber, View.VISIBLE);
            // With no RSMoveData row, the printed number view keeps its current text.
            RSMoveData rsMoveData = RSMoveData.queryByInvoiceId(invoice.id);
            if(rsMoveData != null)
                ViewUtil.setViewText(view, R.id.printedDocumentNumber, String.valueOf(rsMoveData.invoiceNumber));
        } else {
            // ostale države pustijo, skrijejo so le za Srbijo in Kosovo
            ViewUtil.setViewVisibility(view, R.id.layoutZKI, View.VISIBLE);
            ViewUtil.setViewVisibility(view, R.id.layoutJIR, View.VISIBLE);
            ViewUtil.setViewVisibility(view, R.id.layoutPrintNumber, View.GONE);
        }

        // The paragon number row is shown only for INVOICE documents in Croatia or Montenegro; its
        // text is set only when the number is not blank.
        ViewUtil.setViewVisibility(view, R.id.layoutParagonNumber, (invoice.invoice_type == DocumentType2.INVOICE && (FiscalConfig.getCountry() == Country2.CROATIA || FiscalConfig.getCountry() == Country2.MONTENEGRO)) ? View.VISIBLE : View.GONE);
        if (!XmlUtil.isBlank(invoice.paragon_invoice_number))
            ViewUtil.setViewText(view, R.id.paragonInvoiceNumber, invoice.paragon_invoice_number);

        //Prikaz obdobja računovodskih izkazov
        Date correctivePeriod = FiscalConfig.getCountry() == Country2.MONTENEGRO && invoice.is_error_corrective ?
                invoice.corrective_original_uts != null ? invoice.corrective_original_uts :
                invoice.getCorrectiveOf() != null && invoice.getCorrectiveOf().invoice_uts != null ?
                        invoice.getCorrectiveOf().invoice_uts : null : null;
        boolean showCorrectivePeriod = correctivePeriod != null;
        ViewUtil.setViewVisibility(view, R.id.layoutTaxPeriodCorrective, showCorrectivePeriod ? View.VISIBLE : View.GONE);
        if (showCorrectivePeriod && correctivePeriod != null) {
            // Date.getMonth is zero-based, hence +1. A period whose month index is 2 gives "03/"
            // followed by the year from XmlUtil.yearFormat, and then " (ref)" when the corrected
            // invoice has a non-blank invoice_ref.
            String taxPeriod = String.format("%02d/%s", correctivePeriod.getMonth()+1, XmlUtil.yearFormat.format(correctivePeriod));
            Invoice correctiveInvoice = invoice.getCorrectiveOf();
            if(null != correctiveInvoice && null != correctiveInvoice.invoice_ref && !correctiveInvoice.invoice_ref.trim().isEmpty() ){
                taxPeriod = taxPeriod + " (" + correctiveInvoice.invoice_ref + ")";
            }
            ViewUtil.setViewText(view, R.id.taxPeriodCorrective, taxPeriod);
        }

        // Lists the refs of corrective invoices issued for this saved invoice, joined with ", ".
        // An id is needed, so unsaved invoices skip the query.
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO && invoice.id != null && Invoice.hasCorrectiveIssuedFor(invoice.id)) {
            List<String> listOfCorrectiveRefs = Invoice.getCorrectiveInvoiceRefsFor(invoice.id);
            ViewUtil.setViewText(view, R.id.noteCorrectiveIssuedForThis, listOfCorrectiveRefs != null && !listOfCorrectiveRefs.isEmpty() ? TextUtils.join(", ", listOfCorrectiveRefs) : "");
            ViewUtil.setViewVisibility(view, R.id.layoutCorrectiveIssuedForThis, View.VISIBLE);
        } else {
            ViewUtil.setViewVisibility(view, R.id.layoutCorrectiveIssuedForThis, View.GONE);
        }

        // Cash receipts hide the whole paid and delivered area, overriding the visibilities set
        // above.
        if (invoice.invoice_type == DocumentType2.CASH_RECEIPT) {
             ViewUtil.setViewVisibility(view, R.id.layout_paid_delivered, View.GONE);
        }

    }

    /**
     * Builds one line per payment type. Amounts rounded to cents are appended only when the
     * invoice is not editable, for example "Cash: 10.00" then "Card: 5.00" on the next line. The
     * trailing newline is removed. With no payment types, both the payment view and textView3 are
     * hidden.
     */
    public final void bindPaymentTypes(View view) {
        boolean isEditableInvoice = billActivity != null && billActivity.isEditable();
        StringBuilder sb = new StringBuilder();
        for (InvoicePaymentType paymentType : invoice.getPaymentTypes()) {
            sb.append(paymentType.payment_type_name);
            if (!isEditableInvoice) {
                sb.append(": ").append(paymentType.amount.roundToCents().toPlainString());
            }
            sb.append("\n");
        }

        if (sb.length() > 0) {
            // Drops the final "\n" so no empty last line is shown.
            sb.deleteCharAt(sb.length() - 1);
            ViewUtil.setViewText(view, R.id.payment, sb.toString());
            ViewUtil.setViewVisibility(view, R.id.payment, View.VISIBLE);
            ViewUtil.setViewVisibility(view, R.id.textView3, View.VISIBLE);
        } else {
            ViewUtil.setViewVisibility(view, R.id.payment, View.GONE);
            ViewUtil.setViewVisibility(view, R.id.textView3, View.GONE);
        }
    }
}
