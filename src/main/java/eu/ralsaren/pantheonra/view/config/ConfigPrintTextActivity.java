/*
 * Edits a list of print texts, each shown as an inflated row with a text field, a show-as-note
 * checkbox, three selection buttons and a delete button. onCreate starts an IO task with a fresh
 * load request id, and rows are added through addTextRow, including from the add menu item. Each
 * row and each of its buttons carry the row's PrintText as their tag. The dialog callbacks write
 * invoice types, payment types or a canceled value into currentText. onPause reads every row back
 * into PrintTextState objects and hands them to an IO task with a fresh save request id.
 */
package eu.ralsaren.pantheonra.view.config;

import app.document.scan.BackgroundTask;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.emoji2.text.OwnerTask;
import androidx.fragment.app.DialogFragment;

import app.dialog.MultiChoiceDialogFragment;
import app.dialog.YesNoDialogListener;

import app.core.AppException;

import app.enums.DocumentType2;

import app.util.FormatUtils;
import app.util.ViewUtil;

import app.asynctask.UiTaskRunner;

import app.navigation.BaseHelpActivity;

import app.background.PrintTextClickListener;
import app.background.PrintTextState;

import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Iterator;

import si.a1.blagajna.R;

public class ConfigPrintTextActivity extends BaseHelpActivity implements YesNoDialogListener {

    public final UiTaskRunner uiExecutor = UiTaskRunner.INSTANCE;

    /**
     * Incremented before each load or save, and the new value is passed to the task that call
     * starts.
     */
    public int loadRequestId = 0;
    public int saveRequestId = 0;

    public LinearLayout mainLayout;
    public ArrayList texts;
    /**
     * Rows in the order they were added. addTextRow inserts each view at the top of mainLayout, so
     * this list runs in the reverse of the on-screen order.
     */
    public ArrayList rowViews;
    public PrintText currentText;
    /**
     * The index 0 to 3 given to each listener matches the control it is attached to in addTextRow:
     * invoice types, payment types, canceled, and delete.
     */
    public final PrintTextClickListener firstButtonListener = new PrintTextClickListener(this, 0);
    public final PrintTextClickListener secondButtonListener = new PrintTextClickListener(this, 1);
    public final PrintTextClickListener thirdButtonListener = new PrintTextClickListener(this, 2);
    public final PrintTextClickListener deleteButtonListener = new PrintTextClickListener(this, 3);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config_print_text);
        parentActivity = ConfigActivity.class;
        texts = new ArrayList();
        rowViews = new ArrayList();
        mainLayout = (LinearLayout) findViewById(R.id.layoutMain);

        loadRequestId++;
        OwnerTask task = new OwnerTask(this.loadRequestId, 7, this);
        uiExecutor.executeIo(task);
    }

   

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.add(Menu.NONE, 1, 0, R.string.menu_new);
        menuItem.setIcon(R.drawable.ic_plus_grey);
        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        int menuId = item.getItemId();
        // Only item id 1, the add item created in onCreateOptionsMenu, is handled here; any other
        // item goes to the base class.
        if (menuId != 1) {
            retValue = super.onOptionsItemSelected(item);
        } else {
            boolean canAddNew = true;
            // A new row is refused while any row has empty text. Focus moves to the first such row
            // in rowViews, which is the oldest empty row because rowViews keeps insertion order.
            Iterator iter = rowViews.iterator();

            while (iter.hasNext()) {
                RelativeLayout relativeLayout = (RelativeLayout) iter.next();
                String orderText = ViewUtil.getViewText(relativeLayout, R.id.orderNumber);
                if (TextUtils.isEmpty(orderText)) {
                    relativeLayout.findViewById(R.id.orderNumber).requestFocus();
                    canAddNew = false;
                    break;
                }
            }

            if (canAddNew) {
                PrintText text = new PrintText();
                // The new text gets a generated uid before its row is inserted.
                text.print_text_uid = FormatUtils.generateUid();
                this.addTextRow(this.mainLayout, text);
            }
        }

        return retValue;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Runs on every pause, not only when leaving the screen. Each row yields one state holding
        // the PrintText from its tag, its current text field and its show-as-note check.
        ArrayList states = new ArrayList();

        RelativeLayout relView;

        for (Iterator iter = rowViews.iterator(); iter.hasNext(); ) {
            relView = (RelativeLayout) iter.next();
            PrintText text = (PrintText) relView.getTag();
            PrintTextState state = new PrintTextState();
            state.printText = text;
            String message = ViewUtil.getViewText(relView, R.id.orderNumber);
            state.text = message;
            boolean flag = ViewUtil.isViewChecked(relView, R.id.checkShowAsNote);
            state.flag = flag;
            states.add(state);
        }

        // The save counter is bumped and passed, together with the collected states, to the IO
        // task.
        this.saveRequestId++;
        BackgroundTask task = new BackgroundTask(this.saveRequestId, 11, this, states);
        uiExecutor.executeIo(task);
    }



    @Override
    public final void onCancelled(DialogFragment dialog) {
    }

    /**
     * Dispatches on the dialog tag, and each branch does nothing when currentText is null. An
     * AppException from a setter is shown as a toast and logged.
     */
    @Override
    public final void onDateRangeConfirmed(DialogFragment dialog) {
        if ("tag_invoice_type".equals(dialog.getTag())) {
            if (this.currentText != null) {
                MultiChoiceDialogFragment multiChoiceDialogFragment = (MultiChoiceDialogFragment) dialog;
                ArrayList selectedFilters = multiChoiceDialogFragment.getSelectedIds();
                ArrayList list = new ArrayList();

                long value;
                // Each selected id is used as an index into DocumentType2.values(), so ids must
                // lie within that enum's range. The body reads the id, and the loop's update step
                // adds the enum value.
                for (Iterator iter = selectedFilters.iterator(); iter.hasNext(); list.add(DocumentType2.values()[(int) value])) {
                    value = (Long) iter.next();
                }

                try {
                    this.currentText.setInvoiceTypes(list);
                } catch (AppException e) {
                    ViewUtil.showShortToastMessage(e.getMessage());
                    Log.errorWithException("ConfigPrintTextActivity", "error setting invoice types", e);
                    return;
                }
            }
        } else if ("tag_payment_type".equals(dialog.getTag())) {
            if (this.currentText != null) {
                MultiChoiceDialogFragment multiChoiceDialogFragment = (MultiChoiceDialogFragment) dialog;
                ArrayList selectedFiltersIds = multiChoiceDialogFragment.getSelectedIds();
                ArrayList list = new ArrayList();

                long value;
                // Each selected id is turned into a PaymentType through PaymentType.get in the
                // loop's update step.
                for (Iterator iter = selectedFiltersIds.iterator(); iter.hasNext(); list.add(PaymentType.get(value))) {
                    value = (Long) iter.next();
                }

                try {
                    this.currentText.setPaymentTypes(list);
                } catch (AppException e) {
                    ViewUtil.showShortToastMessage(e.getMessage());
                    Log.errorWithException("ConfigPrintTextActivity", "error setting payment types", e);
                    return;
                }
            }
        } else {
            byte flagon = 0;
            byte flagoff = 0;
            byte setFlag = 0;
            // Tags other than the three handled ones are ignored.
            if (!"tag_canceled".equals(dialog.getTag())) {
                return;
            }

            if (this.currentText != null) {
                MultiChoiceDialogFragment fragment = (MultiChoiceDialogFragment) dialog;
                ArrayList selected = fragment.getSelectedIds();

                long value;
                // Id 0 adds 1 and id 1 adds 2, and any other id is skipped. setFlag is recomputed
                // as their sum after each element: 0 alone gives 1, 1 alone gives 2, both give 3,
                // and no selection leaves 0.
                for (Iterator iter = selected.iterator(); iter.hasNext(); setFlag = (byte) (flagon + flagoff)) {
                    value = (Long) iter.next();
                    if (value == 0L) {
                        flagon = (byte) (flagon + 1); 
                    } else if (value != 1L) {
                        continue;
                    }
                    else{
                        flagoff += 2; 
                    }
                }

                try {
                    this.currentText.setCanceled(setFlag);
                } catch (AppException e) {
                    ViewUtil.showShortToastMessage(e.getMessage());
                    Log.errorWithException("ConfigPrintTextActivity", "error setting canceled", e);
                    return;
                }
            }
        }

    }

    @Override
    public final void onNegative(DialogFragment dialog) {
    }



    /**
     * Inflates one row without attaching it, fills the text field from text.text, and wires the
     * three selection buttons and the delete button to the shared listeners, with text as each
     * button's tag.
     */
    public final void addTextRow(LinearLayout parentLayout, PrintText text) {
        LayoutInflater inflater = this.getLayoutInflater();
        RelativeLayout rowLayout = (RelativeLayout) inflater.inflate(R.layout.print_text_row,
                parentLayout, false);
        ViewUtil.setViewText(rowLayout, R.id.orderNumber, text.text);

        Button btnInvoiceTypes = (Button) rowLayout.findViewById(R.id.button1);
        btnInvoiceTypes.setOnClickListener(this.firstButtonListener);
        btnInvoiceTypes.setTag(text);
        Button paymentTypesBtn = (Button) rowLayout.findViewById(R.id.button2);
        paymentTypesBtn.setOnClickListener(this.secondButtonListener);
        paymentTypesBtn.setTag(text);
        Button canceledBtn = (Button) rowLayout.findViewById(R.id.button3);
        canceledBtn.setOnClickListener(this.thirdButtonListener);
        canceledBtn.setTag(text);
        ImageButton deleteBtn = (ImageButton) rowLayout.findViewById(R.id.buttonDelete);
        deleteBtn.setOnClickListener(this.deleteButtonListener);
        deleteBtn.setTag(text);

        // If the show-as-note value cannot be read, a toast and a log entry are produced, but the
        // row is still added.
        try {
            ViewUtil.setCheckedState(rowLayout, R.id.checkShowAsNote, text.getShowAsNote());
        } catch (AppException e) {
            ViewUtil.showShortToastMessage(e.getMessage());
            Log.errorWithException("ConfigPrintTextActivity", "error parsing show as note from json", e);
        }

        rowLayout.setTag(text);
        // Inserted at index 0 so the newest row appears first, then tracked in rowViews and
        // focused for typing.
        parentLayout.addView(rowLayout, 0);
        rowViews.add(rowLayout);
        rowLayout.findViewById(R.id.orderNumber).requestFocus();
    }
}
