package si.a1.blagajna.tools;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import si.a1.blagajna.stub.printer.FiscalPrinterDevice;

/**
 * Pairs the fiscal printer stand-in with this device: Bluetooth on, the printer among the paired
 * devices, and each RFCOMM socket the program opens (Robolectric hands every device the same socket)
 * joined to the printer. A socket the program closes is replaced by a fresh one, as a new connection
 * to the printer gets a new socket.
 */
public final class FiscalPrinterLink {
  public static final String ADDRESS = "00:01:90:4B:53:01";
  public static FiscalPrinterDevice printer;
  private static Thread watcher;

  private FiscalPrinterLink() {}

  public static synchronized FiscalPrinterDevice pair(String taxNumber) {
    BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(ADDRESS);
    shadowOf(device).setName("FP-KS");
    shadowOf(adapter).setBondedDevices(Set.of(device));
    printer = new FiscalPrinterDevice(taxNumber);
    if (watcher != null) watcher.interrupt();
    FiscalPrinterDevice current = printer;
    watcher = new Thread(() -> {
      BluetoothSocket joined = null;
      while (!Thread.currentThread().isInterrupted()) try {
        BluetoothSocket socket;
        synchronized (ShadowBluetoothDevice.class) { // the lock under which Robolectric makes the socket
          socket = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
          if (socket != null && "CLOSED".equals(String.valueOf((Object) ReflectionHelpers.getField(shadowOf(socket), "state")))) {
            socket = Shadow.newInstanceOf(BluetoothSocket.class);
            ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", socket);
          }
        }
        if (socket != null && socket != joined) {
          current.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
          joined = socket;
        }
        Thread.sleep(10);
      } catch (InterruptedException e) {
        return;
      } catch (Throwable t) {
        t.printStackTrace(System.out);
        return;
      }
    }, "fiscal-printer-link");
    watcher.setDaemon(true);
    watcher.start();
    return printer;
  }
}
