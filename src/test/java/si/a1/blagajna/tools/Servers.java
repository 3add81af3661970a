package si.a1.blagajna.tools;

/**
 * Starts the stand-in servers of stubs/ on 127.0.0.1 for the start command and the tests, and points the
 * program's address settings at them. Call it after the Application has started (inside Robolectric).
 */
public final class Servers {
  private static boolean started;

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
    // the terminal's camera barcode decoder service: binding to it gives the stand-in decoder
    android.content.Intent decoder = new android.content.Intent("com.dorvovan.cameradecode.service").setPackage("com.dorvovan.cameradecode.service");
    org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(decoder,
        new android.content.ComponentName("com.dorvovan.cameradecode.service", "CameraDecodeService"), si.a1.blagajna.stub.device.CameraScanner.INSTANCE);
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
