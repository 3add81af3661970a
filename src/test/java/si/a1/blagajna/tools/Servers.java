package si.a1.blagajna.tools;

/**
 * Starts the stand-in servers of stubs/ on 127.0.0.1 for the start command and the tests, and points the
 * program's address settings at them. Call it after the Application has started (inside Robolectric).
 */
public final class Servers {
  private static boolean started;
  /** The program's own local services, one instance each: binding gives its binder, a start its start command. */
  static final java.util.Map<Class<?>, android.app.Service> LOCAL = new java.util.HashMap<>();

  private Servers() {}

  public static synchronized void start() {
    // the device is online: the active network has validated internet (the program checks it before each call)
    android.net.ConnectivityManager cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
    android.net.NetworkCapabilities caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
    org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
    org.robolectric.Shadows.shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    org.robolectric.Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    try { // vendor cloud, started once; the settings that point at it are set for each new application (each test)
      String cloud = si.a1.blagajna.stub.cloud.CloudServer.start();
      org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("PantheonRA", 0).edit().putString("cloud_server_url", cloud).commit();
      System.setProperty("companyregistry.url", cloud + "/api/1.1/company/vat_check");
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
    try { // fiscal services; their settings live in the site's database, so they are set once a site is current
      // Montenegro: the non-test endpoint (a certificate whose issuer has no 'test')
      String montenegro = si.a1.blagajna.stub.fiscal.MontenegroFiscalServer.start();
      String slovenia = si.a1.blagajna.stub.fiscal.SloveniaFiscalServer.start();
      String serbia = si.a1.blagajna.stub.fiscal.SerbiaFiscalServer.start();
      if (app.core.Site.current != null) {
        app.config.ConfigStore.setString("fiskal_url_server", montenegro, true); // the custom URL setting that HomeActivity applies
        app.config.ConfigStore.setBoolean("use_custom_fiskal_url", true, true);
        app.config.ConfigStore.setString("fiscal_si_url", slovenia, true); // its certificate is in the trust store asset of a test certificate
        // Serbia: tax rates and invoices, through the local fiscal processor (no client certificate)
        app.config.ConfigStore.setString("fiscal_tax_url_rs", serbia + "/api/v3/tax-rates", true);
        app.config.ConfigStore.setString("fiscal_invoice_url_rs", serbia + "/api/v3/invoices", true);
        app.config.ConfigStore.setString("fiscal_pac_rs", "STUB01", true);
        app.config.ConfigStore.setBoolean("fiscal_lpfr", true, true);
      }
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    if (app.core.Site.current != null) try { // (a site's setting) the external card terminal (payment at the register, settlement at journal close)
      app.config.ConfigStore.setBoolean("pos_terminal_use", true, true);
      app.config.ConfigStore.setString("pos_terminal_ip", "127.0.0.1", true);
      app.config.ConfigStore.setString("pos_terminal_port", String.valueOf(si.a1.blagajna.stub.terminal.CardTerminalServer.start()), true);
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
    if (app.core.Site.current != null) try { // (a site's setting) network receipt printer (ESC/POS on a socket): the printer settings point at it
      String[] printer = si.a1.blagajna.stub.printer.NetworkPrinter.start().split(":");
      app.config.ConfigStore.setString("printer_interface_type", app.enums.PrinterType.ETHERNET.key, true);
      app.config.ConfigStore.setString("printer_type", app.enums.FiscalDevice.OCPP_M05.code, true); // the receipt printer the settings screen saves first for a network printer
      app.config.ConfigStore.setString("printer_address", printer[0], true);
      app.config.ConfigStore.setLong(Long.valueOf(printer[1]), "printer_port", true);
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
    // the terminal's camera barcode decoder service: binding to it gives the stand-in decoder
    android.content.Intent decoder = new android.content.Intent("com.dorvovan.cameradecode.service").setPackage("com.dorvovan.cameradecode.service");
    org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(decoder,
        new android.content.ComponentName("com.dorvovan.cameradecode.service", "CameraDecodeService"), si.a1.blagajna.stub.device.CameraScanner.INSTANCE);
    // the card terminal's payment app: binding to its transaction service gives the stand-in
    android.content.Intent cardApp = new android.content.Intent("hr.lakaindustrija.pa.mstart.service.action.PROCESS_TRANSACTION")
        .setComponent(new android.content.ComponentName("hr.lakaindustrija.pa.mstart", "hr.lakaindustrija.pa.mstart.service.ExternalInterfaceService"));
    org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(cardApp,
        cardApp.getComponent(), si.a1.blagajna.stub.device.CardPaymentApp.INSTANCE);
    android.content.pm.PackageInfo payWiser = new android.content.pm.PackageInfo(); // the PayWiser card-payment app is installed (its payment screen: the stand-in si.intech.pwminipos.PaymentTypeActivity)
    payWiser.packageName = "si.intech.pwminipos";
    org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(payWiser);
    org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(new android.content.ComponentName("com.synerio.possystemservice", "com.synerio.smartpos.systemservice.SystemInterfaceService"), si.a1.blagajna.stub.device.SystemInterfaceService.INSTANCE); // the smart terminal's system service (app manager)
    // the program's own local services (scale, payment): binding to them gives their binder, as on Android
    for (Class<? extends android.app.Service> local : java.util.List.of(eu.ralsaren.pantheonra.ScaleService.class, eu.ralsaren.pantheonra.businesslogic.payment.PaymentService.class)) {
      android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), local);
      LOCAL.put(local, org.robolectric.Robolectric.setupService(local));
      org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
          intent.getComponent(), LOCAL.get(local).onBind(intent));
    }
    if (started) {
      return;
    }
    started = true;
    try { // mobile wallets (Moneta, Valu, TS wallet): the SOAP clients take their endpoint from these properties
      System.setProperty("moneta.url", si.a1.blagajna.stub.wallet.MonetaServer.start());
      System.setProperty("valu.url", si.a1.blagajna.stub.wallet.PaymentApiServer.VALU.start());
      System.setProperty("tswallet.url", si.a1.blagajna.stub.wallet.PaymentApiServer.TS_WALLET.start());
    } catch (java.io.IOException e) {
      throw new IllegalStateException(e);
    }
    // one line per stand-in server, e.g. stubs.cloud.CloudServer.start() and the setting that points at it
  }
}
