/*
 * Handles item selection for many spinners and lists; each kind casts target to its own owner type
 * and acts on the chosen position. Kind 0 and the default reload products for a category. Kind 3
 * clears the browse search and loads the chosen category through WizardLoader. Kinds 4 and 6 save
 * the chosen payment type's code to config, 5 saves the scale model, 7 sets the company unit
 * premise and 8 stores the invoice payment type. Kinds 1 and 2 update a menu or a popup selection.
 * Only kind 1 reacts when nothing is selected. A target of another type than its kind expects
 * makes the cast throw ClassCastException.
 */
package app.product;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.room.FormFieldGroup;

import app.background.PayWiserConfigFragment;
import app.background.ScaleConfigFragment;
import app.background.ValuConfigFragment;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.config.companyunit.CompanyUnitForm;
import app.fiscal3.CloudUtil;
import app.fragments.ProductBrowseFragment;
import app.invoice.InvoiceDataFragment;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.ProductCategory;

import fiscal.rs.RsPrinterAdapter;

import androidx.appcompat.widget.ListPopupWindow;

import java.util.Date;

import registry.WizardLoader;

import si.a1.blagajna.R;

// kind selects the owner type and the action taken on selection
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    /**
     * Kept as Object and cast separately in each case.
     */
    public final Object target;
    public final int kind;

    public SpinnerSelectionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long id) {
        int kind = this.kind;
        Object target = this.target;
        Entity category;
        switch (kind) {
            // Only the fragment field is set; nothing is persisted here.
            case 8: {
                ((InvoiceDataFragment) target).paymentType = (PaymentType) parent.getItemAtPosition(position);
                break;
            }
            case 7: {
                String selected;
                CompanyUnitForm form = (CompanyUnitForm) target;
                // Positions map as 0 Mobile, 1 Stationary, 2 Pos and 3 "Imobile"; any other
                // position keeps the previous premise. The premise then serves as the tag to show,
                // so position 2 shows the child tagged "Pos".
                if (position == 3) {
                    selected = "Imobile";
                    form.selectedPremise = selected;
                } else if (position == 0) {
                    selected = "Mobile";
                    form.selectedPremise = selected;
                } else if (position == 1) {
                    selected = "Stationary";
                    form.selectedPremise = selected;
                } else if (position == 2) {
                    selected = "Pos";
                    form.selectedPremise = selected;
                }
                CloudUtil util = CloudUtil.getInstance();
                ViewGroup container = form.container;
                String premise = form.selectedPremise;
                util.getClass();
                CloudUtil.showOnlyTag(container, premise);
                Fragment fragment = form.fragment;
                // Menu and header are refreshed only while the form's fragment is attached to an
                // activity, since requireActivity throws otherwise.
                if (fragment != null && fragment.getActivity() != null) {
                    form.fragment.requireActivity().invalidateOptionsMenu();
                    form.updateHeader();
                }
                break;
            }
            case 6: {
                View fragmentView = ((ValuConfigFragment) target).getView();
                // With no payment type chosen, null is stored under "valu_payment_type"; otherwise
                // the type's code is stored, not its id.
                Long paymentTypeId = ViewUtil.getEntityId(fragmentView, R.id.spinPaymentType, PaymentType.class);
                if (paymentTypeId == null) {
                    String valuPaymentTypeKey = "valu_payment_type";
                    String nullValue = null;
                    Date croatiaDeadline = FiscalConfig.croatiaDeadline;
                    boolean runOnCroatiaEnv = true;
                    ConfigStore.setString(valuPaymentTypeKey, nullValue, runOnCroatiaEnv);
                    break;
                } else {
                    // The null check comes first, so unboxing paymentTypeId here cannot throw.
                    long typeId = paymentTypeId;
                    PaymentType pt = PaymentType.get(typeId);
                    String code = pt.code;
                    String valuPaymentTypeKey = "valu_payment_type";
                    Date croatiaDeadline = FiscalConfig.croatiaDeadline;
                    boolean runOnCroatiaEnv = true;
                    ConfigStore.setString(valuPaymentTypeKey, code, runOnCroatiaEnv);
                    break;
                }
            }
            case 5: {
                ((ScaleConfigFragment) target).saveScaleModel();
                break;
            }
            case 4: {
                View fragmentView = ((PayWiserConfigFragment) target).getView();
                // Same rule as kind 6 under the "pay_wiser_payment_type" key: null when nothing is
                // chosen, else the payment type's code.
                Long paymentTypeId = ViewUtil.getEntityId(fragmentView, R.id.spinPaymentType, PaymentType.class);
                if (paymentTypeId == null) {
                    String payWiserPaymentTypeKey = "pay_wiser_payment_type";
                    String nullValue = null;
                    Date croatiaDeadline = FiscalConfig.croatiaDeadline;
                    boolean runOnCroatiaEnv = true;
                    ConfigStore.setString(payWiserPaymentTypeKey, nullValue, runOnCroatiaEnv);
                    break;
                } else {
                    long typeId = paymentTypeId;
                    PaymentType pt = PaymentType.get(typeId);
                    String code = pt.code;
                    String payWiserPaymentTypeKey = "pay_wiser_payment_type";
                    Date croatiaDeadline = FiscalConfig.croatiaDeadline;
                    boolean runOnCroatiaEnv = true;
                    ConfigStore.setString(payWiserPaymentTypeKey, code, runOnCroatiaEnv);
                    break;
                }
            }
            case 3: {
                ProductBrowseFragment browse = (ProductBrowseFragment) target;
                // The tag is set first, so it is already in place when setText notifies the
                // field's text watchers.
                String searchTag = "noSearch";
                browse.searchField.setTag(searchTag);
                String empty = "";
                browse.searchField.setText(empty);
                FragmentActivity activity = browse.getActivity();
                Object serviceObj = activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                InputMethodManager imm = (InputMethodManager) serviceObj;
                View browseView = browse.getView();
                // Without a fragment view there is no window token, and hiding the keyboard is
                // skipped.
                if (browseView != null) {
                    IBinder token = browse.getView().getWindowToken();
                    int hideFlags = 0;
                    imm.hideSoftInputFromWindow(token, hideFlags);
                }
                Object item = browse.spinnerAdapter.getItem(position);
                category = (ProductCategory) item;
                // A null category loads nothing; otherwise the id is passed as its decimal string
                // in a one-element array.
                if (category != null) {
                    WizardLoader loader = new WizardLoader(browse, browse.getActivity());
                    String idString = category.id.toString();
                    String[] idArray = new String[1];
                    idArray[0] = idString;
                    loader.execute(idArray);
                }
                break;
            }
            case 2: {
                // At AdapterView's invalid position nothing changes.
                if (position != AdapterView.INVALID_POSITION) {
                    // Shows the list selection again at the chosen row.
                    ((ListPopupWindow) target).setSelection(position);
                }
                break;
            }
            case 1: {
                FormFieldGroup ref = (FormFieldGroup) target;
                // Updates the company unit menu only when ref.enabled is set and ref.listener holds an adapter.
                if (ref.enabled) {
                    RsPrinterAdapter adapter = (RsPrinterAdapter) ref.listener;
                    if (adapter != null) {
                        Object delegateObj = adapter.delegate;
                        CompanyUnitForm form = (CompanyUnitForm) delegateObj;
                        form.updateMenu();
                    }
                }
                break;
            }
            case 0: {
                // position indexes controller.categories directly, so the spinner rows must follow
                // that list's order.
                ProductListController controller = (ProductListController) target;
                controller.selectCategory(position);
                break;
            }
            // Covers every kind not listed above, for example 9.
            default: {
                ((app.invoice.ProductBrowseFragment) target).onCategorySelected(position);
                break;
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        // Only kind 1 acts here, with the same menu update as in onItemSelected.
        switch (kind) {
            case 1: {
                FormFieldGroup ref = (FormFieldGroup) target;
                if (ref.enabled) {
                    RsPrinterAdapter adapter = (RsPrinterAdapter) ref.listener;
                    if (adapter != null) {
                        CompanyUnitForm form = (CompanyUnitForm) adapter.delegate;
                        form.updateMenu();
                    }
                }
                break;
            }
        }
    }
}
