/*
 * Looks up the company's VAT number in an external company registry web service. If the registry
 * returns a company whose country code is SI, it warns the user with a toast and a notification
 * that opens the configuration screen. onHandleIntent reacts only to the check_vat action and
 * calls checkVat, which picks a language from the configured country and issues the search only
 * when that language is SI. Results arrive through the ServiceEvents callbacks. checkInProgress
 * keeps a second search from starting while one is pending; it is cleared on a non-empty result or
 * when the request ends.
 */
package eu.ralsaren.pantheonra.cloud.check;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import android.widget.Toast;

import com.registry.ws.client.CompanyList;
import com.registry.ws.client.CompanyRecord;
import com.registry.ws.client.CompanyRegistryService;
import com.registry.ws.client.ServiceEvents;

import eu.ralsaren.pantheonra.settings.AppSettings;
import eu.ralsaren.pantheonra.cloud.CloudRequest;
import eu.ralsaren.pantheonra.monitor.Log;
import app.util.ViewUtil;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;

import java.util.Vector;

import si.a1.blagajna.R;

public class CompanyVatCheck extends IntentService implements ServiceEvents {

    /**
     * Set just before a search is considered and reset only by the registry callbacks.
     */
    private boolean checkInProgress = false;

    public CompanyVatCheck() {
        super("CompanyVatCheck");
    }

    public static void startVatCheck(Context context) {
    }

    private void showVatNotification() {
        String CHANNEL_ID = "ddv_channel";
        NotificationManager notificationManager;
        // Notification channels exist only from Android O onward; older versions post without a
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, "DDV Notification", importance);
            notificationChannel.setDescription("You need to change DDV settings");
            notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        } else {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }


        // Tapping the notification opens ConfigActivity with the fragmentName extra set to
        // ConfigCompanyFragment.
        Intent notificationIntent = new Intent(this, ConfigActivity.class);
        notificationIntent.putExtra("fragmentName", "ConfigCompanyFragment");
        PendingIntent activityIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        NotificationCompat.Builder blder = new NotificationCompat.Builder(this, CHANNEL_ID);
        blder.setSmallIcon(R.mipmap.ic_launcher);
        blder.setContentTitle("Warning");
        blder.setContentText("Change VAT payer settings");
        blder.setContentIntent(activityIntent);
        blder.setDefaults(Notification.DEFAULT_LIGHTS);
        blder.setAutoCancel(true);
        Notification note = blder.build();
        // A fixed id makes a later warning replace the earlier notification instead of stacking.
        int id = 1505;
        notificationManager.notify(id, note);
    }

    private void checkVat() {
        // When offline, only a toast is shown and checkInProgress is left unchanged.
        if (CloudRequest.isOnline()) {
            if (!this.checkInProgress) {
                String VAT = null;
                String SSI_LANGUAGE = null;
                this.checkInProgress = true;
                VAT = AppSettings.getCompanyVatNumber();
                if (AppSettings.getCountry() != null) {
                    // Case order does not affect matching. CROATIA maps to HR, every other country
                    // maps to SI, and an unset country also gives HR.
                    switch (AppSettings.getCountry()) {
                        default:
                            SSI_LANGUAGE = "SI";
                            break;
                        case CROATIA:
                            SSI_LANGUAGE = "HR";
                            break;
                    }
                } else {
                    SSI_LANGUAGE = "HR";
                }
                CompanyRegistryService VATService = new CompanyRegistryService(this, "http://registry.example/WSPrs/CompReg.asmx", 15);
                // Only the SI language leads to a registry request; the results come back
                // asynchronously through the callbacks below.
                if (SSI_LANGUAGE.equals("SI")) {
                    try {
                        VATService.searchCompanies(null, VAT, null, null, null, null, null, null, null, null, null, null, SSI_LANGUAGE, 10, 1, "YOUR_USERNAME", "YOUR_PASSWORD", "YOUR_CLIENT_ID", "A");
                    } catch (Exception ex) {
                        // A failed call is only printed; the user gets no notice.
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            ViewUtil.showShortToastResource(R.string.toast_no_internet_warning);
        }
    }

    @Override
    public void onRequestFinished(String methodName, Object data) {
        Log.debug("CompanyVatCheck", "Wsdl2CodeFinished");
        if (data != null) {
            // CompanyList is used as a Vector, and only its first record is examined.
            Vector objects = (CompanyList) data;
            if (objects.size() != 0) {
                // The country code is upper-cased first, so "si" matches as well.
                if (((CompanyRecord) objects.get(0)).countryCode.toUpperCase().equals("SI")) {
                    // The toast and the notification appear only while isVatWarningShown is false;
                    // afterwards the current time is stored in the settings.
                    if (!AppSettings.isVatWarningShown()) {
                        Toast.makeText(this, R.string.toast_company_vat_check, Toast.LENGTH_LONG).show();
                        showVatNotification();
                        AppSettings.setVatWarningTime(System.currentTimeMillis(), true);
                    }
                }
                // A non-empty result clears the flag here. An empty result logs "No result", and
                // null data does nothing, so both leave the flag to onRequestEnded.
                this.checkInProgress = false;
                return;
            }
            Log.error("CompanyVatCheck", "No result");
        }
    }

    @Override
    public void onRequestStarted() {
    }

    @Override
    public void onRequestEnded() {
        Log.debug("CompanyVatCheck", "Wsdl2CodeEndedRequest");
        // Clears the flag whatever the outcome, so that a later check_vat intent can search again.
        this.checkInProgress = false;
    }

    @Override
    public void onRequestFailed(Exception exception) {
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and any other action are ignored.
        if (intent   != null && "check_vat".equals(intent.getAction())) {
            checkVat();
        }
    }
}
