/*
 * Receives status updates from the external transaction service and, for a status whose
 * hasSecondaryCode is set, passes the result on to the app. It logs the status and copies each
 * data element of the update into a map keyed by element name, together with TRANSACTION_STATUS.
 * It then starts TransactionInitiationActivity with that map and sends the same map in a
 * GET_SIGNAL_STRENGTH broadcast. A null status, or one without that flag, is only logged.
 */
package app.invoice;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.bill.layout.PrintHelper;
import app.transaction.DataElement;
import app.transaction.TransactionStatus;

import eu.ralsaren.pantheonra.view.register.DorvovanTransactionService;
import eu.ralsaren.pantheonra.view.register.TransactionInitiationActivity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class TransactionResultConsumer
implements Consumer {
    public final DorvovanServiceConnection connection;

    public TransactionResultConsumer(DorvovanServiceConnection dorvovanServiceConnection) {
        this.connection = dorvovanServiceConnection;
    }

    @Override
    public final void accept(Object object) {
        TlvDecoder details = (TlvDecoder) object;
        // The connection's service is the Context used both to start the activity and to send the
        // broadcast.
        Context context = this.connection.service;
        int flags = DorvovanTransactionService.defaultFlags;
        Log.d("TransactionInitiationActivity", "Status = " + String.valueOf(details.type));
        TransactionStatus transactionStatus = details.type;
        if (transactionStatus != null && transactionStatus.hasSecondaryCode) {
            HashMap map = new HashMap<>();
            map.put("TRANSACTION_STATUS", transactionStatus.toString());
            PrintHelper response = details.elements;
            if (response != null) {
                HashMap hashMap = new HashMap<>();
                // Expects first to hold a ConcurrentHashMap from DataElement to its String value.
                ConcurrentHashMap elements = (ConcurrentHashMap) response.first;
                Iterator iterator = elements.keySet().iterator();
                while (iterator.hasNext()) {
                    DataElement dataElement = (DataElement) iterator.next();
                    // Enum names become the keys, for example AMOUNT_AUTHORISED, so the map holds
                    // only strings and can travel as a Serializable Intent extra.
                    hashMap.put(dataElement.name(), (String) elements.get(dataElement));
                }
                map.putAll(hashMap);
                iterator = hashMap.keySet().iterator();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    Object[] args = new Object[]{key, hashMap.get(key)};
                    Log.d("TransactionInitiationActivity", String.format("%s = %s", args));
                }
            }
            Intent intent = new Intent(context.getApplicationContext(), TransactionInitiationActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("ELEMENT_VALUE_MAP", map);
            context.startActivity(intent);
            Intent broadcast = new Intent();
            broadcast.setAction("GET_SIGNAL_STRENGTH");
            broadcast.putExtra("ELEMENT_VALUE_MAP", map);
            // The activity and the broadcast carry the same map.
            context.sendBroadcast(broadcast);
        }
    }
}
