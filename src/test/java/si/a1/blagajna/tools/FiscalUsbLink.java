package si.a1.blagajna.tools;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import si.a1.blagajna.stub.printer.FiscalPrinterDevice;

/**
 * Plugs the fiscal printer stand-in in as Serbia's USB fiscal printer (vendor 1155, product 22336, one CDC data
 * interface with a bulk endpoint each way): the frames the program writes reach the printer and its answers
 * come back on the IN endpoint, and the permission the program asks for is granted, as the user does in the
 * system's dialog. Robolectric's own USB connection cannot read (its bulk transfers only write), hence the two
 * shadows, which {@code @Config(shadows = ...)} names.
 */
public final class FiscalUsbLink {
  public static FiscalPrinterDevice printer;
  private static final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();

  private FiscalUsbLink() {}

  public static synchronized FiscalPrinterDevice plugIn(String taxNumber) {
    UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
    ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
    ReflectionHelpers.setField(device, "mVendorId", 1155);
    ReflectionHelpers.setField(device, "mProductId", 22336);
    UsbInterface data = ReflectionHelpers.callConstructor(UsbInterface.class, ClassParameter.from(int.class, 1), ClassParameter.from(int.class, 0),
        ClassParameter.from(String.class, "data"), ClassParameter.from(int.class, UsbConstants.USB_CLASS_CDC_DATA), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0));
    data.setEndpoints(new Parcelable[] {endpoint(0x81), endpoint(0x01)});
    UsbConfiguration configuration = ReflectionHelpers.callConstructor(UsbConfiguration.class, ClassParameter.from(int.class, 1),
        ClassParameter.from(String.class, "fiscal"), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 50));
    configuration.setInterfaces(new Parcelable[] {data});
    ReflectionHelpers.setField(device, "mConfigurations", new UsbConfiguration[] {configuration});
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    answers.clear();
    printer = new FiscalPrinterDevice(taxNumber);
    return printer;
  }

  private static UsbEndpoint endpoint(int address) {
    return ReflectionHelpers.callConstructor(UsbEndpoint.class, ClassParameter.from(int.class, address), ClassParameter.from(int.class, UsbConstants.USB_ENDPOINT_XFER_BULK),
        ClassParameter.from(int.class, 64), ClassParameter.from(int.class, 0));
  }

  /** The connection to the plugged-in printer: OUT transfers are its requests, IN transfers read its answers, a packet at a time. */
  @Implements(UsbDeviceConnection.class)
  public static class Connection extends ShadowUsbDeviceConnection {
    private byte[] pending = new byte[0];

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
      if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) {
        byte[] request = new byte[length];
        System.arraycopy(buffer, offset, request, 0, length);
        if (printer != null && printer.isOn()) answers.add(printer.answer(request));
        return length;
      }
      try {
        if (pending.length == 0) {
          byte[] answer = answers.poll(timeout, TimeUnit.MILLISECONDS);
          if (answer == null) return -1;
          pending = answer;
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return -1;
      }
      int n = Math.min(Math.min(length, endpoint.getMaxPacketSize()), pending.length);
      System.arraycopy(pending, 0, buffer, offset, n);
      pending = java.util.Arrays.copyOfRange(pending, n, pending.length);
      return n;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
      return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
  }

  /** The system's permission dialog, answered yes: the device is granted and the program's pending intent told so; a look for devices is shown. */
  @Implements(UsbManager.class)
  public static class Manager extends ShadowUsbManager {
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent intent) {
      grantPermission(device);
      try {
        intent.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
      } catch (PendingIntent.CanceledException e) {
        throw new IllegalStateException(e);
      }
    }

    @Implementation
    @Override
    protected java.util.HashMap<String, UsbDevice> getDeviceList() {
      java.util.HashMap<String, UsbDevice> devices = super.getDeviceList();
      if (printer != null) System.out.println("[usb] the program looks for its device: " + devices.keySet() + " plugged in (the fiscal printer, vendor 1155 product 22336)");
      return devices;
    }
  }
}
