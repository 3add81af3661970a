/*
 * Fetches the server's time on an IntentService worker thread and stores it in the app settings;
 * startServerTimeSync queues the request and onHandleIntent runs syncTime only for that action.
 */
package eu.ralsaren.pantheonra.cloud;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import eu.ralsaren.pantheonra.CloudException;
import eu.ralsaren.pantheonra.settings.AppSettings;
import eu.ralsaren.pantheonra.monitor.Log;

public class ServerUtilService extends IntentService {

    /**
     * One client per service instance, reused for each queued time request.
     */
    private ServerClient client = new ServerClient();

    public ServerUtilService() {
        super("ServerUtilService");
    }

    public static void startServerTimeSync(Context context){
        Intent intent = new Intent(context, ServerUtilService.class);
        intent.setAction("eu.ralsaren.pantheonra.cloud.action.SERVER_TIME");
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("eu.ralsaren.pantheonra.cloud.action.SERVER_TIME".equals(action)) {
               syncTime();
            }
        }
    }

    private void syncTime(){
        try {
            // On any failure the stored server time is left as it was.
            long time = client.getServerTime();
            AppSettings.setServerTime(time);
        } catch (CloudException e) {
            Log.warn("ServerUtilService", "Error getting time from server",e);
        } catch (Exception ex) {
            Log.warn("ServerUtilService", "Unexpected error getting time from server",ex);
        }
    }
}
