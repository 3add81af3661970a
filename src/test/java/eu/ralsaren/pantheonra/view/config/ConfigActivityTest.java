/*
 * Drives the configuration screen through Robolectric and checks that each section's input is
 * written to ConfigStore or FiscalConfig and shown again after the screen is rebuilt. A single
 * ActivityController field is shared by open(), section() and reopen(). Every step that changes
 * state is followed by idle loops, which let background saves, loads and toasts reach the main
 * thread. Values count as saved only after the edited section has been left by opening another
 * section, which is why tests open "Company" before calling reopen(). The helpers answer() and
 * pick() feed note dialogs and picker results back into the activity.
 */
package eu.ralsaren.pantheonra.view.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import eu.ralsaren.pantheonra.view.CatalogState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import si.a1.blagajna.R;

/** The configuration sections save what is typed and show it again; an empty mandatory field is refused. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    /**
     * Shared controller: it is built lazily by open() or section() and set back to null by
     * reopen(), so the next lookup builds a fresh activity that reads the stored settings.
     */
    private ActivityController<ConfigActivity> screen;

    @Before
    public void signedInAdmin() throws Exception {
        CatalogState.signedInAdmin(); // the sections need the configuration right of a signed-in admin
        // The helpers and most expectations assume Slovenia; individual tests switch the country
        // to HR or ME before they open the screen.
        eu.ralsaren.pantheonra.PantheonRAApplication.getPrefs().edit().putString("country", "SI").commit();
    }

    /**
     * Each of the 10 rounds runs the pending main-looper tasks and then sleeps 20 ms, giving
     * worker threads about 200 ms in all to post their results back.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) { // background loads post back to the main thread
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Opens the configuration screen (again) and taps the section with this title in its list. */
    private View open(String title) throws Exception {
        // Reuses the running activity, so leaving one section and opening the next happens on the
        // same screen.
        if (screen == null) screen = Robolectric.buildActivity(ConfigActivity.class).setup();
        ConfigActivity config = screen.get();
        RecyclerView list = config.findViewById(R.id.section_list);
        list.measure(0, 0);
        // The 4000-pixel height lets every row be laid out; without it,
        // findViewHolderForAdapterPosition returns null for off-screen rows and the loop would
        // fail.
        list.layout(0, 0, 800, 4000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (title.equals(((TextView) row.findViewById(R.id.text1)).getText().toString())) {
                row.performClick();
                idle();
                // The section's content view is the first child of the detail container once the
                // tap has been processed.
                return ((android.view.ViewGroup) config.findViewById(R.id.section_detail_container)).getChildAt(0);
            }
        }
        // Reached only when no row's text equals the title exactly.
        throw new AssertionError("no section " + title);
    }

    /** Shows a section that the list never offers (PayWiser, POS terminal) by its name, as the start command's `section` step does. */
    private View section(sections.ConfigSection section) throws Exception {
        if (screen == null) screen = Robolectric.buildActivity(ConfigActivity.class).setup();
        // Adds to the adapter's own item list only if the section is missing, so repeated calls
        // reuse the same index rather than adding duplicates.
        java.util.List<Object> items = screen.get().sectionAdapter.items;
        if (!items.contains(section)) items.add(section);
        screen.get().selectSection(items.indexOf(section));
        idle();
        return ((android.view.ViewGroup) screen.get().findViewById(R.id.section_detail_container)).getChildAt(0);
    }

    private void reopen() {
        // Runs the full lifecycle down to destroy, then drops the controller so that nothing of
        // the old activity's state carries into the next open.
        screen.pause().stop().destroy();
        screen = null;
    }

    private static void type(View section, int id, String text) {
        ((EditText) section.findViewById(id)).setText(text);
    }

    private static String text(View section, int id) {
        return ((TextView) section.findViewById(id)).getText().toString();
    }

    @Test
    public void eachSectionSavesWhatIsTypedAndShowsItAgain() throws Exception {
        View company = open("Company");
        type(company, R.id.company_name, "Kavarna Ana");
        type(company, R.id.company_town, "Ljubljana");
        View unit = open("Company units"); // leaving a section saves it
        ((Spinner) unit.findViewById(R.id.spinnerPremiseType)).setSelection(0); // a movable premise needs only its ID
        type(unit, R.id.company_unit_ref, "PP1");
        View printer = open("Printer");
        // The unit is saved in the background, so this polls up to 100 idle rounds until a toast
        // appears before checking its text.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) idle(); // saved in the background
        assertEquals(unit.getContext().getString(R.string.toast_location_stored), ShadowToast.getTextOfLatestToast());
        type(printer, R.id.bill_header, "Welcome");
        ((android.widget.Switch) printer.findViewById(R.id.cutter)).setChecked(true);
        View backup = open("Backup");
        ((Spinner) backup.findViewById(R.id.spinner_custom_time_of_auto_backup_wi_fi)).setSelection(4);
        idle();
        eu.ralsaren.pantheonra.entity.PaymentType moneta = eu.ralsaren.pantheonra.view.CatalogState.cardPaymentType("MON", "Moneta"); // a card payment type, as the sync brings it
        Spinner wallet = open("Wallets").findViewById(R.id.spinPaymentType);
        // Position 1 is the first real payment type, because position 0 holds the "..."
        // placeholder.
        wallet.setSelection(1); // after the "..." entry
        idle();
        // Opening Company leaves Wallets so the wallet choice is saved before the teardown.
        open("Company");
        reopen();

        assertEquals("Kavarna Ana", ConfigStore.getString("company_name"));
        assertEquals("PP1", FiscalConfig.getCompanyUnit().company_unit_ref);
        assertEquals("Welcome", ConfigStore.getString("printer_bill_header"));
        // This value is what the backup spinner's position 4 is stored as, and it is checked again
        // as position 4 after reopening.
        assertEquals(604800000L, (long) ConfigStore.getLong("period_for_auto_backup_wi_fi"));
        assertEquals("MON", ConfigStore.getString("moneta_payment_type"));

        // The town was never asserted through ConfigStore, so redisplaying it in the rebuilt
        // screen is what shows it was saved.
        assertEquals("Ljubljana", text(open("Company"), R.id.company_town));
        unit = open("Company units");
        assertEquals("PP1", text(unit, R.id.company_unit_ref));
        assertEquals(0, ((Spinner) unit.findViewById(R.id.spinnerPremiseType)).getSelectedItemPosition());
        View again = open("Printer");
        assertEquals("Welcome", text(again, R.id.bill_header));
        assertEquals(true, ((android.widget.Switch) again.findViewById(R.id.cutter)).isChecked());
        assertEquals(4, ((Spinner) open("Backup").findViewById(R.id.spinner_custom_time_of_auto_backup_wi_fi)).getSelectedItemPosition());
        assertEquals("Moneta", String.valueOf(((Spinner) open("Wallets").findViewById(R.id.spinPaymentType)).getSelectedItem()));
    }

    @Test
    public void theCompanyTaxNumberTypedIsSaved() throws Exception {
        // The open() result is typed into directly; reopen() alone must keep the value, since no
        // other section is opened afterwards.
        type(open("Company"), R.id.company_oib, "12345678");
        reopen();
        assertEquals("12345678", ConfigStore.getString("company_oib"));
    }

    /** Types TEXT into the open note dialog with this tag and presses its OK. */
    private void answer(String tag, String text) throws Exception {
        // Idling first lets the dialog fragment attach, so that findFragmentByTag does not return
        // null.
        idle();
        View note = screen.get().getSupportFragmentManager().findFragmentByTag(tag).getView();
        type(note, R.id.note, text);
        note.findViewById(R.id.buttonOk).performClick();
        idle();
    }

    /** The picker that the screen opens answers with URI. */
    private void pick(android.net.Uri uri) throws Exception {
        org.robolectric.shadows.ShadowActivity.IntentForResult picker = null;
        // Polls up to 200 idle rounds for the picker request, because the screen starts it only
        // after the backup has been written.
        for (int i = 0; i < 200 && (picker = shadowOf(screen.get()).getNextStartedActivityForResult()) == null; i++) idle(); // asked once the backup is made
        // Returns RESULT_OK with the URI as the intent data, as a picker would, against the intent
        // that was actually started.
        shadowOf(screen.get()).receiveResult(picker.intent, android.app.Activity.RESULT_OK, new android.content.Intent().setData(uri));
        idle();
    }

    private void waitForToast(int text) throws Exception {
        String expected = screen.get().getString(text);
        for (int i = 0; i < 200 && !expected.equals(ShadowToast.getTextOfLatestToast()); i++) idle(); // done in the background
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aBackupCopiedToAPickedFolderIsRestoredFromIt() throws Exception {
        // The signature file is written so that the backup has something to carry beside the
        // settings.
        app.util.AppUtils.writeFile("settings.sig", "signature".getBytes()); // the signature a registration keeps beside the settings (the backup carries it)
        si.a1.blagajna.tools.Servers.start(); // the section asks the cloud for its backup's state
        java.io.File stick = java.nio.file.Files.createTempDirectory("stick").toFile();
        View backup = open("Backup");
        backup.findViewById(R.id.button_stick_backup).performClick();
        answer("tag_backup_stick", "secret"); // the backup's password
        pick(si.a1.blagajna.tools.StorageDocuments.tree(stick)); // the folder picker's answer
        waitForToast(R.string.toast_backup_usb_success);
        // Exactly one file in the picked folder shows that a single backup copy was written there.
        java.io.File[] copies = stick.listFiles();
        assertEquals(1, copies.length);
        // A partner saved after the backup exists must vanish once the restore replaces the
        // database, which is what the final assertNull checks.
        eu.ralsaren.pantheonra.entity.Partner later = new eu.ralsaren.pantheonra.entity.Partner(); // made after the backup
        later.name = "Bojan";
        later.save();
        assertNotNull(eu.ralsaren.pantheonra.entity.Partner.getByUid(later.partner_uid));

        backup.findViewById(R.id.button_usb_restore).performClick();
        // The document URI is built from the copy's absolute path, so the restore reads the very
        // file the backup produced.
        pick(android.provider.DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", copies[0].getAbsolutePath())); // the document picker's answer
        ((android.app.AlertDialog) ((androidx.fragment.app.DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("tag_restore_usb_question")).getDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The same password as the backup, so the copy can be opened.
        answer("tag_restore_usb", "secret");
        waitForToast(R.string.toast_backup_success);
        assertNull(eu.ralsaren.pantheonra.entity.Partner.getByUid(later.partner_uid));
    }

    @Test
    public void thePayWiserAndPosTerminalSectionsSaveWhatIsTypedAndShowItAgain() throws Exception {
        eu.ralsaren.pantheonra.entity.PaymentType payWiser = eu.ralsaren.pantheonra.view.CatalogState.cardPaymentType("PW", "PayWiser"); // the card payment type the section offers
        // These sections are not in the list, so section() injects them by enum value instead of
        // by title.
        View pay = section(sections.ConfigSection.PAY_WISER);
        type(pay, R.id.api_key, "KEY-1");
        ((Spinner) pay.findViewById(R.id.spinPaymentType)).setSelection(1); // after the "..." entry
        idle();
        View pos = section(sections.ConfigSection.POS_TERMINAL); // leaving a section saves it
        type(pos, R.id.posTerminalIp, "127.0.0.1");
        type(pos, R.id.posTerminalPort, "4000");
        ((android.widget.CheckBox) pos.findViewById(R.id.posTerminalUse)).setChecked(true);
        // Opening a listed section leaves the POS terminal section, which saves it before the
        // teardown.
        open("Company");
        reopen();

        // The payment type is stored by its code, PW, while the spinner later shows its name,
        // PayWiser.
        assertEquals("PW", ConfigStore.getString("pay_wiser_payment_type"));
        assertEquals("4000", ConfigStore.getString("pos_terminal_port"));
        pay = section(sections.ConfigSection.PAY_WISER);
        assertEquals("KEY-1", text(pay, R.id.api_key));
        assertEquals("PayWiser", String.valueOf(((Spinner) pay.findViewById(R.id.spinPaymentType)).getSelectedItem()));
        pos = section(sections.ConfigSection.POS_TERMINAL);
        assertEquals("127.0.0.1", text(pos, R.id.posTerminalIp));
        assertEquals(true, ((android.widget.CheckBox) pos.findViewById(R.id.posTerminalUse)).isChecked());
    }

    @Test
    public void theFiscalCounterChoiceIsShownAgain() throws Exception {
        eu.ralsaren.pantheonra.PantheonRAApplication.getPrefs().edit().putString("country", "HR").commit(); // the counters section is Croatian
        View counters = open("Fiscal counters");
        ((android.widget.RadioButton) counters.findViewById(R.id.radio_fiscal_counter_start_number)).setChecked(true);
        // The first row of the years container is the one checked here; after the reopen,
        // FiscalConfig is queried for 2026.
        Spinner row2026 = ((android.view.ViewGroup) counters.findViewById(R.id.fiscal_counter_years_container)).getChildAt(0).findViewById(R.id.fiscal_counter_year_type_spinner);
        // Polls up to 50 idle rounds until the row's spinner has taken the value chosen by the
        // radio button.
        for (int i = 0; i < 50 && row2026.getSelectedItem() != app.enums.LanbeVelType.START_NUMBER; i++) idle(); // the row of the same year follows the choice
        open("Company"); // leaving the section saves it
        reopen();

        assertEquals(app.enums.LanbeVelType.START_NUMBER, FiscalConfig.getLanbeVelType(2026));
        assertEquals(true, ((android.widget.RadioButton) open("Fiscal counters").findViewById(R.id.radio_fiscal_counter_start_number)).isChecked());
    }

    @Test
    public void aRegisteredEnuDeviceShowsTheCodeTheTaxServiceGave() throws Exception {
        eu.ralsaren.pantheonra.PantheonRAApplication.getPrefs().edit().putString("country", "ME").commit();
        eu.ralsaren.pantheonra.entity.EnuDevice enu = new eu.ralsaren.pantheonra.entity.EnuDevice(); // as its registration leaves it
        enu.enu_code = "cd456cd456";
        enu.is_active = true;
        enu.save();
        // ConfigStore.setLong takes the value first and the key second, here pointing the setting
        // at the saved device's id.
        ConfigStore.setLong(enu.id, "enu_device_id", true);
        View me = open("Fiscalization (ME)");
        // With a registered device, the manual input area is hidden and the code field is shown in
        // its place.
        assertEquals(View.GONE, me.findViewById(R.id.manual_input_layout).getVisibility());
        assertEquals(true, me.findViewById(R.id.textEnuCode).isShown());
        assertEquals("cd456cd456", text(me, R.id.textEnuCode));
    }

    @Test
    public void theNetworkPrinterIsFoundAsTheSectionOpens() throws Exception {
        // Port 0 lets the system pick a free port, with a backlog of 1 on loopback;
        // try-with-resources closes the socket when the test ends.
        try (java.net.ServerSocket printer = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) { // a printer listening on the network
            ConfigStore.setString("printer_interface_type", app.enums.PrinterType.ETHERNET.key, true);
            ConfigStore.setString("printer_type", app.enums.FiscalDevice.OCPP_M05.code, true);
            ConfigStore.setString("printer_address", "127.0.0.1", true);
            // The listening socket's actual port is stored, so the section's probe connects to it.
            ConfigStore.setLong((long) printer.getLocalPort(), "printer_port", true);
            View section = open("Printer");
            // Polls up to 50 idle rounds, because the probe runs when the section opens and the
            // status text updates later.
            for (int i = 0; i < 50 && !text(section, R.id.printer_status).startsWith("Printer found"); i++) idle();
            assertEquals(section.getContext().getString(R.string.label_printer_found_prefix, "Ethernet OCPP M05"), text(section, R.id.printer_status));
        }
    }

    @Test
    public void turningOnTheVatPayerRecalculatesTheNetPrices() throws Exception {
        eu.ralsaren.pantheonra.entity.Product coffee = new eu.ralsaren.pantheonra.entity.Product();
        coffee.product_uid = app.util.FormatUtils.generateUid();
        coffee.name = "Coffee";
        coffee.tax_group_id = CatalogState.masterData().id; // VAT 22 %
        // The net price equals the gross price while the company is not a VAT payer.
        coffee.price = new app.fiscal2.MoneyAmount(1.22); // no VAT payer yet: no VAT in the price
        // Once VAT payer is switched on, the net price is recalculated from the gross price: 1.22
        // / 1.22 (22 % VAT) = 1.00, as asserted below.
        coffee.price_with_tax = new app.fiscal2.MoneyAmount(1.22);
        coffee.price_fee = app.fiscal2.MoneyAmount.ZERO;
        coffee.saveAndCommit();
        View company = open("Company");
        company.findViewById(R.id.company_vat).performClick();
        idle();
        androidx.fragment.app.FragmentManager fragments = screen.get().getSupportFragmentManager();
        android.app.AlertDialog warning = (android.app.AlertDialog) ((androidx.fragment.app.DialogFragment) fragments.findFragmentByTag("tag_price_warning")).getDialog();
        // Accepting the warning starts the background recalculation, shown by the tag_progress
        // fragment.
        warning.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); // the price warning accepted
        idle();
        // Waits up to 100 rounds for the progress fragment to go, which marks the end of the
        // recalculation.
        for (int i = 0; i < 100 && fragments.findFragmentByTag("tag_progress") != null; i++) idle(); // recalculated in the background

        assertNull(fragments.findFragmentByTag("tag_progress"));
        assertEquals("1.00", app.util.FormatUtils.formatMoney(eu.ralsaren.pantheonra.entity.Product.get(coffee.id).price));
        assertEquals(true, ConfigStore.getBoolean("company_vat"));
        assertEquals(true, ((android.widget.Switch) company.findViewById(R.id.company_vat)).isChecked());
    }

    @Test
    public void theScaleChosenInTheBluetoothListIsSaved() throws Exception {
        si.a1.blagajna.tools.Servers.start(); // the program's own services bind (the scale service)
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Granting the Bluetooth permissions lets the device list read the paired devices.
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN");
        android.bluetooth.BluetoothAdapter bluetooth = app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
        shadowOf(bluetooth).setEnabled(true); // Bluetooth on, the scale paired
        android.bluetooth.BluetoothDevice scale = bluetooth.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(scale).setName("Scale");
        // The paired set contains just this scale, so it becomes position 0 in the list opened
        // below.
        shadowOf(bluetooth).setBondedDevices(java.util.Set.of(scale));
        open("Scale").findViewById(R.id.button_detect_printer).performClick();
        // The detect button starts the device list for a result; its intent is reused to build
        // that activity directly.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(screen.get()).getNextStartedActivityForResult();

        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, asked.intent).setup().get();
        RecyclerView paired = list.findViewById(R.id.paired_devices);
        paired.measure(0, 0);
        paired.layout(0, 0, 800, 4000);
        // Tapping the first paired row sets the device list's result to the scale's address.
        paired.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Hands the list's result code and intent back to the configuration screen, as the
        // framework would on return.
        shadowOf(screen.get()).receiveResult(asked.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
        assertEquals("00:11:22:33:44:55", ConfigStore.getString("scale_address"));
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void everyListedSectionOpensOnALandscapeTablet() throws Exception {
        si.a1.blagajna.tools.Servers.start(); // the scale section binds the program's scale service
        // Built directly so that idle() runs before any section is chosen, letting the landscape
        // layout open its first section by itself.
        screen = Robolectric.buildActivity(ConfigActivity.class).setup();
        idle();
        assertNotNull(((android.view.ViewGroup) screen.get().detailContainer).getChildAt(0)); // the first section opens beside the list
        // Iterates over a copy, because section() can add to the same list it reads.
        for (Object listed : new java.util.ArrayList<>(screen.get().sectionAdapter.items)) // PIN login and Cash register among them
            assertNotNull(String.valueOf(listed), section((sections.ConfigSection) listed));
        assertEquals(View.VISIBLE, screen.get().sectionList.getVisibility()); // the list stays beside the detail
        assertEquals(View.VISIBLE, screen.get().detailContainer.getVisibility());
        // The register section hides the paragon entry while the country is SI.
        assertEquals(View.GONE, section(sections.ConfigSection.REGISTER).findViewById(R.id.layoutParagonEntry).getVisibility()); // no paragon entry in Slovenia
    }

    @Test
    public void leavingBillingChangesNoSettingAndKeepsTheStornoNoteTick() throws Exception {
        open("Billing");
        open("Company"); // leaving the section saves its check boxes
        // Merely opening and leaving Billing must not write false: the default of true still comes
        // back.
        assertEquals(true, ConfigStore.getBooleanOrDefault("storno_note", true));
        assertEquals(false, FiscalConfig.isFiskalB2bOverride());
        ((android.widget.CheckBox) open("Billing").findViewById(R.id.stornoNote)).setChecked(false);
        open("Company");
        reopen();
        // Clearing the cache forces the next read to come from the database, proving the unticked
        // box was stored there.
        ConfigStore.clear(); // read again from the database, as a new process does

        assertEquals(false, ConfigStore.getBooleanOrDefault("storno_note", true));
        assertEquals(false, ((android.widget.CheckBox) open("Billing").findViewById(R.id.stornoNote)).isChecked());
    }

    @Test
    public void anEmptyMandatoryFieldIsRefused() throws Exception {
        View unit = open("Company units");
        type(unit, R.id.street, "Trg"); // a building premise (no premise type) needs its whole address
        open("Company"); // leaving the changed unit tries to save it
        // The required-field error lands on the unit reference, which is left empty while other
        // address parts are filled.
        assertEquals(unit.getContext().getString(R.string.field_required), String.valueOf(((EditText) unit.findViewById(R.id.company_unit_ref)).getError()));
        // The refused save leaves the stored street unset.
        assertNull(FiscalConfig.getCompanyUnit().street);
        // No toast confirms that the save did not go ahead.
        assertNull(ShadowToast.getLatestToast());
    }
    /** Declining the question whether to deactivate the company unit leaves the unit active and sends nothing. */
    @Test
    public void aDeclinedDeactivationLeavesTheUnitActive() throws Exception {
        // A valid licence and active fiscalization are what make the deactivation action
        // available.
        ConfigStore.setString("license_json", "{\"license_valid\":true,\"license_type\":\"PARA\"}", true); // the licence answer of a granted check
        ConfigStore.setBoolean("fiskal_active", true, true);
        eu.ralsaren.pantheonra.entity.CompanyUnit unit = FiscalConfig.getCompanyUnit();
        unit.is_active = true; // registered with the tax office
        unit.saveAndCommit();
        open("Company units");
        shadowOf(screen.get()).clickMenuItem(16); // Deactivate
        idle();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick(); // No
        // Gives any background request 20 idle rounds to show up before checking that nothing is
        // pending.
        for (int i = 0; i < 20; i++) idle(); // a request would be sent in the background
        assertEquals(true, FiscalConfig.getCompanyUnit().is_active);
        assertEquals(false, FiscalConfig.getCompanyUnit().has_pending_requests);
    }
}
