/*
 * Screen for setting up a fiscal receipt printer: connecting, test printing, uploading products,
 * taxes and a receipt logo, and editing footer and non-fiscal text. onCreate builds a
 * PrinterController presenter holding an RsPrinterAdapter session, its printer and a reference
 * back to this fragment, and keeps it registered on the EventBus until onDestroy. Buttons route
 * through PrinterClickListener, activity results through PrinterResultHandler and confirmation
 * dialogs back to onDateRangeConfirmed, all reaching this screen through the presenter. Long work
 * runs on the application executor, and progress and connecting dialogs share the tag_connecting
 * slot, so at most one of them is shown.
 */
package app.task;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;

import app.holder.DeferredTask;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.dialog.ProgressDialogFragment;
import app.dialog.SingleChoiceDialog;
import app.dialog.YesNoDialogListener;
import app.navigation.HeaderHelpFragment;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.Country2;
import app.fiscal4.CashRegisterContract;
import app.fiscal4.PrinterModel;
import app.util.AppUtils;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Picture;

import fiscal.rs.RsPrinterAdapter;

import journal.FiscalSessionCloseTask;

import java.io.File;
import java.util.Date;

import si.a1.blagajna.R;

public class RsPrinterDetailFragment extends HeaderHelpFragment implements YesNoDialogListener {
    /**
     * The launchers are registered as field initializers so registration happens before the
     * fragment is created, as the Activity Result API requires; each passes its own type to
     * PrinterResultHandler: 0 connect, 1 Bluetooth device, 2 logo image.
     */
    public final ActivityResultLauncher connectLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PrinterResultHandler(this, 0));
    public final ActivityResultLauncher bluetoothDeviceLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PrinterResultHandler(this, 1));
    public final ActivityResultLauncher logoImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new PrinterResultHandler(this, 2));
    /**
     * Set in onCreate, so onCreateView, the listeners and the handlers all rely on onCreate having
     * run first.
     */
    public PrinterController presenter;
    public View rootView;
    public TextView statusText;
    public TextView testPrintStatus;
    /**
     * Set in onCreateView to 2 for Serbia and 1 otherwise, the same digit appended to the footer
     * warning text.
     */
    public int footerVariant;

    /**
     * A null bitmap shows the camera placeholder. Glide is cleared in both cases so a pending
     * Glide load into the view cannot later overwrite the image set here.
     */
    public final void showLogo(Bitmap bitmap) {
        ImageView logo = (ImageView) rootView.findViewById(R.id.bill_logo);
        if (logo != null) {
            logo.setSaveEnabled(false);
            if (bitmap != null) {
                com.bumptech.glide.Glide.with(logo).clear(logo);
                logo.setImageBitmap(bitmap);
            } else {
                com.bumptech.glide.Glide.with(logo).clear(logo);
                logo.setImageResource(R.drawable.ic_camera);
            }
        }
    }

    /**
     * Hides the detect button while connecting and shows it again afterwards. A dialog is created
     * only when none is tagged tag_connecting, so repeated calls do not stack dialogs;
     * dismissAllowingStateLoss lets hiding run even after the state has been saved.
     */
    public final void showConnecting(boolean visible) {
        ViewUtil.setViewVisible(getView(), R.id.button_detect_printer, !visible);
        if (visible) {
            if (getParentFragmentManager().findFragmentByTag("tag_connecting") == null) {
                ProgressDialogFragment.newInstance(null, getString(R.string.title_searching_for_device), false).show(getParentFragmentManager(), "tag_connecting");
            }
        } else if (getParentFragmentManager() != null) {
            DialogFragment fragment = (DialogFragment) getParentFragmentManager().findFragmentByTag("tag_connecting");
            if (fragment != null) {
                fragment.dismissAllowingStateLoss();
            }
        }
    }

    /**
     * The found text names the model from the stored id: Galeb printer for GALEB and Hcp printer
     * for any other model. The non-fiscal text section is visible only when connected with an HCP
     * model; 8 and 0 are View.GONE and View.VISIBLE.
     */
    public final void updatePrinterStatus(boolean active) {
        Date date = FiscalConfig.croatiaDeadline;
        PrinterModel model = PrinterModel.fromId(ConfigStore.getIntOrDefault(0, "printer_fiscal_printer_model_id"));
        if (active) {
            TextView textView = statusText;
            Object[] objArr = new Object[1];
            objArr[0] = PrinterModel.GALEB.equals(model) ? "Galeb printer" : "Hcp printer";
            textView.setText(getString(R.string.label_printer_found_prefix, objArr));
            statusText.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
            ViewUtil.setViewVisibility(getView(), R.id.non_fiscal_text_layout, !PrinterModel.HCP.equals(model) ? 8 : 0);
            return;
        }
        statusText.setText(R.string.label_printer_not_connected);
        statusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);
        ViewUtil.setViewVisibility(getView(), R.id.non_fiscal_text_layout, 8);
    }

    /**
     * The message is used only on failure, inserted into the prefix string; onCreateView calls
     * this with null and the journal state as valid.
     */
    public final void showTestPrintStatus(String message, boolean valid) {
        if (valid) {
            testPrintStatus.setTextColor(getActivity().getColor(R.color.black));
            testPrintStatus.setText(R.string.label_print_successful);
            testPrintStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
            return;
        }
        testPrintStatus.setTextColor(getActivity().getColor(R.color.red));
        testPrintStatus.setText(getString(R.string.label_print_unsuccessful_prefix, message));
        testPrintStatus.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_offline, 0, 0, 0);
    }

    @Override // app.dialog.YesNoDialogListener
    public final void onDateRangeConfirmed(DialogFragment fragment) {
        if ("tag_DeleteLogo".equals(fragment.getTag())) {
            PrinterController controller = presenter;
            Date date = FiscalConfig.croatiaDeadline;
            String id = ConfigStore.getString("printer_bill_logo_picture_uid");
            if (id != null) {
                Picture picture = new Picture().get(id);
                if (picture != null) {
                    AppUtils.deleteFromDir(picture.path);
                    picture.deleteAndCommit();
                }
                ConfigStore.setString("printer_bill_logo_picture_uid", null, true);
            }
            controller.fragment.showLogo(null);
            return;
        }
        if ("SelectUsbPrinter".equals(fragment.getTag())) {
            SingleChoiceDialog dialog = (SingleChoiceDialog) fragment;
            PrinterController controller2 = presenter;
            // selectedIndex indexes a fresh getAvailableTypes call, so it relies on that list
            // having the same order and size as the list shown in the dialog.
            PrinterModel printerModel = (PrinterModel) controller2.printerSession.getAvailableTypes().get(dialog.selectedIndex);
            Date date2 = FiscalConfig.croatiaDeadline;
            // From here on these are the same connect steps as the single-type case in
            // PrinterClickListener, run after saving the chosen model id.
            ConfigStore.setInt(printerModel.id, "printer_fiscal_printer_model_id", true);
            controller2.fragment.showConnecting(true);
            controller2.printerManager = controller2.printerSession.getPrinter();
            PantheonRAApplication.executor.execute(new DeferredTask(controller2, 2));
        }
    }

    /**
     * Shares the tag_connecting slot with showConnecting, so hiding here also closes a connecting
     * dialog, and showing while one is already added keeps that dialog and its old message.
     */
    public final void showProgress(String message, boolean showProgress) {
        DialogFragment progressDialog = (DialogFragment) getParentFragmentManager().findFragmentByTag("tag_connecting");
        if (!showProgress) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } else if (progressDialog == null) {
            ProgressDialogFragment.newInstance(null, message, false).show(getParentFragmentManager(), "tag_connecting");
        } else if (!progressDialog.isAdded()) {
            // An existing dialog that is not added is shown again under the same tag rather than
            // replaced.
            progressDialog.show(getParentFragmentManager(), "tag_connecting");
        }
    }

    /**
     * Called before each printer action and again in onStop; without a view it does nothing.
     */
    public final void refreshSettings() {
        if (getView() == null) {
            return;
        }
        ConfigStore.runBatched(new TaskRunner(this, 0));
    }

    @Override // app.dialog.YesNoDialogListener
    public final void onCancelled(DialogFragment fragment) {
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The presenter is wired by hand with the session adapter, the adapter's current printer
        // and a reference back to this fragment, then registered on the default EventBus, where
        // tasks such as TestPrintTask and CancelInvoiceTask post themselves.
        PrinterController controller = new PrinterController();
        RsPrinterAdapter adapter = new RsPrinterAdapter(20);
        controller.printerSession = adapter;
        controller.fragment = this;
        controller.printerManager = adapter.getPrinter();
        org.greenrobot.eventbus.EventBus.getDefault().register(controller);
        presenter = controller;
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // The item ids 21, 1 and 3 are the ones matched in onOptionsItemSelected.
        menu.add(0, 21, 10, R.string.label_status).setIcon(R.drawable.ic_settings).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 1, 10, R.string.label_daily_report).setIcon(R.drawable.ic_menu_note).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 3, 10, "Cancel started invoice").setIcon(android.R.drawable.ic_menu_revert).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_config_rs_printer_detail, viewGroup, false);
        this.rootView = view;
        Date date = FiscalConfig.croatiaDeadline;
        String logoUuid = ConfigStore.getString("printer_bill_logo_picture_uid");
        // Same placeholder and Glide clearing as showLogo, but a stored logo is loaded from its
        // file; a uid whose Picture record or file is missing falls back to the camera icon.
        ImageView logo = (ImageView) this.rootView.findViewById(R.id.bill_logo);
        if (logo != null) {
            logo.setSaveEnabled(false);
            if (logoUuid == null) {
                com.bumptech.glide.Glide.with(logo).clear(logo);
                logo.setImageResource(R.drawable.ic_camera);
            } else {
                Picture picture = new Picture().get(logoUuid);
                File file = picture != null ? picture.getPictureFile() : null;
                if (file == null) {
                    com.bumptech.glide.Glide.with(logo).clear(logo);
                    logo.setImageResource(R.drawable.ic_camera);
                } else {
                    // Load the stored logo file as a 300x300 drawable; the file can change under
                    // the same name, so nothing is cached.
                    com.bumptech.glide.Glide.with(logo).load(file).override(300, 300)
                            .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                            .skipMemoryCache(true).into(logo);
                }
            }
        }
        PrinterModel model = PrinterModel.fromId(ConfigStore.getIntOrDefault(0, "printer_fiscal_printer_model_id"));
        // The tax upload section is shown only for the HCP model.
        if (!PrinterModel.HCP.equals(model)) {
            ViewUtil.setViewVisibility(view, R.id.uploadTaxesLayout, 8);
        } else {
            ViewUtil.setViewVisibility(view, R.id.uploadTaxesLayout, 0);
        }
        this.statusText = (TextView) view.findViewById(R.id.printer_status);
        this.testPrintStatus = (TextView) view.findViewById(R.id.test_print_status);
        // Types 0 to 3 select the matching PrinterClickListener branches; the logo listener below
        // uses 4, which reaches the default branch.
        view.findViewById(R.id.button_detect_printer).setOnClickListener(new PrinterClickListener(this, 0));
        view.findViewById(R.id.button_test_print).setOnClickListener(new PrinterClickListener(this, 1));
        view.findViewById(R.id.button_reupload_products).setOnClickListener(new PrinterClickListener(this, 2));
        view.findViewById(R.id.button_reupload_taxes).setOnClickListener(new PrinterClickListener(this, 3));
        PrinterController controller = this.presenter;
        RsPrinterDetailFragment fragment = controller.fragment;
        // The initial status comes from the presenter's printer: a valid printer shows as
        // connected, and an open journal shows as a successful test print.
        fragment.updatePrinterStatus(controller.printerManager.isValid());
        fragment.showTestPrintStatus(null, controller.printerManager.isOpenJournal());
        TextView footerText = (TextView) view.findViewById(R.id.bill_footer_warning);
        if (FiscalConfig.getCountry() == Country2.SERBIA) {
            footerText.append(" 2");
            this.footerVariant = 2;
        } else {
            footerText.append(" 1");
            this.footerVariant = 1;
        }
        ViewUtil.setViewText(view, R.id.bill_footer, ConfigStore.getString("printer_bill_footer"));
        // Kosovo hides the logo section and attaches no logo listeners, so its click and
        // long-click paths never run there.
        if (FiscalConfig.getCountry() == Country2.KOSOVO) {
            ViewUtil.setViewVisibility(view, R.id.layout_logo, 8);
        } else {
            View logoView = (ImageView) view.findViewById(R.id.bill_logo);
            logoView.setOnClickListener(new PrinterClickListener(this, 4));
            logoView.setOnLongClickListener(new PrinterLongClickListener(this, 0));
        }
        int visibility = 0;
        // Visible only for the HCP model while connected; connection is read back from the status
        // text that updatePrinterStatus set above.
        ViewUtil.setViewVisibility(view, R.id.non_fiscal_text_layout, (!PrinterModel.HCP.equals(PrinterModel.fromId(ConfigStore.getIntOrDefault(0, "printer_fiscal_printer_model_id"))) || statusText.getText().equals(getString(R.string.label_printer_not_connected))) ? 8 : visibility);
        ViewUtil.setCheckedState(view, R.id.cbNonFiscalText, ConfigStore.getBoolean("print_non_fiscal_text"));
        ViewUtil.setViewText(view, R.id.non_fiscal_text, ConfigStore.getString("non_fiscal_text"));
        return view;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Unregisters the presenter registered in onCreate so the bus stops holding and notifying
        // it after the fragment is destroyed.
        PrinterController controller = presenter;
        org.greenrobot.eventbus.EventBus.getDefault().unregister(controller);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        CashRegisterContract printer;
        int id = item.getItemId();
        if (id != 1) {
            if (id != 3) {
                if (id != 21) {
                    return super.onOptionsItemSelected(item);
                }
                new PrinterStatusFragment().show(getParentFragmentManager(), "tag_status");
                return true;
            }
            PrinterController controller = presenter;
            // Only the cancel action opens a progress dialog before its task; the daily report
            // task starts without one.
            controller.fragment.showProgress("Cancelling invoice", true);
            printer = controller.printerManager;
            CancelInvoiceTask cancelInvoiceTask = new CancelInvoiceTask();
            cancelInvoiceTask.printer = printer;
            PantheonRAApplication.executor.execute(cancelInvoiceTask);
            return true;
        }
        PrinterController controller2 = presenter;
        printer = controller2.printerManager;
        PantheonRAApplication.executor.execute(new FiscalSessionCloseTask(printer));
        return true;
    }

    @Override
    public final void onStop() {
        super.onStop();
        // Settings are pushed when the screen stops, while its view still exists, so edits are
        // kept when leaving.
        refreshSettings();
    }

    @Override // app.dialog.YesNoDialogListener
    public final void onNegative(DialogFragment fragment) {
    }
}
