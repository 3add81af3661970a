/*
 * Hosts a multi-step wizard screen. onCreate builds or reuses a WizardNavigator and points it at
 * this activity and its fragment manager. It then creates one fragment per page class held by the
 * ClassRegistry singleton, wires the Prev, Next and Finish buttons and shows the current step. The
 * step index comes from the saved "index" on recreation or from the "IndexTag" extra on first
 * launch, and onSaveInstanceState writes it back. showExitDialog asks for confirmation through the
 * navigator's activity, and loadData starts a WizardLoader with this activity as both context and
 * callback.
 */
package eu.ralsaren.pantheonra.view.fenleFen;

import androidx.appcompat.app.AppCompatActivity;

import app.document.scan.DispatchingListener;
import app.dialog.DialogClickListener;
import app.util.WindowInsetsPadding;
import app.navigation.FiscalCallback;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ScreenBackPressCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;


import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import registry.ClassRegistry;
import registry.DismissListener;
import registry.NavClickListener;
import registry.WizardLoader;
import registry.WizardNavigator;

import si.a1.blagajna.R;

public class FenleFenActivity extends AppCompatActivity implements FiscalCallback {

    public static final int DEFAULT_INDEX = 0;

    public WizardNavigator wizard;
    /**
     * Created as a field initializer so the launcher is registered before the activity is started,
     * which registerForActivityResult requires. Results go to a DispatchingListener built with
     * this activity and the value 4.
     */
    public final ActivityResultLauncher exitLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new DispatchingListener(this, 4));

    /**
     * Builds the dialog from navigator.activity, so onCreate must have set that field first. The
     * positive button passes the click to a DialogClickListener over the navigator, and the
     * negative button passes it to a DismissListener.
     */
    public final void showExitDialog() {
        WizardNavigator navigator = this.wizard;
        // Throws NullPointerException here if wizard was never created.
        navigator.getClass();
        AlertDialog.Builder builder = new AlertDialog.Builder(navigator.activity);
        builder.setTitle(navigator.activity.getString(R.string.exit_wizzard_title));
        builder.setMessage(navigator.activity.getString(R.string.exit_wizzard_question));
        builder.setPositiveButton(navigator.activity.getString(R.string.dialog_yes), new DialogClickListener(navigator, 1));
        builder.setNegativeButton(navigator.activity.getString(R.string.dialog_cancel), new DismissListener(0));
        builder.show();
    }

    @Override
    public final void attachBaseContext(Context context) {
        super.attachBaseContext(com.bumptech.glide.AppHelpers.T(context));
    }

    @Override
    public final void loadData() {
        new WizardLoader(this, this, 0).execute(new Void[0]);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is tied to this activity's lifecycle, so the dispatcher drops it when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new ScreenBackPressCallback(this, 1));
        com.bumptech.glide.AppHelpers.e(this);
        setContentView(R.layout.activity_fiscal_wizz);

        // ------------------------------------------------------------
        // APPLY WINDOW INSETS TO FIRST CHILD
        // ------------------------------------------------------------
        View content = findViewById(android.R.id.content);

        if (content instanceof ViewGroup) {
            ViewGroup contentGroup = (ViewGroup) content;

            if (contentGroup.getChildCount() > 0) {
                View root = contentGroup.getChildAt(0);

                // Padding from insets is applied only on API 35 and above. requestApplyInsets
                // forces a fresh dispatch, so the new listener also sees insets that were already
                // delivered.
                if (root != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    // Android 15+
                    root.setOnApplyWindowInsetsListener(new WindowInsetsPadding());
                    root.requestApplyInsets();
                }
            }
        }

        if (wizard == null) {
            if (wizard == null) {
                wizard = new WizardNavigator();
                // The registry is created lazily as a process-wide singleton, with an empty page
                // list installed so that pageClasses is never read as null.
                if (ClassRegistry.instance == null) {
                    ClassRegistry registry = new ClassRegistry();
                    registry.pageClasses = new ArrayList<>();
                    ClassRegistry.instance = registry;
                }
                wizard.callback = ClassRegistry.instance;
                wizard.index = 0;
            }

            wizard = wizard;

        }
        WizardNavigator wiz = wizard;

        // Saved state wins over the intent. For example, after a rotation at step 2 the bundle
        // holds 2 even if the intent asked for 0. A fresh launch without the extra starts at 0.
        int targetIndex;
        if (savedInstanceState != null) {
            targetIndex = savedInstanceState.getInt("index");
        } else {
            targetIndex = getIntent().getIntExtra("IndexTag", 0);
        }

        if (targetIndex != wiz.index) {
            wiz.showStep(targetIndex);
        }

        WizardNavigator nav = wizard;
        nav.activity = this;
        nav.fragmentManager = getSupportFragmentManager();
        ArrayList pageClasses = nav.callback.pageClasses;
        ClassRegistry.registerClasses();

        // Instantiate one fragment per registered page class
        ArrayList fragments = new ArrayList<>();
        // Fragments line up with page classes by position, and size() is re-read on each pass. A
        // null class or a failed no-arg construction leaves null in that slot instead of shifting
        // later pages, so index i still selects page i.
        for (int i = 0; i < pageClasses.size(); i++) {
            ClassRegistry.registerClasses();
            Class pageClass = (Class) pageClasses.get(i);
            Fragment fragment;
            if (pageClass != null) {
                try {
                    fragment = (Fragment) pageClass.newInstance();
                } catch (Exception e) {
                    Log.d("PageFragmentFactory", "Error creating new instance of fragment", e);
                    fragment = null;
                }
            } else {
                fragment = null;
            }
            fragments.add(fragment);
        }
        nav.fragments = fragments;

        // These ids must exist in activity_fiscal_wizz. Otherwise findViewById returns null and
        // the setOnClickListener calls below throw. The values 0, 1 and 2 tell the listeners apart
        // for back, next and finish.
        nav.backButton = (Button) nav.activity.findViewById(R.id.btnPrev);
        nav.nextButton = (Button) nav.activity.findViewById(R.id.btnNext);
        nav.finishButton = (Button) nav.activity.findViewById(R.id.btnFinish);
        nav.backButton.setOnClickListener(new NavClickListener(nav, 0));
        nav.nextButton.setOnClickListener(new NavClickListener(nav, 1));
        nav.finishButton.setOnClickListener(new NavClickListener(nav, 2));
        // Shows the stored step now that the activity, buttons and fragments are all in place.
        nav.showStep(nav.index);

    }

    @Override
    public final void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Written under the same "index" key that onCreate reads back on recreation.
        out.putInt("index", wizard.index);
    }
}
