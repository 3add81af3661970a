package si.a1.blagajna.stub.device;

import android.os.Bundle;
import android.os.RemoteException;

import com.dorvovan.cameradecode.aidl.CameraDecode;
import com.dorvovan.cameradecode.aidl.OnDecodeListener;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the smart terminal's camera barcode decoder service (a device service that is not
 * rebuilt here). A scan reports the next barcode held in front of the camera with {@link #present},
 * or a timeout when none comes within the time asked; stopScan cancels a running scan.
 */
public final class CameraScanner extends CameraDecode.Stub {
  static final int SUCCESS = 0, TIMEOUT = -3, CANCEL = -5;
  public static final CameraScanner INSTANCE = new CameraScanner();
  private final LinkedBlockingQueue<String> inView = new LinkedBlockingQueue<>();
  private volatile Thread scan;

  private CameraScanner() {}

  /** Holds a barcode in front of the camera. */
  public static void present(String barcode) {
    INSTANCE.inView.add(barcode);
  }

  @Override
  public int initScanner(Bundle bundle) {
    return SUCCESS;
  }

  @Override
  public synchronized int startScan(int timeoutSec, OnDecodeListener listener) {
    if (scan != null) {
      return -4;
    }
    scan = new Thread(() -> {
      int code;
      String value = null;
      try {
        value = inView.poll(timeoutSec, TimeUnit.SECONDS);
        code = value != null ? SUCCESS : TIMEOUT;
      } catch (InterruptedException e) {
        code = CANCEL;
      }
      scan = null;
      try {
        listener.onDecodeResult(code, value);
      } catch (RemoteException e) {
        // the caller is gone
      }
    }, "camera-scanner");
    scan.setDaemon(true);
    scan.start();
    return SUCCESS;
  }

  @Override
  public int stopScan() {
    Thread t = scan;
    if (t != null) {
      t.interrupt();
    }
    return SUCCESS;
  }
}
