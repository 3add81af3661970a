/*
 * Shows a support registration form handled by a static SupportRegisterController that outlives
 * each activity instance. onCreate points the controller at this activity and its top view, and on
 * a fresh start fills the name and username fields from the current user. It then wires the switch
 * and the submit button to the controller. The controller receives EventBus events only between
 * onResume and onPause.
 */
package eu.ralsaren.pantheonra.view.support;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Switch;

import app.dialog.ClickDispatcher;

import app.home.callbacks.CheckedChangeHandler;

import support.SupportRegisterController;

import eu.ralsaren.pantheonra.entity.User;

import app.util.ViewUtil;

import app.printer.CommandBuilder;

import app.navigation.BaseHelpActivity;

import app.print.PrinterSession;

import app.solver.StringUtil;

import app.config.FiscalConfig;

import org.greenrobot.eventbus.EventBus;

import si.a1.blagajna.R;

public class SupportRegisterActivity extends BaseHelpActivity {

    public final CommandBuilder commandBuilder;

    public static SupportRegisterController controller;

    public SupportRegisterActivity() {
        super();
        // Each activity instance builds its own fiscal connection, unlike the controller, which
        // all instances share.
        this.commandBuilder = FiscalConfig.createFiscalConnection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_register);

        setHelpUrl(getString(R.string.help_support_register));

        // The controller is static and created once. Its activity and rootView are reassigned
        // on every onCreate.
        if (controller == null) {
            SupportRegisterController newController = new SupportRegisterController();
            newController.activity = this;
            controller = newController;
        }
        SupportRegisterController registerController = controller;
        // This is reassigned on every onCreate, so the controller always points at the newest
        // instance, even when an earlier instance created it.
        registerController.activity = this;
        View topView = findViewById(R.id.topView);
        // The prefill runs only on a fresh start; on recreation the fields keep their restored
        // contents.
        boolean fillFromUser = savedInstanceState == null;
        registerController.progressView = topView;
        if (fillFromUser) {
            // prefill the form from the current user
            User user = PrinterSession.getUser();
            String displayName = user.display_name;
            if (displayName != null) {
                // The display name is split on single spaces. "A B" fills first and last name, "A
                // B C D" gives first A, middle B and last "C D", and a single word fills only the
                // first name. A doubled space yields an empty part, so "A  B" sets an empty middle
                // name and last name B.
                String[] parts = displayName.split(" ");
                if (parts.length > 0) {
                    ViewUtil.setViewText(registerController.progressView, R.id.name, parts[0]);
                }
                if (parts.length == 2) {
                    ViewUtil.setViewText(registerController.progressView, R.id.lastName, parts[1]);
                } else if (parts.length > 2) {
                    ViewUtil.setViewText(registerController.progressView, R.id.middleName, parts[1]);
                    String lastName = "";
                    for (int i = 2; i < parts.length; i++) {
                        if (!TextUtils.isEmpty(lastName)) {
                            lastName = lastName.concat(" ");
                        }
                        lastName = StringUtil.newBuilder(lastName).append(parts[i]).toString();
                    }
                    ViewUtil.setViewText(registerController.progressView, R.id.lastName, lastName);
                }
            }
            // The username field is left empty for the user named admin.
            if (!user.getSimpleUserName().equals("admin")) {
                ViewUtil.setViewText(registerController.progressView, R.id.username, user.getSimpleUserName());
            }
        }
        ((Switch) registerController.progressView.findViewById(R.id.switchRegister)).setOnCheckedChangeListener(new CheckedChangeHandler(registerController, 1));
        registerController.progressView.findViewById(R.id.submit).setOnClickListener(new ClickDispatcher(registerController, 4));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here and removal in onPause must stay paired. EventBus rejects registering
        // a subscriber that is already registered, and every instance shares the same controller.
        EventBus.getDefault().register(controller);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(controller);
    }
}
