package si.a1.blagajna.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Driven by {@link RunApp} (the name does not match *Test, so Surefire leaves it alone).
 * Starts the Application, then the launcher (or -Dactivity=CLASS), on the device that -Dqualifiers gives
 * (Robolectric's qualifiers; a portrait phone, w800dp-h1280dp-mdpi, unless given), prints every visible view with its
 * id and text, saves a PNG (-Dscreenshot), then reads lines from standard input:
 * <pre>
 *   tap ID|TEXT        click the view with that id name, or else the first one showing that text
 *   type ID TEXT       put TEXT into the field with that id name
 *   menu ID|TITLE      pick an options-menu item
 *   choose ID TEXT     choose the item showing TEXT in the spinner or list with that id name
 *   back               press back
 *   open CLASS [KEY=VALUE ...]  start an activity by its class name, with extras as for service (KEY=long:N a long), as `am start -n`
 *   site REF [COUNTRY] register a site REF on this device (country SI unless chosen) (or -Dsite=REF before the first screen): tries begin
 *                      behind the licence check, as the tests do; the licence itself is still asked and refused
 *   user NAME PIN [MODULES] [TYPE] [TIER]  (MODULES: the licensed modules, comma-separated, e.g. TM for tables; TYPE: the licence's type, PARA unless DEMO or PARC;
 *                      TIER: the site's licence tier setting, F, S (standard: remote support) or D)
 *                      a user as the cloud sync brings it (NAME admin: the site's administrator; in the POS_ADMIN group), its item and sales document types and main warehouse, on the device
 *                      the site registered as its master POS device, with the licence answer a granted check
 *                      leaves (tries begin behind the check, as the tests do); then sign in with pin
 *   pin PIN            type PIN on the home screen's PIN pad and press Enter
 *   pick FILE          answer the file picker that the program opened last with that file (a folder picker: the folder's tree URI)
 *   date YYYY-MM-DD    set that date in the open date picker and press its OK (a date and time dialog: only set it)
 *   time HH:MM[:SS]    turn the open date and time dialog's (or time dialog's) time wheels to that time
 *   clock HH:MM        the device's clock shows HH:MM from now on (its time zone moves on, as when the device is taken to another zone)
 *   scan CODE          hold a barcode with CODE in front of the smart terminal's camera (its decoder service stand-in)
 *   printer off|on     switch the network receipt printer (stand-in) off (its port refuses connections) or on
 *   scale WEIGHT       put goods of WEIGHT (grams) on the pan of the paired Bluetooth scale (stand-in)
 *   fiscal on|off|down|up  the site's fiscalization switch on/off; the tax services unreachable (a closed port) / back at the stand-ins
 *   restart            close every screen, drop the in-memory settings as a new process would, open the launcher
 *   request ID CODE AMOUNT METHOD OPERATOR   another app asks for a payment through the integration library
 *                      (request ID, product CODE, AMOUNT, PaymentMethod, operator code); the answer it gets back is printed
 *   memory MB          the device reports MB of free memory (Robolectric reports none, so the workers that check it retry)
 *   fiscalprinter on|off  switch the paired Bluetooth fiscal printer stand-in (site country XK) on or off
 *   work CLASS         WorkManager starts the worker CLASS once (a one-time request), as for work the program enqueues; its end state and output are printed
 *   service CLASS [ACTION] [KEY=VALUE ...]  a component starts the service CLASS with that intent (KEY=VALUE a text extra, KEY=int:N a number)
 *   broadcast ACTION [KEY=VALUE ...]  the system sends the broadcast; the receivers registered for it get it; the work then scheduled is printed
 *   section NAME       Configuration shows section NAME (sections.ConfigSection), also one the program never lists
 *   wait [N]           let background work run for N seconds (1), then print the screen
 *   log WORD           print the lines of the program's own log (monitor.Log, which its crash reports upload) that contain WORD
 *   show               print the screen again
 *   quit
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-mdpi", shadows = {FiscalUsbLink.Connection.class, FiscalUsbLink.Manager.class})
public class Screen {
  private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
  private android.widget.Toast lastToast;

  @Test
  public void run() throws Exception {
    String name = System.getProperty("activity", "");
    if (name.isEmpty()) {
      Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
          .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
      name = launch.getComponent().getClassName();
    }
    if (!System.getProperty("qualifiers", "").isEmpty()) RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers")); // another device, e.g. a landscape tablet
    if (!System.getProperty("site", "").isEmpty()) site(System.getProperty("site"));
    Servers.start();
    java.lang.reflect.Field gpu = Class.forName("com.canhub.cropper.BitmapUtils").getDeclaredField("mMaxTextureSize"); // the picture cropper asks the GPU's
    gpu.setAccessible(true); // texture limit through EGL, which the host lacks: a common device's limit
    gpu.setInt(null, 4096);
    android.app.Application app = RuntimeEnvironment.getApplication(); // the user accepts the runtime permission prompts
    String[] asked = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions;
    if (asked != null) shadowOf(app).grantPermissions(asked);
    android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
    process.importance = android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND; // the program's process is in the foreground while its screens show
    shadowOf(app.getSystemService(android.app.ActivityManager.class)).setProcesses(java.util.List.of(process));
    android.bluetooth.BluetoothAdapter bluetooth = app.getSystemService(android.bluetooth.BluetoothManager.class).getAdapter();
    shadowOf(bluetooth).setEnabled(true); // Bluetooth is on and the counter scale (stand-in) is paired with the device
    android.bluetooth.BluetoothDevice scaleDevice = bluetooth.getRemoteDevice("00:11:22:33:44:55");
    shadowOf(scaleDevice).setName("Scale");
    shadowOf(bluetooth).setBondedDevices(java.util.Set.of(scaleDevice));
    org.robolectric.shadows.ShadowChoreographer.setFrameDelay(java.time.Duration.ofMillis(16)); // a display's 60 frames a second while time passes
    open(new String[] {name});
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      line = line.trim();
      if (line.isEmpty()) continue;
      String[] w = line.split("\\s+", 3);
      String cmd = w[0];
      String arg = line.length() > cmd.length() ? line.substring(cmd.length()).trim() : "";
      System.out.println("> " + line);
      try {
        if (cmd.equals("quit")) break;
        else if (cmd.equals("open")) open(arg.split("\\s+"));
        else if (cmd.equals("site")) site(arg);
        else if (cmd.equals("back")) current().onBackPressed();
        else if (cmd.equals("tap")) tap(arg);
        else if (cmd.equals("type")) type(w[1], w.length > 2 ? w[2] : "");
        else if (cmd.equals("menu")) menu(arg);
        else if (cmd.equals("choose")) choose(w[1], w.length > 2 ? w[2] : "");
        else if (cmd.equals("user")) user(w[1], w[2]);
        else if (cmd.equals("pin")) pin(arg);
        else if (cmd.equals("pick")) pick(arg);
        else if (cmd.equals("lead")) lead(arg);
        else if (cmd.equals("date")) date(arg);
        else if (cmd.equals("time")) time(arg);
        else if (cmd.equals("clock")) clock(arg);
        else if (cmd.equals("scan")) si.a1.blagajna.stub.device.CameraScanner.present(arg); // the terminal's scanner sees it when it next scans
        else if (cmd.equals("restart")) restart();
        else if (cmd.equals("fiscal")) fiscal(arg);
        else if (cmd.equals("printer")) printer(arg);
        else if (cmd.equals("scale")) { // goods of this weight (the scale's units, grams) on the pan of the paired scale
          pan = Integer.parseInt(arg);
          if (scale != null) scale.place(pan);
        }
        else if (cmd.equals("request")) request(arg.split("\\s+"));
        else if (cmd.equals("memory")) memory(arg);
        else if (cmd.equals("fiscalprinter")) FiscalPrinterLink.printer.power(arg.equals("on")); // the paired fiscal printer stand-in (Kosovo)
        else if (cmd.equals("work")) work(arg);
        else if (cmd.equals("service")) service(arg.split("\\s+"));
        else if (cmd.equals("broadcast")) broadcast(arg.split("\\s+"));
        else if (cmd.equals("section")) section(arg);
        else if (cmd.equals("wait")) { // background work posts its result; the screen's own timers run as the time passes
          Thread.sleep(1000L * (arg.isEmpty() ? 1 : Integer.parseInt(arg)));
          org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(arg.isEmpty() ? 1 : Integer.parseInt(arg)));
        }
        else if (cmd.equals("log")) log(arg);
        else if (!cmd.equals("show")) System.out.println("? unknown command: " + cmd);
      } catch (Throwable t) {
        System.out.println("! " + t);
        t.printStackTrace(System.out);
      }
      settle();
      show();
    }
  }

  /** A registered site: its settings.json with the site_ref, then the program reloads its sites. */
  private static void site(String ref) throws Exception {
    String[] w = ref.split("\\s+"); // REF [COUNTRY]: the country chooser's choice, SI unless one was made
    app.util.AppUtils.writeFile("settings.json", ("{\"site_ref\":\"" + w[0] + "\"}").getBytes());
    app.util.AppUtils.writeFile("settings.sig", "signature".getBytes()); // the signature a registration keeps beside them (the backup carries it)
    si.a1.blagajna.stub.cloud.CloudServer.holdSite(w[0]); // and the cloud holds the registered site's configuration, which the sync brings
    app.core.Site.loadSites();
    android.content.SharedPreferences prefs = eu.ralsaren.pantheonra.PantheonRAApplication.getPrefs();
    if (w.length > 1 || !prefs.contains("country")) prefs.edit().putString("country", w.length > 1 ? w[1] : "SI").commit();
    app.config.ConfigStore.setString("company_oib", w[0], true); // the company's tax number is the site's identifier, as a registration leaves it
    if ("XK".equals(prefs.getString("country", null))) FiscalPrinterLink.pair(w[0]); // Kosovo: the Bluetooth fiscal printer fiscalized to it is paired
    if ("RS".equals(prefs.getString("country", null))) FiscalUsbLink.plugIn(w[0]); // Serbia: the USB fiscal printer is plugged in
  }

  /**
   * What the sync and a granted licence check leave: the cloud holds the user, the main warehouse, the company unit and the document
   * types, and the program's sync brings them; the group, the POS device and the item types, which no sync sends, and the settings are written here.
   */
  private static void user(String name, String pin) throws Exception {
    eu.ralsaren.pantheonra.cloud.CloudTransfer.downloadTable(false, "configuration", eu.ralsaren.pantheonra.entity.Configuration.class, // the site's configuration comes first: user names carry its site_ref
        eu.ralsaren.pantheonra.entity.Configuration.TABLE, "device_uid");
    String[] p = pin.split("\\s+"); // PIN [MODULES] [TYPE] [TIER]
    pin = p[0];
    String modules = "", licence = "PARA"; // the licence's type: a key of licensing.LicenseType (PARA, PARC, DEMO), PARA unless named
    for (int i = 1; i < p.length; i++) {
      if (licensing.LicenseType.byKey.containsKey(p[i])) licence = p[i];
      else if (app.enums.LicenseType.byCode.containsKey(p[i])) app.config.ConfigStore.setString("license_type", p[i], true); // the site's licence tier (site setting: F free, S standard, D demo), as the licence's cloud mode below
      else modules = "\"" + String.join("\",\"", p[i].split(",")) + "\"";
    }
    app.config.ConfigStore.setString("license_json", "{\"license_valid\":true,\"license_type\":\"" + licence + "\",\"modules\":[" + modules + "]}", true);
    app.config.ConfigStore.setBoolean("pinLogin", true, true);
    app.config.ConfigStore.setString("license_cloud", "Y", true); // the licence's cloud mode (site setting): the site syncs with the cloud
    String unitUid = null;
    if (app.config.ConfigStore.getString("pos_device_id") == null) {
      eu.ralsaren.pantheonra.entity.PosDevice device = new eu.ralsaren.pantheonra.entity.PosDevice(); // no sync brings the POS devices
      device.device_number = 1;
      device.saveAndCommit();
      eu.ralsaren.pantheonra.entity.CompanyUnit unit = new eu.ralsaren.pantheonra.entity.CompanyUnit();
      unit.company_unit_uid = unitUid = java.util.UUID.randomUUID().toString();
      unit.company_unit_ref = "PP1"; // the business premises the registration names
      si.a1.blagajna.stub.cloud.CloudServer.hold("company_unit", "company_unit_uid", unit.putToJson());
      app.config.ConfigStore.setBoolean("is_master_device", true, true);
      app.config.ConfigStore.setString("pos_device_id", String.valueOf(device.id), true);
    }
    if (eu.ralsaren.pantheonra.entity.ItemType.query().isEmpty()) for (String[] t : new String[][] {{"B", "Goods"}, {"S", "Service"}}) { // the item types (no sync brings them, no screen makes them)
      eu.ralsaren.pantheonra.entity.ItemType type = new eu.ralsaren.pantheonra.entity.ItemType();
      type.acSetOfItem = t[0];
      type.acType = t[0];
      type.acName = t[1];
      type.saveAndCommit();
    }
    if (eu.ralsaren.pantheonra.entity.Partner.getMainWarehouseId() == null) { // the main warehouse
      eu.ralsaren.pantheonra.entity.Partner warehouse = new eu.ralsaren.pantheonra.entity.Partner();
      warehouse.partner_uid = java.util.UUID.randomUUID().toString();
      warehouse.name = "Warehouse";
      warehouse.acWarehouse = true;
      warehouse.is_active = true;
      si.a1.blagajna.stub.cloud.CloudServer.hold("partner", eu.ralsaren.pantheonra.entity.Partner.UID, warehouse.putToJson());
    }
    for (Object[] t : new Object[][] {{"3000", app.enums.DocumentType.IZLAZNI_POS}, {"1000", app.enums.DocumentType.PRIJEM}}) { // the sales and the cash-receipt document types (the latter numbers the journals)
      if (eu.ralsaren.pantheonra.entity.DocType.getByType((app.enums.DocumentType) t[1]) != null) continue;
      eu.ralsaren.pantheonra.entity.DocType type = new eu.ralsaren.pantheonra.entity.DocType();
      type.acDocTypeUid = java.util.UUID.randomUUID().toString();
      type.acDocType = (String) t[0];
      type.setAcType((app.enums.DocumentType) t[1]);
      si.a1.blagajna.stub.cloud.CloudServer.hold("doc_type", eu.ralsaren.pantheonra.entity.DocType.UID, type.putToJson());
    }
    eu.ralsaren.pantheonra.entity.User user = new eu.ralsaren.pantheonra.entity.User();
    user.user_uid = java.util.UUID.randomUUID().toString();
    user.setUserName(name);
    user.display_name = name;
    user.operator_code = name; // its operator code: another app's payment request names the cashier by it
    user.is_active = true;
    user.is_gdpr = true; // the column's default (DbHelper): a user may handle personal data unless the site says otherwise
    user.setPin(pin);
    eu.ralsaren.pantheonra.entity.Group admins = eu.ralsaren.pantheonra.entity.Group.queryByName("POS_ADMIN");
    if (admins == null) { // the site's administrators' group (no sync brings the groups; a user is saved with exactly one group)
      admins = new eu.ralsaren.pantheonra.entity.Group();
      admins.group_uid = java.util.UUID.randomUUID().toString();
      admins.group_name = "POS_ADMIN";
      admins.display_name = "Administrators";
      admins.save();
    }
    user.getGroups().add(admins);
    si.a1.blagajna.stub.cloud.CloudServer.hold("user", eu.ralsaren.pantheonra.entity.User.UID, user.putToJson());
    eu.ralsaren.pantheonra.cloud.CloudTransfer.download(false, false); // the program's sync brings them
    if (unitUid != null) app.config.ConfigStore.setString("company_unit_id", String.valueOf(new eu.ralsaren.pantheonra.entity.CompanyUnit().get(unitUid).id), true);
  }

  private void pin(String digits) {
    for (char d : digits.toCharArray()) tap("buttonN" + d);
    tap("buttonEnter");
  }

  /** A company posts its lead (JSON) to the vendor cloud, which keeps it for the tax number (its VAT check answers from it). */
  private static void lead(String json) throws Exception {
    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(System.getProperty("companyregistry.url").replace("/company/vat_check", "/lead/postlead")).openConnection();
    c.setDoOutput(true);
    c.getOutputStream().write(json.getBytes("UTF-8"));
    System.out.println("(the cloud answers " + c.getResponseCode() + ")");
  }

  /** The user picks FILE in the document picker that the screen started for a result. */
  private void pick(String path) {
    org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(current()).getNextStartedActivityForResult();
    if (asked == null) throw new IllegalStateException("no picker open");
    android.net.Uri picked = android.net.Uri.fromFile(new File(path));
    if (Intent.ACTION_OPEN_DOCUMENT.equals(asked.intent.getAction())) { // a document picker answers with the document's content URI, which the resolver opens
      picked = android.net.Uri.parse("content://com.android.externalstorage.documents/document/" + android.net.Uri.encode(path));
      shadowOf(current().getContentResolver()).registerInputStreamSupplier(picked, () -> {
        try { return new java.io.FileInputStream(path); } catch (java.io.IOException e) { throw new java.io.UncheckedIOException(e); }
      });
    } else if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.intent.getAction())) { // a folder picker answers with the folder's tree URI (the new-folder button makes a missing one)
      new File(path).mkdirs();
      picked = StorageDocuments.tree(new File(path));
    }
    shadowOf(current()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
  }

  /**
   * fiscal on|off: the site's fiscalization switch (fiskal_active), as the site's configuration brings it (this version's
   * settings hide it); fiscal down|up: the tax services' addresses point at a closed port of this machine, or back at the stand-ins.
   */
  private static void fiscal(String what) throws Exception {
    if (what.equals("on") || what.equals("off")) {
      app.config.ConfigStore.setBoolean("fiskal_active", what.equals("on"), true);
      return;
    }
    String siUrl = si.a1.blagajna.stub.fiscal.SloveniaFiscalServer.start(), meUrl = si.a1.blagajna.stub.fiscal.MontenegroFiscalServer.start();
    if (what.equals("down")) {
      int closed;
      try (java.net.ServerSocket s = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
        closed = s.getLocalPort(); // free now, closed once the socket is
      }
      siUrl = "https://127.0.0.1:" + closed;
      meUrl = "http://127.0.0.1:" + closed + "/fs-v1";
    } else if (!what.equals("up")) {
      throw new IllegalArgumentException("fiscal on|off|down|up");
    }
    app.config.ConfigStore.setString("fiscal_si_url", siUrl, true);
    app.config.ConfigStore.setString("fiskal_url_server", meUrl, true); // the home screen applies it when it shows again
  }

  /** As a restart of the program: every screen closes, the site's settings are read anew, the launcher opens. */
  private void restart() throws Exception {
    if (!stack.isEmpty()) stack.pop().pause().stop().destroy();
    while (!stack.isEmpty()) stack.pop().destroy(); // the ones below are stopped already
    app.core.Site.loadSites(); // the program's start rescans the sites: cached settings and the open database go
    eu.ralsaren.pantheonra.PantheonRAApplication.loginState = null; // and the signed-in user held in memory
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    open(new String[] {launch.getComponent().getClassName()});
  }

  /** printer off|on: the network receipt printer (stand-in) is switched off (its port refuses connections) or on again. */
  private static void printer(String what) throws Exception {
    if (!what.equals("off") && !what.equals("on")) {
      throw new IllegalArgumentException("printer off|on");
    }
    si.a1.blagajna.stub.printer.NetworkPrinter.power(what.equals("on"));
  }

  /** WorkManager runs a one-time request for the worker on its own threads, as it runs the work the program enqueues; the main thread runs meanwhile. */
  private static void work(String className) throws Exception {
    androidx.work.WorkManager manager = androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication());
    androidx.work.OneTimeWorkRequest request = new androidx.work.OneTimeWorkRequest.Builder(Class.forName(className).asSubclass(androidx.work.ListenableWorker.class)).build();
    manager.enqueue(request).getResult().get();
    androidx.work.WorkInfo info = manager.getWorkInfoById(request.getId()).get();
    for (int i = 0; i < 300 && !info.getState().isFinished() && !(info.getState() == androidx.work.WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0); i++) { // until it ends, or asks to be retried later
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
      info = manager.getWorkInfoById(request.getId()).get();
    }
    System.out.println("(work " + Class.forName(className).getSimpleName() + ": " + info.getState() + ", runs " + info.getRunAttemptCount() + ", output " + info.getOutputData().getKeyValueMap() + ")");
  }

  /** Another component starts the service with an intent: ACTION (a word without '='), KEY=VALUE text extras, KEY=int:N number extras. */
  private static void service(String[] w) throws Exception {
    android.app.Application app = RuntimeEnvironment.getApplication();
    app.startService(extras(new Intent(app, Class.forName(w[0])), w)); // the start runs it, as every service the program starts
  }

  /**
   * section NAME: Configuration shows the detail of this section (a sections.ConfigSection name) as a tap on it in the list
   * would; for the sections the program never lists (VALU, PAY_WISER, POS_TERMINAL) the start command opens them by name.
   */
  private void section(String name) throws Exception {
    eu.ralsaren.pantheonra.view.config.ConfigActivity config = (eu.ralsaren.pantheonra.view.config.ConfigActivity) current();
    java.util.List<Object> items = config.sectionAdapter.items;
    if (!items.contains(sections.ConfigSection.valueOf(name))) items.add(sections.ConfigSection.valueOf(name));
    config.sectionAdapter.notifyDataSetChanged();
    config.selectSection(items.indexOf(sections.ConfigSection.valueOf(name)));
    settle();
    show();
  }

  /** A system broadcast ACTION [K=V ...]: the receivers the manifest names for it get it, as Android sends one. */
  private static void broadcast(String[] w) throws Exception {
    RuntimeEnvironment.getApplication().sendBroadcast(extras(new Intent(w[0]), w));
    shadowOf(Looper.getMainLooper()).idle(); // the receivers run on the main thread
    java.util.List<String> work = new java.util.ArrayList<>(); // then WorkManager holds what they scheduled
    for (androidx.work.WorkInfo info : androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication())
        .getWorkInfos(androidx.work.WorkQuery.Builder.fromStates(java.util.List.of(androidx.work.WorkInfo.State.ENQUEUED, androidx.work.WorkInfo.State.RUNNING)).build()).get()) {
      work.add(info.getState() + " " + info.getTags());
    }
    System.out.println("(scheduled work: " + work + ")");
  }

  /** The program's own log lines (oldest first) that contain the word. */
  private static void log(String word) {
    String[] entries = eu.ralsaren.pantheonra.monitor.Log.entries;
    for (int i = eu.ralsaren.pantheonra.monitor.Log.oldestIndex; i != eu.ralsaren.pantheonra.monitor.Log.nextIndex; i = (i + 1) % entries.length) {
      if (entries[i] != null && entries[i].contains(word)) System.out.println("[log] " + entries[i]);
    }
  }

  /** Words after the first: KEY=VALUE extras (VALUE int:N or long:N for numbers), a word without '=' the action. */
  private static Intent extras(Intent intent, String[] w) {
    for (int i = 1; i < w.length; i++) {
      int eq = w[i].indexOf('=');
      if (eq < 0) intent.setAction(w[i]);
      else if (w[i].startsWith("int:", eq + 1)) intent.putExtra(w[i].substring(0, eq), Integer.parseInt(w[i].substring(eq + 5)));
      else if (w[i].startsWith("long:", eq + 1)) intent.putExtra(w[i].substring(0, eq), Long.parseLong(w[i].substring(eq + 6)));
      else intent.putExtra(w[i].substring(0, eq), w[i].substring(eq + 1));
    }
    return intent;
  }

  /** The device has MB of its 2*MB of memory free. */
  private static void memory(String mb) {
    android.app.ActivityManager.MemoryInfo info = new android.app.ActivityManager.MemoryInfo();
    info.availMem = Long.parseLong(mb) << 20;
    info.totalMem = 2 * info.availMem;
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class)).setMemoryInfo(info);
  }

  private static void date(String ymd) {
    String[] p = ymd.split("-");
    Dialog latest = ShadowDialog.getLatestDialog();
    if (!(latest instanceof android.app.DatePickerDialog)) { // a date and time dialog: its own button sets both (tap it)
      find(latest.getWindow().getDecorView(), android.widget.DatePicker.class)
          .updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
      return;
    }
    android.app.DatePickerDialog d = (android.app.DatePickerDialog) latest;
    d.updateDate(Integer.parseInt(p[0]), Integer.parseInt(p[1]) - 1, Integer.parseInt(p[2]));
    d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
  }

  /** Turns the open dialog's time wheels to HH:MM[:SS], as a user scrolls them. */
  private static void time(String hms) {
    String[] p = hms.split(":");
    android.widget.TimePicker wheels = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.TimePicker.class);
    if (wheels != null) { // a plain time dialog: its hour and minute (its OK button sets them)
      wheels.setHour(Integer.parseInt(p[0]));
      wheels.setMinute(Integer.parseInt(p[1]));
      return;
    }
    eu.ralsaren.pantheonra.view.dialog.TimePicker t = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
        eu.ralsaren.pantheonra.view.dialog.TimePicker.class);
    t.minute = Integer.parseInt(p[1]);
    t.second = p.length > 2 ? Integer.parseInt(p[2]) : 0;
    t.setHour(Integer.parseInt(p[0]));
  }

  /**
   * clock HH:MM: the device's local time reads HH:MM now: the time zone moves (a zone of that offset), so the moments the
   * program and WorkManager keep stay, and the work it schedules for a time of day comes due as the time passes (wait N).
   */
  private static void clock(String hhmm) {
    String[] p = hhmm.split(":");
    long minute = System.currentTimeMillis() / 60000;
    int offset = (int) Math.floorMod(Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]) - minute + 720, 1440) - 720; // minutes east of UTC, within 12 h
    java.util.TimeZone.setDefault(new java.util.SimpleTimeZone(offset * 60000, "GMT" + (offset < 0 ? "-" : "+") + String.format("%02d:%02d", Math.abs(offset) / 60, Math.abs(offset) % 60)));
  }

  private static <T extends View> T find(View v, Class<T> type) {
    if (type.isInstance(v)) return type.cast(v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T found = find(((ViewGroup) v).getChildAt(i), type);
        if (found != null) return found;
      }
    }
    return null;
  }

  private void open(String[] w) throws Exception { // as `am start -n CLASS` with its extras
    push(launch(extras(new Intent().setClassName(RuntimeEnvironment.getApplication(), w[0]), w)));
    settle();
    show();
  }

  /** The screen below goes to the background (paused, stopped) when a new one opens over it. */
  private void push(ActivityController<? extends Activity> ac) {
    if (ac == null) return;
    if (!stack.isEmpty()) stack.peek().pause().stop();
    stack.push(ac);
  }

  /** As on Android, an activity that finishes in onCreate is destroyed at once, and the one it started opens. */
  private ActivityController<? extends Activity> launch(Intent intent) throws Exception {
    Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, intent).create();
    if (!ac.get().isFinishing()) return ac.start().postCreate(null).resume().visible();
    Intent next = shadowOf(ac.get()).getNextStartedActivity();
    ac.destroy();
    return next != null && next.getComponent() != null ? launch(next) : null;
  }

  private Activity current() {
    return stack.peek().get();
  }

  /** Another app (a plain screen of its own) asks for a payment with the integration library; its screen stays below. */
  private void request(String[] w) throws Exception {
    ActivityController<Activity> caller = Robolectric.buildActivity(Activity.class).setup();
    push(caller);
    eu.ralsaren.integrationlibrary.PantheonRAIntegration.Companion.requestPayment(caller.get(), new eu.ralsaren.integrationlibrary.PantheonRequests(
        Long.valueOf(w[0]), w[1], new java.math.BigDecimal(w[2]), java.math.BigDecimal.ZERO, eu.ralsaren.integrationlibrary.PaymentMethod.valueOf(w[3]), w[4]), 1); // no discount
  }

  /** As on Android, a service the program starts runs: an IntentService handles its intent, another gets the start command (a bound one in the instance it is bound to). */
  private static void runService(Intent intent) {
    try {
      Class<?> c = Class.forName(intent.getComponent().getClassName());
      if (Servers.LOCAL.containsKey(c)) Servers.LOCAL.get(c).onStartCommand(intent, 0, 1);
      else if (android.app.IntentService.class.isAssignableFrom(c)) Robolectric.buildIntentService(c.asSubclass(android.app.IntentService.class), intent).create().handleIntent();
      else Robolectric.buildService(c.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
      System.out.println("(service ran: " + c.getSimpleName() + " " + intent.getAction() + ")");
    } catch (Throwable t) {
      System.out.println("! service " + intent.getComponent().getClassName() + ": " + t);
    }
  }

  private si.a1.blagajna.stub.scale.ScaleDevice scale;
  private int pan;
  private Object served;

  /**
   * The paired scale (stand-in) answers on the Bluetooth link that the program's scale service opened, with the
   * goods on its pan. Robolectric hands every device one shared socket: once closed, the next link gets a new one, as on a device.
   */
  private void serveScale() throws Exception {
    android.bluetooth.BluetoothSocket shared = org.robolectric.util.ReflectionHelpers.getStaticField(org.robolectric.shadows.ShadowBluetoothDevice.class, "bluetoothSocket");
    if (shared != null && "CLOSED".equals(String.valueOf((Object) org.robolectric.util.ReflectionHelpers.getField(shadowOf(shared), "state")))) org.robolectric.shadows.ShadowBluetoothDevice.reset();
    eu.ralsaren.pantheonra.ScaleService service = (eu.ralsaren.pantheonra.ScaleService) Servers.LOCAL.get(eu.ralsaren.pantheonra.ScaleService.class);
    app.print.ScaleConnection connection = service == null ? null : service.scale;
    app.print.PrinterSession link = connection == null ? null : connection.link.socket;
    Object socket = link == null ? null : link.secondary;
    if (!(socket instanceof android.bluetooth.BluetoothSocket) || socket == served || !((android.bluetooth.BluetoothSocket) socket).isConnected()) return;
    served = socket;
    scale = new si.a1.blagajna.stub.scale.ScaleDevice(shadowOf((android.bluetooth.BluetoothSocket) socket).getOutputStreamSink(), shadowOf((android.bluetooth.BluetoothSocket) socket).getInputStreamFeeder()).start();
    scale.place(pan);
    System.out.println("(the scale answers on the Bluetooth link the program opened)");
  }

  /** Runs what is posted and the services started, follows started activities and drops finished ones. */
  private void settle() throws Exception {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      serveScale();
      Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      if (service != null && service.getComponent() != null && service.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
        runService(service);
        continue;
      }
      Intent next = stack.isEmpty() ? null : shadowOf(current()).getNextStartedActivity();
      boolean here = next != null && next.getComponent() != null // the program's screen or a stand-in app's; another app's screen is the host's
          && Screen.class.getClassLoader().getResource(next.getComponent().getClassName().replace('.', '/') + ".class") != null;
      if (here) {
        if (next.getComponent().getClassName().equals(current().getClass().getName()) && RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(next.getComponent(), 0).launchMode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP) stack.peek().newIntent(next); // as on Android: a singleTop screen on top gets the intent, no second one opens
        else push(launch(next));
        continue;
      }
      if (next != null) { // e.g. a viewer for a file it wrote (offered through a chooser), or another app's screen (the package installer)
        Intent asked = Intent.ACTION_CHOOSER.equals(next.getAction()) && next.getParcelableExtra(Intent.EXTRA_INTENT) != null ? next.getParcelableExtra(Intent.EXTRA_INTENT) : next;
        System.out.println("(the program asks another app: " + asked.getAction() + " " + (asked.getData() != null ? asked.getData() : asked.getParcelableExtra(Intent.EXTRA_STREAM))
            + (asked.getComponent() != null ? " -> " + asked.getComponent().flattenToShortString() : "") + ")");
      }
      if (!stack.isEmpty() && current().isFinishing()) {
        Activity done = stack.pop().pause().stop().destroy().get();
        if (stack.isEmpty()) {
          System.out.println("(the program has no screen left)");
          return;
        }
        stack.peek().restart(); // as on Android: started again, then the result, then resumed
        Intent result = shadowOf(done).getResultIntent();
        if (result != null && result.getExtras() != null && !result.getExtras().isEmpty()) System.out.println("(result " + shadowOf(done).getResultCode() + " to the screen below: " + result.getExtras() + ")");
        try { // a screen started for a result hands it to the one below
          shadowOf(current()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        } catch (RuntimeException notForResult) {
          // started without asking for a result
        }
        if (!current().isFinishing()) stack.peek().resume(); // as on Android, one that finished on the result is not resumed
        continue;
      }
      return;
    }
  }

  private View root() {
    java.util.List<Dialog> shown = ShadowDialog.getShownDialogs(); // the newest that still shows (a picker may have closed over another)
    for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i).getWindow().getDecorView();
    return current().getWindow().getDecorView();
  }

  private void tap(String what) {
    View v = find(root(), what);
    if (v == null && root() != current().getWindow().getDecorView()) v = find(current().getWindow().getDecorView(), what);
    if (v == null) throw new IllegalArgumentException("no view " + what);
    View hit = v; // a tap on a view that does not listen reaches the row (or other parent) that does, as a touch does
    while (!hit.hasOnClickListeners() && hit.getParent() instanceof View && !(hit.getParent() instanceof android.widget.AdapterView)) hit = (View) hit.getParent();
    (hit.hasOnClickListeners() ? hit : v).performClick();
  }

  private void type(String id, String text) {
    View v = find(root(), id);
    if (!(v instanceof EditText)) throw new IllegalArgumentException("no field " + id);
    ((EditText) v).setText(text);
  }

  private void choose(String id, String text) {
    View v = find(root(), id);
    if (!(v instanceof android.widget.AdapterView)) throw new IllegalArgumentException("no list " + id);
    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) v;
    for (int i = 0; i < list.getCount(); i++) {
      View item = list.getAdapter().getView(i, null, list);
      if (text.equals(String.valueOf(list.getItemAtPosition(i))) || find(item, text) != null) {
        if (list instanceof android.widget.Spinner) list.setSelection(i);
        else list.performItemClick(item, i, list.getItemIdAtPosition(i));
        return;
      }
    }
    throw new IllegalArgumentException("no item " + text + " in " + id);
  }

  private void menu(String what) {
    Activity a = current();
    android.view.Menu m = shadowOf(a).getOptionsMenu();
    if (m != null) {
      for (int i = 0; i < m.size(); i++) {
        android.view.MenuItem it = m.getItem(i);
        if (what.equals(String.valueOf(it.getTitle())) || what.equals(idName(a, it.getItemId()))) {
          a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, it); // fragments get their own items too
          return;
        }
      }
    }
    int id = a.getResources().getIdentifier(what, "id", a.getPackageName());
    if (id == 0) throw new IllegalArgumentException("no menu item " + what);
    a.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
  }

  private static View find(View v, String what) { // the whole screen by id name first, then by text
    View byId = find(v, what, true);
    return byId != null ? byId : find(v, what, false);
  }

  private static View find(View v, String what, boolean byId) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (byId && what.equals(idName(v.getContext(), v.getId()))) return v;
    if (!byId && v instanceof TextView && (what.equals(String.valueOf(((TextView) v).getText())) || String.valueOf(((TextView) v).getText()).startsWith(what + "\n"))) { // (or its first line)
      View c = v;
      while (c != null && !c.isClickable() && c.getParent() instanceof View) c = (View) c.getParent();
      return c != null && c.isClickable() ? c : v;
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) {
        View f = find(g.getChildAt(i), what, byId);
        if (f != null) return f;
      }
    }
    return null;
  }

  private static String idName(android.content.Context c, int id) {
    if (id == View.NO_ID || (id >>> 24) == 0) return "";
    try {
      return c.getResources().getResourceEntryName(id);
    } catch (RuntimeException e) {
      return "";
    }
  }

  private void show() throws Exception {
    if (stack.isEmpty()) return;
    View root = root();
    System.out.println("=== " + current().getClass().getName() + " \"" + current().getTitle() + "\""
        + (root != current().getWindow().getDecorView() ? " (dialog)" : "") + " ===");
    dump(root, 0);
    android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
    if (toast != null && toast != lastToast) System.out.println("(toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
    lastToast = toast;
    save(root, System.getProperty("screenshot", "target/screen.png"));
  }

  private static void dump(View v, int depth) {
    if (v.getVisibility() != View.VISIBLE) return;
    String id = idName(v.getContext(), v.getId());
    String text = v instanceof TextView ? String.valueOf(((TextView) v).getText())
        : v instanceof android.widget.Spinner ? String.valueOf(((android.widget.Spinner) v).getSelectedItem()) : "";
    if (!id.isEmpty() || !text.isEmpty()) {
      System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
          + (text.isEmpty() ? "" : ": " + text) + (v instanceof android.widget.Checkable && ((android.widget.Checkable) v).isChecked() ? " [checked]" : "")
          + (v instanceof TextView && ((TextView) v).getError() != null ? " [error: " + ((TextView) v).getError() + "]" : ""));
    }
    if (v instanceof android.webkit.WebView && shadowOf((android.webkit.WebView) v).getLastLoadData() != null) { // the HTML it was given
      System.out.println("  ".repeat(depth + 1) + shadowOf((android.webkit.WebView) v).getLastLoadData().data);
    }
    if (v instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) v;
      for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
    }
  }

  private static void save(View v, String path) throws Exception {
    if (v.getWidth() == 0 || v.getHeight() == 0) return;
    Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    v.draw(new Canvas(bmp));
    File f = new File(path);
    f.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(f)) {
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("(screenshot: " + f.getPath() + ")");
  }
}
