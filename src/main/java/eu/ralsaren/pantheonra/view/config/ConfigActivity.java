/*
 * Shows a configuration screen made of a list of sections and a detail pane. onCreate builds the
 * section list from the ConfigSection values, dropping sections that do not apply to the
 * configured country or the user's permissions, and gives that list to the adapter. It then picks
 * an initial section, or one requested in the intent. selectSection maps the chosen section to its
 * detail fragment, reuses a tagged instance through findOrCreateFragment, and swaps it into the
 * detail container. On phones one pane is visible at a time, and activatedPosition carries the
 * selection across recreation.
 */
package eu.ralsaren.pantheonra.view.config;

import androidx.activity.result.contract.ActivityResultContracts;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ScreenBackPressCallback;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.QueryHelpers;

import licensing.SecurityArea;

import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.List;

import taxrates.TaxRatesListener;

import app.printer.CommandBuilder;
import app.config.FiscalConfig;

import app.navigation.BaseHelpActivity;
import app.navigation.FiscalCallback;
import app.navigation.HelpUrlReceiver;

import app.bill.ItemHelper;

import app.divider.ListDividerDecoration;

import app.inventory.ui.InventoryAdapter;

import app.enums.Country2;
import app.enums.LicenseType;

import app.print.PrinterSession;

import app.util.AppUtils;

import app.util.AppUtils;

import app.text.StringUtils;

import registry.WizardLoader;

import app.background.BackupSettingsFragment;
import app.background.BillingDetailFragment;
import app.background.CertificateResultListener;
import app.background.CompanyDetailFragment;
import sections.ConfigSection;
import app.background.DemoLicensesDetailFragment;
import app.background.LicenseDetailFragment;
import app.background.MonetaConfigFragment;
import app.background.OtherDetailFragment;
import app.background.PayWiserConfigFragment;
import app.background.PosConfigFragment;
import app.background.RegistrationDetailFragment;
import app.background.ScaleConfigFragment;
import app.background.ValuConfigFragment;

import app.task.RsPrinterDetailFragment;

import app.config.companyunit.CompanyUnitDetailFragment;

import app.config.printer.PrinterDetailFragment;

import app.lanbevel.ui.ConfigFiskalCounterFragment;
import app.lanbevel.ui.FiscalConfigFragment;
import app.lanbevel.ui.MeFiscalDetailFragment;
import app.lanbevel.ui.RsFiscalDetailFragment;

import app.settings.PinLoginFragment;

import app.paymenttypes.config.PaymentTypesConfigFragment;

import cashregister.ui.CashRegisterConfigFragment;

import si.a1.blagajna.R;

public class ConfigActivity extends BaseHelpActivity implements FiscalCallback, TaxRatesListener {
    public static final int INITIAL_INDEX = 0;


    /**
     * Adapter index of the shown section, or INVALID_POSITION (-1) when nothing is selected. It
     * indexes the filtered list built in onCreate, not the ConfigSection ordinals.
     */
    public int activatedPosition = ListView.INVALID_POSITION;
    public final CommandBuilder taskRunner = FiscalConfig.createFiscalConnection();
    /**
     * Registered as a field initializer so registration happens before the activity reaches
     * STARTED, which AndroidX requires; registering later in the lifecycle throws.
     */
    public final ActivityResultLauncher resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new CertificateResultListener(this));
    public InventoryAdapter sectionAdapter;
    public RecyclerView sectionList;
    public View detailContainer;

    /**
     * The index is a position in the filtered adapter list, so it must be valid for that list. If
     * no branch matches, or findOrCreateFragment returns null, detailFragment stays null and no
     * transaction runs. The adapter highlight and activatedPosition still move to index.
     */
    public final void selectSection(int index) {
        Fragment detailFragment = null;
        ConfigSection section = (ConfigSection) sectionAdapter.getItem(index);
        if (section == ConfigSection.REGISTRATION) {
            detailFragment = findOrCreateFragment(RegistrationDetailFragment.class, section.tag);
        } else if (section == ConfigSection.FISKAL) {
            detailFragment = findOrCreateFragment(FiscalConfigFragment.class, section.tag);
        } else if (section == ConfigSection.HR_FISKAL_COUNTER) {
            detailFragment = findOrCreateFragment(ConfigFiskalCounterFragment.class, section.tag);
        } else if (section == ConfigSection.ME_FISKAL) {
            detailFragment = findOrCreateFragment(MeFiscalDetailFragment.class, section.tag);
        } else if (section == ConfigSection.RS_FISKAL) {
            detailFragment = findOrCreateFragment(RsFiscalDetailFragment.class, section.tag);
        } else if (section == ConfigSection.COMPANY) {
            detailFragment = findOrCreateFragment(CompanyDetailFragment.class, section.tag);
        } else if (section == ConfigSection.COMPANY_UNIT) {
            detailFragment = findOrCreateFragment(CompanyUnitDetailFragment.class, section.tag);
        } else if (section == ConfigSection.BILLING) {
            detailFragment = findOrCreateFragment(BillingDetailFragment.class, section.tag);
        } else if (section == ConfigSection.PRINTER) {
            detailFragment = findOrCreateFragment(PrinterDetailFragment.class, section.tag);
        } else if (section == ConfigSection.RS_PRINTER) {
            detailFragment = findOrCreateFragment(RsPrinterDetailFragment.class, section.tag);
        } else if (section == ConfigSection.BACKUP) {
            detailFragment = findOrCreateFragment(BackupSettingsFragment.class, section.tag);
        } else if (section == ConfigSection.SCALE) {
            detailFragment = findOrCreateFragment(ScaleConfigFragment.class, section.tag);
        } else if (section == ConfigSection.OTHER) {
            detailFragment = findOrCreateFragment(OtherDetailFragment.class, section.tag);
        } else if (section == ConfigSection.LICENSE
                && QueryHelpers.R() != LicenseType.DEMO) {
            detailFragment = findOrCreateFragment(LicenseDetailFragment.class, section.tag);
        } else if (section == ConfigSection.LICENSE
                && QueryHelpers.R() == LicenseType.DEMO) {
            detailFragment = findOrCreateFragment(DemoLicensesDetailFragment.class, section.tag);
        } else if (section == ConfigSection.VALU_MONETA) {
            detailFragment = findOrCreateFragment(MonetaConfigFragment.class, section.tag);
        } else if (section == ConfigSection.PAY_WISER) {
            detailFragment = findOrCreateFragment(PayWiserConfigFragment.class, section.tag);
        } else if (section == ConfigSection.VALU) {
            detailFragment = findOrCreateFragment(ValuConfigFragment.class, section.tag);
        } else if (section == ConfigSection.POS_TERMINAL) {
            detailFragment = findOrCreateFragment(PosConfigFragment.class, section.tag);
        } else if (section == ConfigSection.PAYMENT_TYPES) {
            detailFragment = findOrCreateFragment(PaymentTypesConfigFragment.class, section.tag);
        } else if (section == ConfigSection.LOGIN) {
            detailFragment = findOrCreateFragment(PinLoginFragment.class, section.tag);
        } else if (section == ConfigSection.REGISTER) {
            detailFragment = findOrCreateFragment(CashRegisterConfigFragment.class, section.tag);
        }

        if (detailFragment != null) {
            // In single-pane mode the list is hidden so that only the detail shows. This holds
            // even when onCreate has just made both panes visible for a restored position.
            if (isPhone()) {

                sectionList.setVisibility(View.GONE);
                detailContainer.setVisibility(View.VISIBLE);
                parentActivity = getClass();

            } else {
                sectionList.setVisibility(View.VISIBLE);
                detailContainer.setVisibility(View.VISIBLE);
            }


            // Only fragments that implement HelpUrlReceiver get the section's help string. A
            // failure while resolving helpResId or in setHelpUrl is logged, and the fragment is
            // still shown without help.
            if (detailFragment instanceof HelpUrlReceiver) {

                try {
                    String helpUrl = getString(section.helpResId);
                    HelpUrlReceiver receiver = (HelpUrlReceiver) detailFragment;
                    receiver.setHelpUrl(helpUrl);

                } catch (Exception e) {
                    Log.warnWithException("ConfigActivity", "Fragment is not implementing help " + section.tag, e);
                }
            }

            FragmentManager fragmentManager = getSupportFragmentManager();

            // Execute a transaction, replacing any existing fragment
            // with this one inside the frame.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // Tagging with section.tag lets findOrCreateFragment find this instance again on a
            // later selection or after recreation.
            ft.replace(R.id.section_detail_container, detailFragment, section.tag);

            // Activity may currently be in the background being created/destroyed or saving it's state, which can cause IllegalStateExceptions
            boolean safeToCommit = !isFinishing() && !isDestroyed();
            // While the activity is live a normal commit is tried first. A finishing or destroyed
            // activity goes straight to commitAllowingStateLoss in the else branch.
            if (safeToCommit) {
                try {
                    ft.commit();
                } catch (IllegalStateException e) {
                    // A normal commit throws IllegalStateException once state has been saved. The
                    // retry builds a fresh transaction rather than reusing ft, and it re-checks
                    // the lifecycle first because the activity may have started finishing since
                    // the first check.
                    if (!isFinishing() && !isDestroyed()) {
                        try {
                            fragmentManager.beginTransaction()
                                    .replace(R.id.section_detail_container, detailFragment, section.tag)
                                    .commitAllowingStateLoss();
                        } catch (Exception e2) {
                            Log.errorWithException("ConfigActivity", "Failed to commit fragment transaction with state loss", e2);
                        }
                    } else {
                        Log.println(5, "ConfigActivity", "Activity is finishing, skipping fragment transaction commit");
                    }
                }
            } else {
                try {
                    ft.commitAllowingStateLoss();
                } catch (Exception e) {
                    Log.errorWithException("ConfigActivity", "Failed to commit fragment transaction even with state loss", e);
                }
            }
        }

        // Runs even when no fragment was committed, so the highlighted row can differ from the
        // detail actually shown.
        sectionAdapter.selectItem(index);
        activatedPosition = index;
    }

    /**
     * Tries to find the fragment with existing-tag. If the fragment is found, method
     * returns that fragment. if not, instance of the particular fragment will be created.
     */
    public final Fragment findOrCreateFragment(Class clazz, String tag) {
        // A fragment already attached under this tag, such as one restored by the FragmentManager
        // after rotation, is returned as is instead of being recreated.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);


        if (fragment == null) {
            try {
                // newInstance needs an accessible no-argument constructor. If it fails, the error
                // is logged and null is returned, which selectSection treats as nothing to show.
                fragment = (Fragment) clazz.newInstance();
            } catch (InstantiationException e) {
                Log.errorWithException("ConfigActivity", "Error instantiating config fragment " + tag, e);
            } catch (IllegalAccessException e) {
                Log.errorWithException("ConfigActivity", "Illegal access exception when instantiating config fragment " + tag, e);
            }
        }
        return fragment;
    }

    @Override
    public final void onTaxRatesFetched(String taxRatesJson) {

    }

    @Override
    public final void loadData() {
        app.syratra.CursorUtils.resetCalculator();
        WizardLoader task = new WizardLoader(this, ConfigActivity.this, 6);
        task.execute();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The callback is bound to this activity's lifecycle, so the dispatcher drops it when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new ScreenBackPressCallback(this, 3));
        setContentView(R.layout.activity_config_twopane);

        // Get the list fragment and list views

        sectionList = (RecyclerView) findViewById(R.id.section_list);
        detailContainer = findViewById(R.id.section_detail_container);

        // Sections are added in ConfigSection declaration order, minus skipped ones. Positions in
        // this list, not enum ordinals, are what selectSection takes and what activated_position
        // stores.
        ArrayList<ConfigSection> items = new ArrayList<ConfigSection>();

        for (ConfigSection section : ConfigSection.values()) {
            // Every branch ends in continue, so a section is dropped as soon as any condition
            // matches, and the order of checks does not change the result. FISKAL is kept for
            // Croatia, Slovenia and Montenegro, and each country-specific fiscal section is kept
            // only for its own country.
            if (section == ConfigSection.FISKAL
                    && FiscalConfig.getCountry() != Country2.CROATIA
                    && FiscalConfig.getCountry() != Country2.SLOVENIA
                    && FiscalConfig.getCountry() != Country2.MONTENEGRO) {
                continue;
            } else if (section == ConfigSection.HR_FISKAL_COUNTER
                    && FiscalConfig.getCountry() != Country2.CROATIA) {
                continue;
            } else if (section == ConfigSection.ME_FISKAL
                    && FiscalConfig.getCountry() != Country2.MONTENEGRO) {
                continue;
            } else if (section == ConfigSection.RS_FISKAL
                    && FiscalConfig.getCountry() != Country2.SERBIA) {
                continue;
            } else if (section.requiresConfigPermission
                    && !PrinterSession.hasPermission2(SecurityArea.CONFIGURATION)) {
                continue;
            } else if (section == ConfigSection.VALU_MONETA
                    && FiscalConfig.getCountry() != Country2.SLOVENIA) {
                continue;
            } else if (section == ConfigSection.VALU) {
                // VALU, PAY_WISER and POS_TERMINAL are never listed
                FiscalConfig.getCountry();
                continue;
            } else if (section == ConfigSection.PAY_WISER) {
                continue;
            } else if (section == ConfigSection.POS_TERMINAL) {
                if (FiscalConfig.getCountry() != Country2.SLOVENIA) {
                    FiscalConfig.getCountry();
                }
                continue;
            } else if (section == ConfigSection.RS_PRINTER
                    && (!FiscalConfig.isKosovo()
                    || (FiscalConfig.isFiskalB2bOverride()))) {
                continue;
            } else if (section == ConfigSection.COMPANY_UNIT
                    && (FiscalConfig.getCountry() == Country2.SERBIA
                    || FiscalConfig.getCountry() == Country2.KOSOVO)) {
                continue;
            }

            items.add(section);
        }

        StringUtils.setupRecyclerView(RecyclerView.VERTICAL, sectionList);
        sectionList.addItemDecoration(new ListDividerDecoration(this, R.drawable.section_menu_list_divider));

        sectionAdapter = new InventoryAdapter(getLayoutInflater(), items, new ItemHelper(4));
        sectionAdapter.listener = new CertificateResultListener(this);
        sectionList.setAdapter(sectionAdapter);

        // Stays -1 unless a saved activated_position exists. onSaveInstanceState writes that key
        // only for a real selection, so a missing key means nothing was selected.
        int initialIndex = ListView.INVALID_POSITION;
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("activated_position")) {
                int index = savedInstanceState.getInt("activated_position");
                initialIndex = index;
            }
        }

        // A phone with nothing selected opens on the list alone. Every other case shows both panes
        // and selects a section, with a tablet defaulting to index 0. A phone restored with index
        // 2 calls selectSection(2), which then hides the list again.
        if (isPhone() && initialIndex == -1) {
            sectionList.setVisibility(View.VISIBLE);
            detailContainer.setVisibility(View.GONE);
        } else {
            sectionList.setVisibility(View.VISIBLE);
            detailContainer.setVisibility(View.VISIBLE);

            if (!isPhone() && initialIndex == -1) {
                initialIndex = 0;
            }
            selectSection(initialIndex);
            sectionAdapter.selectItem(initialIndex);
            activatedPosition = initialIndex;
        }


        // Check for GOTO_FRAGMENT
        Intent intent = getIntent();
        // Only ConfigCompanyFragment and ConfigPrinterFragment are recognised, and the match
        // replaces the initial selection made above. The adapter is searched by section because
        // filtering shifts positions; if that section was filtered out, the loop finds nothing and
        // the earlier selection stays.
        String fragmentName = intent.getStringExtra("fragmentName");
        if (fragmentName != null) {
            if (fragmentName.equals("ConfigCompanyFragment")) {
                for (int i = 0; i < sectionAdapter.getItemCount(); i++) {
                    if (sectionAdapter.getItem(i) == ConfigSection.COMPANY) {
                        selectSection(i);
                        break;
                    }
                }
            } else if (fragmentName.equals("ConfigPrinterFragment")) {
                for (int i = 0; i < sectionAdapter.getItemCount(); i++) {
                    if (sectionAdapter.getItem(i) == ConfigSection.PRINTER) {
                        selectSection(i);
                        break;
                    }
                }
            }
        }

        // The scale service is started on every creation of this screen, including recreation
        // after rotation.
        Intent enableScaleIntent = new Intent(this, ScaleService.class);
        AppUtils.startServiceSafely(this, enableScaleIntent, "ConfigActivity");
    }

    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        // A -1 position is not written, so a phone that was showing only the list comes back to
        // the list.
        if (activatedPosition != ListView.INVALID_POSITION) {
            savedInstanceState.putInt("activated_position", activatedPosition);
        }
        super.onSaveInstanceState(savedInstanceState);
    }
}
