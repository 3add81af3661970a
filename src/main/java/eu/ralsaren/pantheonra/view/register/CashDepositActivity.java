/*
 * Lists stored cash deposits newest first in a RecyclerView and reloads that list after each
 * registration round. launch opens the screen only when the cash-register permission check passes.
 * As a SelectionListener it gets progress text through onTextEntered, which creates or reuses one
 * progress dialog found by its "progress_dialog" tag. It gets the final outcome through
 * onSelectionMade, which dismisses that dialog, then either lists problems or stores the returned
 * code on the deposit, and refreshes the list. onCreate must build the adapter before onResume or
 * onSelectionMade use it, and onDestroy cancels the tasks grouped under this activity on the
 * shared runner.
 */
package eu.ralsaren.pantheonra.view.register;

import app.layout.RecyclerViewLayouts;
import app.asynctask.UiTaskRunner;
import app.bill.ItemHelper;
import app.checks.Checks;
import app.device2.ResponseWrapper;
import app.device2.TaxpayerInfo;
import app.dialog.DialogClickListener;
import app.dialog.ProgressDialogFragment;
import app.divider.ListDividerDecoration;
import app.document.scan.ItemListAdapter;
import holder.CashDepositBinding;
import app.invoice.SelectionListener;
import app.invoice.SessionHolder;
import app.navigation.BaseHelpActivity;
import app.protocol.DiffHelper;
import app.util.ViewUtil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.QueryHelpers;

import licensing.SecurityArea;

import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.EntityList;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.List;

import si.a1.blagajna.R;

import app.device2.CodeResponse;

public class CashDepositActivity extends BaseHelpActivity implements SelectionListener {
    /**
     * Shared runner instance; tasks grouped under this activity are cancelled in onDestroy.
     */
    public final UiTaskRunner bus = UiTaskRunner.INSTANCE;
    public CashDepositBinding binding;

    /**
     * Backing list handed to the adapter in onCreate; later refreshes go through the adapter's
     * source list.
     */
    public final ArrayList cashDeposits = new ArrayList();
    public ItemListAdapter adapter;

    /**
     * Returns without starting anything when the permission check fails; the intent is built from
     * the application context and carries a null helpURL extra.
     */
    public static void launch(Context context) {
        if (!ViewUtil.checkPermission(SecurityArea.CASH_REGISTER))
            return;
        Intent intent = new Intent(context.getApplicationContext(), CashDepositActivity.class);
        intent.putExtra("helpURL", (String) null);
        context.startActivity(intent);
    }

    @Override
    public final void onTextEntered(String text) {
        // Passing true creates the dialog on the first progress update, so later updates find the
        // same fragment by tag and only change its message.
        ProgressDialogFragment dialog = this.getProgressDialog(true);
        if (dialog != null && dialog.getDialog() != null) {
            ((ProgressDialog) dialog.getDialog()).setMessage(text);
        }
    }

    @Override
    public final void onSelectionMade(SessionHolder holder) {
        Log.log(3, "CashDepositActivity", "Register cash deposite finish");
        // Passing false only looks the dialog up and never creates one, so a missing dialog is
        // simply skipped.
        ProgressDialogFragment progressDialog = this.getProgressDialog(false);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        CodeResponse client = holder.client;
        ResponseWrapper response = holder.connection;
        Throwable exception = holder.invoiceData;
        // A non-null invoiceData means the whole round failed: only its message is toasted,
        // nothing is saved and the list is not refreshed.
        if (exception == null) {
            ArrayList<String> problems = new ArrayList<>();
            Throwable constantException = holder.productData;
            // productData and settings each add their own message, so when both are set the dialog
            // shows two rows.
            if (constantException != null || holder.settings != null) {
                if (constantException != null) {
                    constantException.printStackTrace();
                    problems.add(holder.productData.getMessage());
                }
                if (holder.settings != null) {
                    holder.settings.printStackTrace();
                    problems.add(holder.settings.getMessage());
                }
            }
            // A null client always counts as a problem. With a client, a non-null items array adds
            // the first item's name; null items add nothing.
            if (client != null) {
                TaxpayerInfo[] data = (TaxpayerInfo[]) client.items;
                if (data != null) {
                    problems.add(client.getFirstItem().name);
                }
            } else {
                problems.add(this.getString(R.string.error_cash_deposite_withdraw));
            }
            // Any collected problem shows the list dialog instead of saving, so the deposit stays
            // unregistered on this path.
            if (!problems.isEmpty()) {
                CharSequence[] items = problems.toArray(new CharSequence[problems.size()]);
                AlertDialog.Builder messageDialog = new AlertDialog.Builder(this);
                messageDialog.setTitle(R.string.title_cash_deposit_created_with_problems);
                messageDialog.setItems(items, null);
                messageDialog.setPositiveButton(R.string.dialog_ok, new DialogClickListener(this, 5));
                AlertDialog alertDialog = messageDialog.create();
                alertDialog.show();
                int okPosColor = -16777216;
                int cancelPosColor = -16777216;
                TextView cancelButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                TextView okButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (cancelButton != null) {
                    cancelButton.setTextColor(okPosColor);
                }
                if (okButton != null) {
                    okButton.setTextColor(cancelPosColor);
                }
            } else {
                // Reached only when the client is non-null, its items are null and neither
                // throwable is set; the payload is cast to CashDeposit, given the client's code,
                // marked registered and committed.
                Log.log(3, "CashDepositActivity", "Cash deposite successfull");
                CashDeposit entity = (CashDeposit) response.payload;
                String fcdc = client.code;
                entity.acFCDC = fcdc;
                entity.is_registered = true;
                entity.saveAndCommit();
                ViewUtil.showShortToast(R.string.cash_deposit_withdraw_success);
            }
            // The list is reloaded on both the problem and the success path, so the screen shows
            // the stored state either way.
            EntityList<CashDeposit> deposits = CashDeposit.queryDescending();
            ItemListAdapter listAdapter = this.adapter;
            List listSource = listAdapter.source;
            listSource.clear();
            listSource.addAll(deposits);
            // Diffs the items the adapter currently shows against the refilled source;
            // ItemHelper(12) is passed as the item helper for that comparison.
            List oldDataSet = listAdapter.items;
            DiffHelper.dispatchDiff(listAdapter, oldDataSet, listSource, new ItemHelper(12));
        } else {
            ViewUtil.showShortToastMessage(exception.getMessage());
        }
    }

    /**
     * When z is false the method only looks up the tagged fragment and may return null; when true
     * it creates and shows one if none exists.
     */
    public final ProgressDialogFragment getProgressDialog(boolean z) {
        String str = getString(R.string.title_payment);
        ProgressDialogFragment f = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progress_dialog");
        if (f == null && z) {
            f = ProgressDialogFragment.newInstance(str, null, false);
            f.show(getSupportFragmentManager(), "progress_dialog");
        }
        return f;
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtil.handlePermissionResult(SecurityArea.CASH_REGISTER, this);
        View root = getLayoutInflater().inflate(R.layout.activity_cash_deposit, null, false);
        int id = R.id.list;
        // This list is the only required view; if it is missing, Checks.fail runs and onCreate
        // returns before the adapter is created.
        RecyclerView details = (RecyclerView) root.findViewById(R.id.list);
        if (details == null) {
            Checks.fail("Missing required view with ID: ".concat(root.getResources().getResourceName(id)));
            return;
        }
        this.binding = new CashDepositBinding((LinearLayout) root, details);
        setContentView((LinearLayout) root);
        EntityList<CashDeposit> deposits = CashDeposit.queryDescending();
        ArrayList list = this.cashDeposits;
        list.addAll(deposits);
        // The adapter gets this activity in both callback positions plus the shared runner.
        ItemListAdapter owner = new ItemListAdapter(list, this, this, this.bus);
        this.adapter = owner;
        RecyclerViewLayouts.setLayoutManager(1, this.binding.list);
        int resId = R.drawable.list_divider_horizontal_browse;
        this.binding.list.addItemDecoration(new ListDividerDecoration((Context) this, resId));
        this.binding.list.setAdapter(adapter);
    }

    @Override
    public final void onDestroy() {
        // Cancels every task grouped under this activity before the binding is released.
        this.bus.cancelGroup(this);
        this.binding = null;
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reloads on each resume so records changed while the screen was paused show up; the same
        // source list is cleared and refilled, then diffed against the old items.
        EntityList<CashDeposit> deposits = CashDeposit.queryDescending();
        ItemListAdapter adapter = this.adapter;
        final List listSource = adapter.source;
        listSource.clear();
        listSource.addAll(deposits);
        List oldDataSet = adapter.items;
        DiffHelper.dispatchDiff(adapter, oldDataSet, listSource, new ItemHelper(12));
    }
}
