package androidx.room;

import android.os.Handler;
import android.os.Looper;

import app.partner.PartnerDetailFragment;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import partners.PartnerAddress;

/**
 * The program's own client of the company registry (no class of the Room library): it looks a tax
 * number up and fills the partner form that asked with the company found. The system property
 * companyregistry.url, where set, replaces the registry's address.
 */
public final class MultiPurposeHolder {
    public final byte flags;
    public final int kind;
    public String target;
    /** Connect and read timeout in milliseconds. */
    public int timeout;
    /** The partner screen that asked; a screen that is gone gets no answer. */
    public WeakReference callback;

    public MultiPurposeHolder(byte flags, int kind) {
        this.flags = flags;
        this.kind = kind;
    }

    /**
     * Asks the registry on a background thread. The lookup is by tax number; the name and address
     * that the form holds go along, and the country tells which registry answers.
     */
    public final void fetchCompRegUnitAsync(String taxNumber, String name, String street, String postCode, String city, String country) {
        final String address = System.getProperty("companyregistry.url", target);
        new Thread(() -> {
            PartnerAddress found = null;
            try {
                String query = "?vat=" + URLEncoder.encode(taxNumber == null ? "" : taxNumber, "UTF-8")
                        + "&country=" + URLEncoder.encode(country, "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(address + query).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
                JSONObject answer = new JSONObject(body.toString("UTF-8"));
                if (answer.optBoolean("found")) {
                    found = new PartnerAddress();
                    found.fullName = answer.optString("company");
                    found.vatCode = taxNumber;
                }
            } catch (Exception e) {
                Log.d("CompReg", "company registry lookup failed", e);
            }
            final PartnerAddress result = found;
            new Handler(Looper.getMainLooper()).post(() -> {
                PartnerDetailFragment fragment = callback == null ? null : (PartnerDetailFragment) callback.get();
                if (fragment == null) {
                    return;
                }
                fragment.selectionPending = false;
                if (result != null && fragment.getView() != null) {
                    fragment.applyRegistryResult(result);
                }
            });
        }).start();
    }
}
