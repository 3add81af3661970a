/*
 * Shows the PIN login settings. onCreateView inflates the layout and checks that the PIN login
 * switch, header, pin info text and bill close switch exist. It collects the root and both
 * switches in a Quadruple and hands that to the DrawableHelper controller, whose fields then hold
 * those views. Both switches are set from the "pinLogin" and "pinBillClose" config values, the
 * state panel matching whether the current user has a PIN is shown, and click listeners with
 * actions 7 and 8 are attached. onDestroyView clears every view reference on the controller and
 * the fragment.
 */
package app.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.emoji2.text.Quadruple;

import app.checks.Checks;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.document.scan.ActionClickListener;
import app.fiscal3.CloudUtil;
import app.fiscal3.DrawableHelper;
import app.navigation.HeaderHelpFragment;
import app.print.PrinterSession;

import com.bumptech.glide.QueryHelpers;

import java.util.Date;

import si.a1.blagajna.R;

public class PinLoginFragment extends HeaderHelpFragment {

    public Quadruple bindings;

    /**
     * Created once per fragment with the CloudUtil instance; its view fields are filled in
     * onCreateView and cleared in onDestroyView.
     */
    public final DrawableHelper pinController;

    public PinLoginFragment() {
        super();
        DrawableHelper pinController = new DrawableHelper();
        pinController.util = CloudUtil.getInstance();
        this.pinController = pinController;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_config_login_detail, container, false);
        // i holds the id currently being checked, so a missing view is reported by its resource
        // name; with the header absent, for example, the failure names the header id.
        int i = R.id.enablePinLoginSwitch;
        Switch pinEnableSwitch = (Switch) QueryHelpers.findChildView(rootView, R.id.enablePinLoginSwitch);
        if (pinEnableSwitch != null) {
            i = R.id.header;
            if (((LinearLayout) QueryHelpers.findChildView(rootView, R.id.header)) != null) {
                i = R.id.pinInfo;
                if (((TextView) QueryHelpers.findChildView(rootView, R.id.pinInfo)) != null) {
                    i = R.id.requirePinOnBillCloseSwitch;
                    Switch pinForInvoiceEnableSwitch = (Switch) QueryHelpers.findChildView(rootView, R.id.requirePinOnBillCloseSwitch);
                    if (pinForInvoiceEnableSwitch != null) {

                        // The inflated root is itself the LinearLayout and is stored as both the
                        // first and the fourth binding.
                        LinearLayout linearLayoutView = (LinearLayout) rootView;
                        Quadruple bindings = new Quadruple();
                        bindings.first = linearLayoutView;
                        bindings.second = pinEnableSwitch;
                        bindings.third = pinForInvoiceEnableSwitch;
                        bindings.fourth = linearLayoutView;
                        this.bindings = bindings;

                        DrawableHelper controller = this.pinController;
                        controller.fragment = bindings;
                        controller.view = linearLayoutView;
                        getActivity();
                        Quadruple boundViews = (Quadruple) controller.fragment;
                        if (boundViews != null) {
                            // Because the fourth binding is the root, recyclerView holds the root
                            // as the container whose tagged state panels are switched below.
                            controller.recyclerView = (LinearLayout) boundViews.fourth;
                            controller.activity = (Switch) boundViews.second;
                            controller.adapter = (Switch) boundViews.third;
                        } else {
                            controller.recyclerView = (ViewGroup) ((LinearLayout) controller.view).findViewById(R.id.statecontainer);
                            controller.activity = (Switch) ((LinearLayout) controller.view).findViewById(R.id.enablePinLoginSwitch);
                            controller.adapter = (Switch) ((LinearLayout) controller.view).findViewById(R.id.requirePinOnBillCloseSwitch);
                            TextView pinInfo = (TextView) ((LinearLayout) controller.view).findViewById(R.id.pinInfo);
                        }
                        Switch pinLoginSwitch = (Switch) controller.activity;
                        Date date = FiscalConfig.croatiaDeadline;
                        // The switches show the stored values each time the view is created.
                        pinLoginSwitch.setChecked(ConfigStore.getBoolean("pinLogin"));
                        ((Switch) controller.adapter).setChecked(ConfigStore.getBoolean("pinBillClose"));
                        // hasPin comes from the user returned by PrinterSession.getOrLoadUser and
                        // picks the "pinState" or "noPinState" child of the container.
                        boolean hasPin = PrinterSession.getOrLoadUser().hasPIN();
                        CloudUtil util = (CloudUtil) controller.util;
                        ViewGroup stateContainer = (ViewGroup) controller.recyclerView;
                        // Show the state matching whether a PIN is set
                        if (hasPin) {
                            CloudUtil.showOnlyTag(stateContainer, "pinState");
                        } else {
                            CloudUtil.showOnlyTag(stateContainer, "noPinState");
                        }
                        ((Switch) controller.activity).setOnClickListener(new ActionClickListener(7));
                        ((Switch) controller.adapter).setOnClickListener(new ActionClickListener(8));
                        return (LinearLayout) this.bindings.first;
                    }
                }
            }
        }

        // Reached only when one of the four views is missing; the null return follows Checks.fail.
        Checks.fail("Missing required view with ID: ".concat(rootView.getResources().getResourceName(i)));
        return null;
    }

    @Override
    public void onDestroyView() {
        // References are dropped before super.onDestroyView, so the controller holds no destroyed
        // views; the next onCreateView binds the new ones.
        DrawableHelper controller = this.pinController;
        controller.fragment = null;
        controller.view = null;
        controller.activity = null;
        controller.adapter = null;
        controller.recyclerView = null;
        bindings = null;
        super.onDestroyView();
    }

}
