/*
 * Builds the list of every host address in the device's Wi-Fi subnet from its DHCP netmask and IP.
 * For a given MAC it asks a public MAC-vendor lookup service for the vendor, in either a JSON or a
 * plain-text form. When the vendor text contains "ingenico" in any letter case, it posts a
 * ConfigValue carrying that IP to the default EventBus. Both lookups make a blocking OkHttp call,
 * so they must run off the main thread. cancelled is volatile so a flag set on one thread is seen
 * at once by another.
 */
package app.background;

import android.content.Context;
import android.net.wifi.WifiManager;

import app.core.AppException;
import app.util.AppUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.net.util.SubnetUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

@SuppressWarnings("deprecation")
public final class NetworkScanner {
    public final String[] addresses;
    public volatile boolean cancelled = false;

    public NetworkScanner() throws AppException {
        WifiManager wifi = (WifiManager) PantheonRAApplication.instance.getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) throw new AppException("No WI-FI");
        // Turns the integer netmask and address from DhcpInfo into dotted strings for SubnetUtils.
        String netmask = AppUtils.intToIp(wifi.getDhcpInfo().netmask);
        String ipAddress = AppUtils.intToIp(wifi.getDhcpInfo().ipAddress);
        SubnetUtils subnetUtils;
        try {
            subnetUtils = new SubnetUtils(ipAddress, netmask);
        } catch (Exception e) {
            // Any failure to parse the address or mask becomes an AppException, which callers
            // treat the same as having no Wi-Fi.
            throw new AppException("Error determining subnet ");
        }
        addresses = subnetUtils.getInfo().getAllAddresses();
    }

    /**
     * Colons in the MAC are turned into dashes for the URL path. The reply may be a JSON object or
     * an array; for an array, only its first object is checked.
     */
    public static void lookupMacVendorJson(NetworkScanner scanner, OkHttpClient client, String mac, String ipAddress) throws AppException, IOException, JSONException {
        Request request = new Request.Builder()
                .url("https://www.macvendorlookup.com/api/v2/" + mac.replace(':', '-'))
                .build();
        Response response = client.newCall(request).execute();
        // An unsuccessful response is closed here before throwing; on success, reading the body
        // with string() consumes it.
        if (!response.isSuccessful()) {
            response.close();
            throw new AppException("Connection not succesful");
        }
        final String responseData = response.body().string();
        Log.log(3, "NetworkScanner", ipAddress + " => MAC ADDRESS LOOKUP: " + responseData);
        // nextValue only detects whether the text is an object or an array; the text is then
        // parsed again as that type.
        Object json = new JSONTokener(responseData).nextValue();
        JSONObject result;
        if (json instanceof JSONObject) {
            result = new JSONObject(responseData);
        } else if (json instanceof JSONArray) {
            // An empty array makes getJSONObject(0) throw JSONException.
            result = new JSONArray(responseData).getJSONObject(0);
        } else {
            throw new JSONException("Json parse error");
        }
        // A reply without a "company" field posts no event.
        if (result.has("company")) {
            String company = result.getString("company");
            if (company.toLowerCase().contains("ingenico".toLowerCase()))
                EventBus.getDefault().post(new ConfigValue(ipAddress));
        }
    }

    /**
     * Same request and match as the JSON variant, but the whole plain-text body is searched,
     * ignoring letter case.
     */
    public static void lookupMacVendorText(NetworkScanner scanner, OkHttpClient client, String mac, String ipAddress) throws AppException, IOException {
        Request request = new Request.Builder()
                .url("https://api.macvendors.com/" + mac.replace(':', '-'))
                .build();
        Response response = client.newCall(request).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new AppException("Connection not succesful");
        }
        String data = response.body().string();
        Log.log(3, "NetworkScanner", ipAddress + " => MAC ADDRESS LOOKUP: " + data);
        if (data.toLowerCase().contains("ingenico".toLowerCase()))
            EventBus.getDefault().post(new ConfigValue(ipAddress));
    }
}
