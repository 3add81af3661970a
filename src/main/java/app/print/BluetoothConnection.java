/*
 * Holds one Bluetooth link to a remote device, the session object and its two streams. connect
 * first tears down any earlier link, then runs a chain of checks and returns a status code that it
 * also stores in state. disconnect closes everything and sets state to 2. The caller must set
 * adapter and address before calling connect.
 */
package app.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BluetoothConnection {
   public BluetoothAdapter adapter;
   public String address;
   public BluetoothDevice device;
   public PrinterSession socket;
   public OutputStream output;
   public InputStream input;
   /**
    * Last status code: set by each return path of connect, and set to 2 by disconnect.
    */
   public int state;

   /**
    * Checks run in order and the first failure wins: no adapter gives 4, a disabled adapter or a
    * missing permission gives 5, an address that checkBluetoothAddress rejects (null included)
    * gives 3, a failed socket connect gives 7, a failed stream fetch gives 8, and otherwise the
    * result is 1.
    */
   public final int connect() {
      this.disconnect();
      String address = this.address;
      BluetoothAdapter adapter = this.adapter;
      if (adapter == null) {
         this.state = 4;
         return 4;
      } else {
         try {
            if (!adapter.isEnabled()) {
               this.state = 5;
               return 5;
            }
         } catch (SecurityException e) {
            Log.w(BluetoothConnection.class.getSimpleName(), "Missing Bluetooth permission while checking adapter state", e);
            this.state = 5;
            return 5;
         }

         if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            this.state = 3;
            return 3;
         } else {
            // Discovery is stopped before connecting because it slows a connection attempt; a
            // permission error here is only logged and the attempt goes on.
            try {
               adapter.cancelDiscovery();
            } catch (SecurityException e) {
               Log.w(BluetoothConnection.class.getSimpleName(), "Missing Bluetooth permission while stopping discovery", e);
            }
            device = adapter.getRemoteDevice(address);
            this.socket = new PrinterSession(this.device);

            int result;
            try {
               this.socket.connectSocket();
            } catch (Exception e) {
               result = 7;
               this.state = 7;
               return result;
            }

            // Both streams come from the session's secondary object, cast to BluetoothSocket; when
            // that object is null, both streams stay null.
            try {
               this.output = this.socket.secondary != null ? ((BluetoothSocket) this.socket.secondary).getOutputStream() : null;
               this.input = this.socket.secondary != null ? ((BluetoothSocket) this.socket.secondary).getInputStream() : null;
            } catch (IOException e) {
               result = 8;
               this.state = 8;
               return result;
            }
            result = 1;
            this.state = 1;
            return result;
         }
      }
   }

   /**
    * Each resource is checked for null, so this can run when nothing is open; close errors are
    * ignored and the fields are still cleared.
    */
   public final void disconnect() {
      this.state = 2;
      if (this.input != null) {
         try {
            this.input.close();
         } catch (IOException ignored) {}

         this.input = null;
      }

      if (this.output != null) {
         try {
            this.output.close();
         } catch (IOException ignored) {}

         this.output = null;
      }
      // The socket's own streams are closed before the socket; an IOException skips the remaining
      // closes, but the session is still dropped.
      if (this.socket != null) {
         try {
            if (this.socket.secondary != null) {
               ((BluetoothSocket) this.socket.secondary).getInputStream().close();
               ((BluetoothSocket) this.socket.secondary).getOutputStream().close();
               ((BluetoothSocket) this.socket.secondary).close();
            }
         } catch (IOException ignored) {
         }
         this.socket = null;
      }
   }
}
