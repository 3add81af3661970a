/*
 * Lets the user pick a Bluetooth device from two lists and returns the chosen device's address to
 * the caller. The paired-devices list is filled in onCreate, and the new-devices list has its own
 * adapter while a discovery receiver listens for device broadcasts. The receiver is registered in
 * onResume and unregistered in onPause and onDestroy. finishWithDeviceAddress turns a chosen row
 * string back into an address and closes the activity. On newer Android versions, missing
 * Bluetooth permissions trigger a request, and a granted result recreates the activity so setup
 * runs again.
 */
package eu.ralsaren.pantheonra.view.config;

import android.app.Activity;
import app.receiver.DeviceEventReceiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.ClickDispatcher;

import com.bumptech.glide.AppHelpers;

import androidx.appcompat.app.AppCompatActivity;

import app.text.StringUtils;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import app.adapters.InvoiceListAdapter;

import app.document.scan.DispatchingListener;

import si.a1.blagajna.R;

public class DeviceListActivity extends AppCompatActivity {
   /**
    * Null until onCreate gets past the permission check, and it stays null on devices without
    * Bluetooth, which is why onDestroy checks it.
    */
   public BluetoothAdapter bluetoothAdapter;

   /**
    * Created once with the activity and registered on every resume, so it only receives broadcasts
    * while the screen is in front.
    */
   public final DeviceEventReceiver discoveryReceiver = new DeviceEventReceiver(this, 5);
   public static final int RESULT_NONE = 0;
   public InvoiceListAdapter pairedDevicesAdapter;
   public InvoiceListAdapter newDevicesAdapter;
   /**
    * Raw lists of display strings that back the two adapters. An entry is a name, a newline and an
    * address, or the placeholder text for no paired devices.
    */
   public final ArrayList pairedDevices = new ArrayList();
   public final ArrayList newDevices = new ArrayList();
   public TextView newDevicesTitle;

   /**
    * Takes the last 17 characters as the address, which is the length of a colon-separated MAC
    * such as 00:11:22:33:44:55. For "Printer\n00:11:22:33:44:55" (25 characters), substring(8)
    * yields exactly that address.
    */
   public static void finishWithDeviceAddress(DeviceListActivity activity, String info) {
      if (info.length() < 17) {  // Too short to end in a MAC address.
         return;
      }

      // Scanning is stopped before the activity finishes so that it does not go on in the
      // background.
      activity.bluetoothAdapter.cancelDiscovery();
      String address = info.substring(info.length() - 17);

      Intent result = new Intent();
      result.putExtra("device_address", address);
      // The caller only gets an address with this result.
      activity.setResult(Activity.RESULT_OK, result);
      activity.finish();
   }



   /**
    * Both runtime permissions must be granted. Callers pair this with an SDK check, because these
    * permissions exist only above Android 11.
    */
   public static boolean hasBluetoothPermissions() {
      return AppUtils.hasPermission("android.permission.BLUETOOTH_CONNECT") && AppUtils.hasPermission("android.permission.BLUETOOTH_SCAN");
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      // Window features must be requested before content is set, so this call comes ahead of
      // super.onCreate and setContentView.
      this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
      super.onCreate(savedInstanceState);
      AppHelpers.e(this);
      this.setContentView(R.layout.device_list);
      this.newDevicesTitle = (TextView)this.findViewById(R.id.title_new_devices);
      // Defaulting to canceled means that leaving with the back button, or through any early
      // finish, reports no device.
      this.setResult(Activity.RESULT_CANCELED);
      // Only versions above Android 11 (API 30) check these permissions; older versions go
      // straight to list setup. Without the permissions nothing below is built, and the lists stay
      // empty until a grant recreates the activity.
      if (!hasBluetoothPermissions() && Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
         AppUtils.requestBluetoothPermissions(this);
         Toast.makeText(this, R.string.toast_bluetooth_permission_required_for_printer, Toast.LENGTH_LONG).show();
      } else {
         this.findViewById(R.id.button_scan).setOnClickListener(new ClickDispatcher(this, 27));
         this.pairedDevicesAdapter = new InvoiceListAdapter(this.getLayoutInflater(), this.pairedDevices, R.layout.device_name);
         this.newDevicesAdapter = new InvoiceListAdapter(this.getLayoutInflater(), this.newDevices, R.layout.device_name);
         RecyclerView pairedDevicesView = (RecyclerView)this.findViewById(R.id.paired_devices);
         StringUtils.setupRecyclerView(1, pairedDevicesView);
         pairedDevicesView.setAdapter(this.pairedDevicesAdapter);
         this.pairedDevicesAdapter.callback = new DispatchingListener(this, 27);
         RecyclerView newDevicesView = (RecyclerView)this.findViewById(R.id.new_devices);
         StringUtils.setupRecyclerView(1, newDevicesView);
         newDevicesView.setAdapter(this.newDevicesAdapter);
         this.newDevicesAdapter.callback = new DispatchingListener(this, 27);
         this.bluetoothAdapter = AppUtils.getBluetoothAdapter(this);
         // A null adapter means there is no Bluetooth hardware, so the activity closes and keeps
         // its canceled result.
         if (this.bluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bt_not_supported, Toast.LENGTH_LONG).show();
            this.finish();
         } else {
            if (!hasBluetoothPermissions() && Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
               AppUtils.requestBluetoothPermissions(this);
               Toast.makeText(this, R.string.toast_bluetooth_permission_required_for_printer, Toast.LENGTH_LONG).show();
            } else {
               // Each bonded device becomes one "name\naddress" row, which is the form
               // finishWithDeviceAddress parses.
               Set pairedDevicesSet = this.bluetoothAdapter.getBondedDevices();
               if (pairedDevicesSet.size() > 0) {
                  this.findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
                  Iterator iterator = pairedDevicesSet.iterator();

                  while(iterator.hasNext()) {
                     BluetoothDevice device = (BluetoothDevice)iterator.next();
                     this.pairedDevices.add(device.getName() + "\n" + device.getAddress());
                  }

                  this.pairedDevicesAdapter.refresh();
               } else {
                  // With no bonded devices, a single placeholder row is shown instead of an empty
                  // list.
                  this.pairedDevices.add(this.getResources().getText(R.string.none_paired).toString());
                  this.pairedDevicesAdapter.refresh();
               }

            }
         }
      }
   }

   @Override
   public final void onDestroy() {
      super.onDestroy();
      // bluetoothAdapter is null when onCreate stopped early, and this guard avoids a crash in
      // that case.
      if (this.bluetoothAdapter != null) {
         this.bluetoothAdapter.cancelDiscovery();
      }

      // By this point the receiver is usually not registered, either because onPause already ran
      // or because it was never registered, and unregistering it then throws. The catch lets
      // destroy finish.
      try {
         this.unregisterReceiver(this.discoveryReceiver);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      switch (requestCode) {
         // Only request code 100 is handled. On a grant, the activity is recreated so onCreate
         // builds the lists; otherwise the new-devices title shows the none-paired text.
         case 100:
            if (hasBluetoothPermissions()) {
               this.recreate();
            } else {
               this.newDevicesTitle.setText(R.string.none_paired);
               Toast.makeText(this, R.string.toast_bluetooth_permission_required_for_printer, Toast.LENGTH_LONG).show();
            }
            break;
         default:
            return;
      }

   }

   @Override
   public final void onPause() {
      super.onPause();
      // This undoes the registration made in onResume. The catch covers a pause that had no
      // registration before it.
      try {
         this.unregisterReceiver(this.discoveryReceiver);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public final void onResume() {
      DeviceEventReceiver deviceEventReceiver = this.discoveryReceiver;
      super.onResume();

      try {
         // There is one filter per action, so both found-device and discovery-finished broadcasts
         // reach the same receiver.
         AppUtils.registerReceiverCompat(this, deviceEventReceiver, new IntentFilter("android.bluetooth.device.action.FOUND"));
         AppUtils.registerReceiverCompat(this, deviceEventReceiver, new IntentFilter("android.bluetooth.adapter.action.DISCOVERY_FINISHED"));
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   public final void attachBaseContext(Context newBase) {
      super.attachBaseContext(AppHelpers.T(newBase));
   }
}
