/*
 * Holds one Bluetooth link to a printer: the target address, the socket, the RsPrinterAdapter
 * built on it and a connected flag. connect runs a BluetoothConnectTask on the application's
 * shared executor and blocks the caller on a private lock for about ten seconds plus one. It then
 * rethrows the task's recorded failure, returns the flag, or cancels the task after a timeout.
 * setAddress and disconnect both tear down the adapter and socket and clear the flag.
 */
package app.fiscal4;

import app.bluetooth.BluetoothConnector;
import app.bluetooth.NoBluetoothException;
import app.error.PrinterProtocol;
import app.holder.ErrorReporter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import fiscal.rs.RsPrinterAdapter;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

public final class BluetoothConnection {
   public static BluetoothConnection instance;
   public BluetoothSocket socket;
   public RsPrinterAdapter adapter;
   /**
    * Read by connect after waiting on another thread while the submitted task holds a reference to
    * this object; volatile makes writes from either thread visible.
    */
   public volatile boolean connected;
   public String address;

   /**
    * A null address is accepted here without validation and clears the target; connect checks the
    * stored address again.
    */
   public final void setAddress(String address) throws InvalidAddressException {
      if (address != null && !BluetoothAdapter.checkBluetoothAddress(address)) {
         throw new InvalidAddressException("Invalid bluetooth address");
      } else {
         // Disconnects first, even when the address is unchanged, so no open link outlives a
         // change of target.
         this.disconnect();
         this.address = address;
      }
   }

   public final boolean connect() throws IOException, NoBluetoothException, BluetoothDeviceException, InvalidAddressException, BluetoothConnectionException {
      // Relies on the flag alone; the socket is not probed here.
      if (this.connected) {
         return true;
      } else {
         this.connected = false;
         if (!BluetoothAdapter.checkBluetoothAddress(this.address)) {
            throw new InvalidAddressException("Invalid bluetooth address");
         } else {
            Object lock = new Object();
            // Shared with the task; a non-null value found after the task finishes is rethrown
            // below.
            AtomicReference error = new AtomicReference();
            ExecutorService executor = PantheonRAApplication.executor;
            BluetoothConnector connector = new BluetoothConnector();
            Future future = executor.submit(new BluetoothConnectTask(this, connector, error, lock));
            // the connect task signals the lock when it finishes; give up after 10 seconds
            synchronized(lock) {
               try {
                  // Skips waiting when the task has already finished, failed or connected, because
                  // a notify sent before wait would be missed and cost the full 10 seconds.
                  if (!future.isDone() && error.get() == null && !this.connected) {
                     lock.wait(10000L);
                  }
                  future.get(1L, TimeUnit.SECONDS); // the task signals the lock just before its future completes
               } catch (ExecutionException | TimeoutException e) {
                  // decided below by future.isDone
               } catch (InterruptedException e) {
                  Thread.currentThread().interrupt();
                  throw new IOException("Connection interrupted", e);
               }
            }

            // Example: a device that never answers leaves the future pending, so after 10 s of
            // waiting and 1 s in get the task is cancelled with interruption, the timeout is
            // reported and false is returned.
            if (future.isDone()) {
               Exception failure = (Exception)error.get();
               // Known exception types are rethrown as themselves so callers can tell them apart;
               // any other failure is wrapped in an IOException.
               if (failure != null) {
                  if (failure instanceof BluetoothDeviceException) {
                     throw (BluetoothDeviceException)failure;
                  } else if (failure instanceof BluetoothConnectionException) {
                     throw (BluetoothConnectionException)failure;
                  } else if (failure instanceof IOException) {
                     throw (IOException)failure;
                  } else if (failure instanceof NoBluetoothException) {
                     throw (NoBluetoothException)failure;
                  } else {
                     throw new IOException("Bluetooth connection failed", failure);
                  }
               } else {
                  // The task finished without recording a failure, so the result is whatever the
                  // flag now holds, which may still be false.
                  return this.connected;
               }
            } else {
               future.cancel(true);
               ErrorReporter.report("Bluetooth connection timeout");
               return false;
            }
         }
      }
   }

   /**
    * Each step swallows its own failure so that later steps still run, and the finally block
    * clears the flag even if an unexpected runtime exception escapes.
    */
   public final void disconnect() {
      try {
         RsPrinterAdapter adapter = this.adapter;
         if (adapter != null) {
            try {
               // The adapter's delegate is cast to PrinterProtocol so the printer protocol is
               // closed before the socket beneath it.
               PrinterProtocol connection = (PrinterProtocol)adapter.delegate;
               if (connection != null) {
                  connection.disconnect();
               }
            } catch (Exception e) {
               // best effort while tearing down
            }

            this.adapter = null;
         }

         BluetoothSocket socket = this.socket;
         if (socket != null) {
            try {
               socket.close();
            } catch (IOException e) {
               // best effort while tearing down
            }

            this.socket = null;
         }
      } finally {
         this.connected = false;
      }
   }
}
