/*
 * Drives the register screen under Robolectric against a Bluetooth socket to check the scale path
 * from start to finish. A weight placed on the ScaleDevice reaches the ScaleService as
 * lastReading, and tapping a weighed product turns that reading into its invoice quantity while a
 * line goes back to the scale. The static helpers await, product, row and tap are shared by the
 * test. The test builds the catalog through CatalogState first, because product() reads the first
 * Measure and ItemType rows. It then starts the activity, pauses and resumes it so the service
 * starts again, and hands the last started service intent to onStartCommand itself.
 */
package eu.ralsaren.pantheonra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import app.config.ConfigStore;
import app.fiscal2.MoneyAmount;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.view.CatalogState;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import si.a1.blagajna.R;
import si.a1.blagajna.stub.scale.ScaleDevice;
import si.a1.blagajna.tools.Servers;

/** The register's scale service reads the weight from the Bluetooth scale; a weighed product takes it, and its price reaches the scale. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi") // the register's tablet layout
public class ScaleServiceTest {
  /**
   * Both are kept in fields so that tearDown can stop the scale and destroy the service even when
   * an assertion fails partway through.
   */
  private ScaleDevice scale;
  private ScaleService service;

  @After
  public void tearDown() {
    // Each is null-checked because the test may fail before either is assigned.
    if (scale != null) scale.stop();
    if (service != null) service.onDestroy();
  }

  /**
   * Polls the condition up to 100 times. Each round moves the main looper's clock on by 50 ms, so
   * posted screen work runs, and sleeps 50 ms of real time, so background threads progress. That
   * gives about 5 s before the final assertTrue fails with the condition still false.
   */
  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); // the screen's frames run as time passes
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Saves an active, for-sale product whose price equals its price with tax. measure_id and the
   * item type take the first row of their queries, so masterData must have saved those rows first.
   */
  static Product product(String name, String priceWithTax, boolean weighed, TaxGroup group) {
    Product product = new Product();
    product.code = name;
    product.name = name;
    product.price_with_tax = new MoneyAmount(priceWithTax);
    product.price = product.price_with_tax;
    product.tax_group_id = group.id;
    product.measure_id = Measure.query().get(0).id;
    product.is_active = true;
    product.is_for_sale = true;
    product.is_scale = weighed;
    product.setItemType_id = eu.ralsaren.pantheonra.entity.ItemType.query().get(0).id; // goods
    product.saveAndCommit();
    return product;
  }

  /** The product's row in the register's list, once the list shows it. */
  static View row(View v, String text) {
    // Depth-first search. When a TextView's text equals the wanted text, it climbs through the
    // parents until one has a click listener, so the result is the clickable row rather than its
    // label. If no ancestor has a listener, the climb stops at the topmost View parent.
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
      while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
      return v;
    }
    // Children are searched in order and the first match wins. A null result means the list does
    // not show the text yet.
    if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
      View found = row(((android.view.ViewGroup) v).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /**
   * Waits first because the product list fills in later. The row is looked up again after the
   * wait, so the click goes to the view the list currently holds.
   */
  static void tap(CashRegisterActivity register, String text) throws InterruptedException {
    await(() -> row(register.findViewById(R.id.listViewProducts), text) != null);
    row(register.findViewById(R.id.listViewProducts), text).performClick();
  }

  @Test
  public void weighedProductTakesTheWeightOfTheScale() throws Exception {
    CatalogState.signedInAdmin();
    // The site, device and admin from CatalogState come before the servers start, and the register
    // is set up only after both.
    Servers.start();
    app.fiscal2.FiscalizeInvoiceTest.setUpRegister("SI", "CN=Fiscal test CA, O=Test");
    com.bumptech.glide.QueryHelpers.openJournal(app.enums.PositionRank.values()[0], new MoneyAmount("50")); // the register is opened
    TaxGroup group = CatalogState.masterData();
    product("Coffee", "1.22", false, group);
    product("Cheese", "12.20", true, group);
    ConfigStore.setString("scale_address", "00:11:22:33:44:55", true); // the paired scale, as its configuration leaves it
    // The adapter is enabled and the process is reported as foreground: the conditions under which
    // this test expects the service to connect.
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(RuntimeEnvironment.getApplication().getPackageName(), android.os.Process.myPid(), null);
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND; // the register is in the foreground
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(List.of(process));

    ActivityController<CashRegisterActivity> controller = Robolectric.buildActivity(CashRegisterActivity.class).setup();
    CashRegisterActivity register = controller.get();
    // scaleService is set some time after setup, so the test waits before tapping.
    await(() -> register.scaleService != null);
    tap(register, "Coffee");
    await(() -> register.invoiceAdapter != null && register.invoiceAdapter.items.size() == 1);
    CashRegisterActivity.onItemClicked(register, 0); // the item is open for editing: its panel listens to the scale
    controller.pause().resume(); // the register comes back: it starts and binds the scale service again
    service = register.scaleService;
    Intent started = null;
    // Drains the recorded started-service intents and keeps the last one, which comes from the
    // resume. Robolectric only records started intents, so the test delivers the last one to
    // onStartCommand itself.
    for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) started = next;
    service.onStartCommand(started, 0, 1);
    await(service::isConnected);
    // The service's connected socket is reached through its link. The shadow's output sink carries
    // what the register sends, and its input feeder carries what the scale answers.
    BluetoothSocket socket = (BluetoothSocket) service.scale.link.socket.secondary;
    scale = new ScaleDevice(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()).start();
    // The weight goes on only after the service reports a connection, so the reading travels over
    // the live socket.
    scale.place(1250);
    await(() -> service.lastReading != null && Integer.valueOf(1250).equals(service.lastReading.weight));

    CashRegisterActivity.onItemClicked(register, 0); // back to the products
    tap(register, "Cheese");

    // The scale's received lines are matched by prefix only.
    await(() -> scale.received().stream().anyMatch(line -> line.startsWith("9801220")));
    await(() -> register.invoiceAdapter.items.size() == 2);
    InvoiceItem cheese = (InvoiceItem) register.invoiceAdapter.getItem(1);
    // The 1250 placed on the scale becomes quantity 1.25 for the weighed product at index 1, while
    // Coffee, which is not weighed, stays at index 0.
    assertEquals(new MoneyAmount("1.25"), cheese.quantity);
  }
}
