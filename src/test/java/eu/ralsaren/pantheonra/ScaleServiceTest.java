package eu.ralsaren.pantheonra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;
import app.config.ConfigStore;
import app.core.Site;
import app.fiscal2.MoneyAmount;
import app.print.ScaleCallback;
import app.print.ScaleFrame;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import si.a1.blagajna.stub.scale.ScaleDevice;

/** Job 4: the scale service connects to the Bluetooth scale, reads the weight and hands it on; a set price reaches the scale. */
@RunWith(RobolectricTestRunner.class)
public class ScaleServiceTest {
  private ScaleDevice scale;
  private ServiceController<ScaleService> controller;

  @After
  public void tearDown() {
    if (scale != null) scale.stop();
    if (controller != null) controller.destroy();
  }

  static void await(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void weightOfTheScaleReachesTheListener() throws Exception {
    try (FileOutputStream out = PantheonRAApplication.instance.openFileOutput("settings.json", 0)) {
      out.write("{\"site_ref\":\"shop.test\"}".getBytes("UTF-8"));
    }
    Site.loadSites();
    ConfigStore.setString("scale_address", "00:11:22:33:44:55", true);
    shadowOf(PantheonRAApplication.instance.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    List<Integer> weights = new ArrayList<>();
    controller = Robolectric.buildService(ScaleService.class).create().startCommand(0, 1);
    ScaleService service = controller.get();
    service.listener = new ScaleCallback() {
      @Override public void onFrame(ScaleFrame frame) { if (frame != null) weights.add(frame.weight); }
      @Override public void onStatus(int status) {}
      @Override public android.os.Handler getHandler() { return service.handler; }
    };
    await(service::isConnected);
    BluetoothSocket socket = (BluetoothSocket) service.scale.link.socket.secondary;
    scale = new ScaleDevice(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder()).start();

    scale.place(1250);
    await(() -> weights.contains(1250));
    service.setWeight(new MoneyAmount("3.45"));

    await(() -> scale.received().stream().anyMatch(line -> line.startsWith("9800345")));
    assertEquals(Integer.valueOf(1250), service.lastReading.weight);
  }
}
