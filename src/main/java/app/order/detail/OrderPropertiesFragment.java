/*
 * Lets the user view and edit an order's partner, order date, delivery date and clerk in a dialog.
 * Each edit path saves the order at once and then calls onDismiss, which rewrites every field from
 * the order. Taps on the partner and date fields go through PropertiesClickListener. The partner
 * screen is launched through partnerPicker, and picked dates arrive in onDateSet. Once the order
 * is delivered, the edit controls are disabled and the delivered notice is shown. The partner name
 * is masked when the partner's checkGDPRPermission() is true and the current user lacks is_gdpr.
 */
package app.order.detail;

import androidx.activity.result.contract.ActivityResultContracts;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.document.scan.DispatchingListener;
import app.navigation.ActionCallbacks;
import app.navigation.BaseHelpActivity;
import app.navigation.UserAdapter;
import app.print.PrinterSession;
import app.util.FormatUtils;
import app.util.ViewUtil;

import androidx.activity.result.ActivityResultLauncher;

import eu.ralsaren.pantheonra.entity.EntityList;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PartnerDataLog;
import eu.ralsaren.pantheonra.entity.User;

import java.util.Calendar;

import si.a1.blagajna.R;

public class OrderPropertiesFragment extends DialogFragment implements ActionCallbacks,
        DatePickerDialog.OnDateSetListener,
        AdapterView.OnItemSelectedListener {

    public static OrderPropertiesFragment current;
    public Order order;
    public EntityList users;
    public TextView deliveryDate;
    public TextView orderDate;
    public Spinner clerkSpinner;
    public TextView orderNumber;
    public TextView partnerName;
    public UserAdapter clerkAdapter;
    public View partnerHolder;
    public View clerkHolder;
    public View rootView;
    /**
     * Registered in the constructor because registerForActivityResult must be called before the
     * fragment is created; its result goes to a DispatchingListener for this fragment.
     */
    public final ActivityResultLauncher partnerPicker;

    public OrderPropertiesFragment() {
        ActivityResultContracts.StartActivityForResult resultContract = new ActivityResultContracts.StartActivityForResult();

        DispatchingListener activityResultCallback = new DispatchingListener(this, 18);
        this.partnerPicker = this.registerForActivityResult(resultContract, activityResultCallback);
    }

    @Override
    public final void onConfirm() {
        this.onDismiss();
    }

    @Override
    public final void onDismiss() {
        boolean disabled;
        // clerkSpinner is assigned in onCreateView, so a call before the views exist changes
        // nothing.
        if (clerkSpinner != null) {
            partnerName.setText(order.getPartnerName());
            // The mask is reapplied on every refresh because the setText just above has written
            // the plain name again.
            if (order.partner_id != null && Partner.get(order.partner_id).checkGDPRPermission()
                    && !PrinterSession.getOrLoadUser().is_gdpr) {
                ViewUtil.maskText(rootView, R.id.partner);
            }
            deliveryDate.setText(FormatUtils.formatDisplayDate(order.delivery_uts));
            orderDate.setText(FormatUtils.formatDisplayDate(order.order_uts));
            if (order.getOrderNumber() != null) {
                orderNumber.setText(order.getOrderNumber().toString());
            }

            // Selects the last user equal to the clerk. If none match, the spinner keeps its
            // selection. Only a change of position is selected: setSelection can fire
            // onItemSelected, which saves the clerk and calls this again.
            for (int i = 0; i < users.size(); i++) {
                if (((User) users.get(i)).equals(order.getClerkUser()) && clerkSpinner.getSelectedItemPosition() != i) {
                    clerkSpinner.setSelection(i);
                }
            }

            View view = partnerHolder;
            // The value passed to setEnabled is true only while the order is not delivered, so all
            // six controls lock once it is.
            disabled = !order.isDelivered();
            view.setEnabled(disabled);
            view = clerkHolder;
            disabled = !order.isDelivered();
            view.setEnabled(disabled);
            view = partnerName;
            disabled = !order.isDelivered();
            view.setEnabled(disabled);
            view = deliveryDate;
            disabled = !order.isDelivered();
            view.setEnabled(disabled);
            view = orderDate;
            disabled = !order.isDelivered();
            view.setEnabled(disabled);
            view = clerkSpinner;
            disabled = !order.isDelivered();
            view.setEnabled(disabled);

            // The delivered notice is shown exactly when the controls are locked.
            ViewUtil.setViewVisible(rootView, R.id.delivered_info, order.isDelivered());

            if (order.getOrderNumber() != null) {
                orderNumber.setText(order.getOrderNumber().toString());
            }
        }
    }

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View.OnClickListener clickListener;
        rootView = layoutInflater.inflate(R.layout.fragment_order_details_properties, viewGroup, false);
        if (this.getDialog() != null) {
            this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }

        // Actions 0 to 3 of PropertiesClickListener stand for close, partner pick, delivery date
        // and order date.
        clickListener = new PropertiesClickListener(this, 0);
        rootView.findViewById(R.id.closeButton).setOnClickListener(clickListener);

        partnerName = (TextView) rootView.findViewById(R.id.partner);
        // to_date holds the delivery date and from_date the order date; onDateSet tells their
        // pickers apart by tag.
        deliveryDate = (TextView) rootView.findViewById(R.id.to_date);
        orderDate = (TextView) rootView.findViewById(R.id.from_date);
        orderNumber = (TextView) rootView.findViewById(R.id.order_num);
        clerkSpinner = (Spinner) rootView.findViewById(R.id.clerk_spinner);

        rootView.findViewById(R.id.delivered_info);

        partnerHolder = rootView.findViewById(R.id.partnerHolder);
        clerkHolder = rootView.findViewById(R.id.clerkHolder);
        partnerHolder.setOnClickListener(new PropertiesClickListener(this, 1));
        deliveryDate.setOnClickListener(new PropertiesClickListener(this, 2));
        orderDate.setOnClickListener(new PropertiesClickListener(this, 3));

        // users backs both the adapter and the selection loop in onDismiss, so spinner positions
        // equal indexes into this list.
        users = User.query();
        FragmentActivity lifecycleActivity = getActivity();
        UserAdapter userAdapter = new UserAdapter(lifecycleActivity, R.layout.simple_spinner_dropdown_item, users);
        userAdapter.inflater = LayoutInflater.from(lifecycleActivity);
        userAdapter.layoutResId = R.layout.simple_spinner_dropdown_item;
        this.clerkAdapter = userAdapter;
        userAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        clerkSpinner.setAdapter(clerkAdapter);
        // Lays out the first user now, so the spinner's first report of position 0 comes before
        // the listener and saves no clerk nobody picked.
        clerkSpinner.setSelection(0, false);
        clerkSpinner.setOnItemSelectedListener(this);

        // When recreated, the order is reloaded by id; on first creation order must already be set
        // before the dialog is shown, as the code below dereferences it.
        if (bundle != null) {
            order = Order.get(bundle.getLong("orderId"));
        }

        this.order = order;

        onDismiss();

        Partner partner;
        // Opening the dialog on a partner that needs GDPR permission logs the view in
        // PartnerDataLog for a user with is_gdpr, and masks the name for any other user.
        if (order.partner_id != null) {
            partner = Partner.get(order.partner_id);
            if (partner.checkGDPRPermission()) {
                if (PrinterSession.getOrLoadUser().is_gdpr) {
                    PartnerDataLog.createPartnerDataLog(PrinterSession.getOrLoadUser(), partner);
                } else {
                    ViewUtil.maskText(rootView, R.id.partner);
                }
            }
        }

        return rootView;
    }

    @Override
    public final void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // Calendar.getInstance() starts at the current moment and set(y, m, d) changes only the
        // date, so the stored value keeps the time of day at which the date was picked.
        // monthOfYear is zero-based, as DatePicker reports it.
        Calendar cal = Calendar.getInstance();
        cal.set(year, monthOfYear, dayOfMonth);

        // Only a picker whose tag equals datePicker_dateFrom writes order_uts; any other tag, null
        // included, writes delivery_uts.
        if ("datePicker_dateFrom".equals(datePicker.getTag())) {
            order.order_uts = cal.getTime();
        } else {
            order.delivery_uts = cal.getTime();
        }
        order.saveAndCommit();

        onDismiss();
    }

    @Override
    public final void onItemSelected(AdapterView adapterView, View view, int i, long l) {
        // Without an order nothing is saved and no refresh happens.
        if (order == null) {
            return;
        }

        User user = (User) adapterView.getSelectedItem();
        // Every selection the spinner reports is saved at once as the order's clerk.
        order.clerk_id = user.id;
        order.saveAndCommit();

        onDismiss();
    }

    @Override
    public final void onNothingSelected(AdapterView adapterView) {
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        // Only an order with an id is stored, so a recreated dialog can reload it in onCreateView.
        if (order != null && order.id != null) {
            bundle.putLong("orderId", order.id);
        }
        super.onSaveInstanceState(bundle);
    }

    @Override
    public final void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // On phones: full width, wrapped height, transparent background.
            if (((BaseHelpActivity) getActivity()).isPhone()) {
                dialog.getWindow().setLayout(-1, -2);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            }
        }
    }
}
