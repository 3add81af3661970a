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
import partners.PartnerList;
import partners.PartnerSelectionCallback;

/**
 * The program's own client of the company registry (no class of the Room library): it looks a tax
 * number up and hands the companies found to the partner form that asked (PartnerSelectionCallback).
 * The system property companyregistry.url, where set, replaces the registry's address.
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
            PartnerList found = null;
            try {
                String query = "?vat=" + URLEncoder.encode(taxNumber == null ? "" : taxNumber, "UTF-8")
                        + "&country=" + URLEncoder.encode(country, "UTF-8");
                HttpURLConnection connection = (HttpURLConnection) new URL(address + query).openConnection();
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                JSONObject answer = new JSONObject(body.toString("UTF-8"));
                if (answer.optBoolean("found")) {
                    PartnerAddress company = new PartnerAddress();
                    company.fullName = answer.optString("company");
                    company.vatCode = taxNumber;
                    company.vatCodePrefix = answer.optString("vat_prefix");
                    company.street = answer.optString("street");
                    company.houseNo = answer.optString("house_no");
                    company.postCode = answer.optString("post_code");
                    company.post = answer.optString("post");
                    found = new PartnerList(null);
                    found.add(company);
                }
            } catch (Exception e) {
                Log.d("CompReg", "company registry lookup failed", e);
            }
            final PartnerList result = found;
            new Handler(Looper.getMainLooper()).post(() -> {
                PartnerDetailFragment fragment = callback == null ? null : (PartnerDetailFragment) callback.get();
                if (fragment == null) {
                    return;
                }
                if (result == null || fragment.getView() == null) {
                    fragment.selectionPending = false;
                    return;
                }
                // one company found is applied, several are offered to choose from
                SelectionState holder = new SelectionState(this);
                holder.second = callback;
                new PartnerSelectionCallback(holder).onResult(result);
            });
        }).start();
    }

    /** Kind 7: blocks of text set side by side, each cut into lines of its width and followed by its gap. */
    private final java.util.ArrayList<String> blocks = new java.util.ArrayList<>();
    private final java.util.ArrayList<int[]> blockSizes = new java.util.ArrayList<>();

    /** Adds a block of width characters followed by gap spaces; its text's lines are cut at width. */
    public final void addBlock(int width, int gap, String text) {
        blocks.add(text == null ? "" : text);
        blockSizes.add(new int[]{width, gap});
    }

    /** The blocks side by side, one text line per row. */
    @Override
    public String toString() {
        java.util.ArrayList<java.util.List<String>> lines = new java.util.ArrayList<>();
        int rows = 0;
        for (int i = 0; i < blocks.size(); i++) {
            java.util.ArrayList<String> cut = new java.util.ArrayList<>();
            int width = blockSizes.get(i)[0];
            for (String line : blocks.get(i).split("\n")) {
                for (int at = 0; at == 0 || at < line.length(); at += width) {
                    cut.add(line.substring(at, Math.min(line.length(), at + width)));
                }
            }
            lines.add(cut);
            rows = Math.max(rows, cut.size());
        }
        StringBuilder out = new StringBuilder();
        for (int row = 0; row < rows; row++) {
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < blocks.size(); i++) {
                String part = row < lines.get(i).size() ? lines.get(i).get(row) : "";
                line.append(part);
                for (int n = part.length(); n < blockSizes.get(i)[0] + blockSizes.get(i)[1]; n++) {
                    line.append(' ');
                }
            }
            out.append(row > 0 ? "\n" : "").append(line.toString().replaceAll("\\s+$", ""));
        }
        return out.toString();
    }
}
