/*
 * Keeps the list of installed sites and the selected one in static fields, and derives each site's
 * private file names from its prefix. loadSites builds the list from private files ending in
 * settings.json and selects the first; selectSiteByRef switches sites after dropping config,
 * printer login and the database session. getSitePrefix and the path helpers build names from the
 * current prefix, loading sites lazily. getSiteConfigJson reads base configuration rows from the
 * current database.
 */
package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.config.ConfigStore;
import app.database.DbSession;
import app.enums.DocumentStatus;
import app.print.PrinterSession;
import app.strings.StringBuilderUtils;
import app.text.StringUtils;

import app.util.FormatUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import si.a1.blagajna.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modul s funkcionalnostmi za podprto večsitnih namestitev. 
 */
public final class Site {

    public static Site current = null;
    public static ArrayList sites = null;
    /**
     * True when more than one site was found or any settings file sets is_multisite_install to
     * true; reset by each loadSites.
     */
    public static boolean multisite = false;

    public String siteRef;

    public String prefix; // prefix of the site's private file names

    public static boolean hasNoSites() {
        return (sites == null || sites.size() == 0);
    }

    public static void selectSiteByRef(String siteRef) {
        // Dereferences sites directly, so loadSites must have run first; if no siteRef matches,
        // current stays unchanged and only an error is logged.
        Iterator iter = sites.iterator();
        while(iter.hasNext()) {
            Site s = (Site)iter.next();
            if (s.siteRef.equals(siteRef)) {
                Log.log(4, "Site", "On demand set current site by ref: " + siteRef);

                // Cached config, printer login and the open database belong to the old site, so
                // they are dropped before current is switched.
                com.bumptech.glide.QueryHelpers.o();
                ConfigStore.clear();
                PrinterSession.clearLogin();
                DbSession.close(); 

                current = s;

                return;
            }
        }
 
        Log.error("Site", "Cannot set current site by ref: " + siteRef);
    }

    public static String getSitePrefix() {
        if (current == null) {
            // Sites are loaded only when the list is empty; a non-empty list with no current site
            // goes straight to the failure below.
            if (sites == null || sites.size() == 0) 
                loadSites();

            if (current == null) {
                // The stack is logged so the caller that asked for a prefix with no site selected
                // can be found in the log.
                StackTraceElement[] stack = Thread.currentThread().getStackTrace();
                for (StackTraceElement element : stack)
                    Log.log(5, "Site", "^ " + element);

                String message = PantheonRAApplication.application.getString(R.string.error_no_current_site);
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail(message);
                return null;
            }
        }

        if (current.prefix != null)
            return current.prefix;

        Log.error("Site", "Nedefinirani (null) site prefix");

        String message = PantheonRAApplication.application.getString(R.string.error_undefined_site_prefix);
        org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail(message);

        return null;
    }

    public static String getMonitorDir() {
        if (current == null) {
            // Unlike getSitePrefix, this never loads sites or fails; with no current site the
            // unprefixed default name is used.
            Log.log(5, "Site", "Returning default monitor dir");
            return "monitor";
        }

        StringBuilder name = new StringBuilder();
        return StringBuilderUtils.appendWith(name, current.prefix, "monitor");
    }

    public static String getPicturesPath() {
        String name = getSitePrefix();
        return name.concat("Pictures");
    }

    public static String getDatabasePath() {
        String name = getSitePrefix();
        // The name is the prefix followed directly by the file name, so a prefix p1_ gives
        // p1_pantheonra.db.
        return name.concat("pantheonra.db");
    }

    public static String getAutoBackupPath() {
        String name = getSitePrefix();
        return name.concat("auto_db_backup");
    }

    public static void loadSites() {
        // Everything tied to the previously selected site is dropped before the static state is
        // rebuilt from scratch.
        com.bumptech.glide.QueryHelpers.o();
        ConfigStore.clear();
        DbSession.close();
        current = null;
        multisite = false;
        sites = new ArrayList();

        String[] list = PantheonRAApplication.application.fileList();
        // Sites are added in the order fileList returns the names, and that order decides which
        // one is selected automatically below.
        for (int i = 0; i < list.length; i++) {
            String listfile = list[i];
            Log.log(3, "Site", "Existing private file " + listfile);

            // check if file ends with settings.json
            if (listfile.endsWith("settings.json")) {

                // take out prefix
                String prefix = StringUtils.substring(listfile, 13, 0);
                Log.log(3, "Site", "Found site prefix '" + prefix + "'");

                // check that prefix settings contain "site_ref": "value" key/value pair
                JSONObject settings = null;
                try {
                    byte bytes[] = com.bumptech.glide.QueryHelpers.readPrivateFile(prefix + "settings.json");
                    if (bytes != null) {
                        String contents = new String(bytes);
                        settings = new JSONObject(contents);
                    } else {
                        Log.log(3, "Settings", "cannot open settings " + prefix + "settings.json");
                    }
                                    } catch (Exception ex) {
                        Log.log(3, "Settings", "cannot open settings " + prefix + "settings.json");
                    }

                // Files that cannot be read or parsed, and those without a non-null site_ref, are
                // skipped and add no site.
                if (settings == null || !settings.has("site_ref") || settings.isNull("site_ref")) {
                    Log.error("Site", "Cannot load settings for site prefix '" + prefix + "' or there is a site_ref missing");
                    continue;
                }

                try {
                	// add site
                	String siteref = settings.getString("site_ref");
                    Log.log(3, "Site", "Valid site prefix '" + prefix + "', site_ref=" + siteref);

                    Site s = new Site();
                    s.prefix = prefix;
                    s.siteRef = siteref;
                    sites.add(s);
                } catch (JSONException jsone) {
                    Log.error("Site", "Cannot read site_ref value for site prefix '" + prefix + "'" + jsone.getMessage());
                }

                // Runs even if reading site_ref failed above; a missing or unparsable flag throws
                // JSONException, which is ignored, leaving multisite as it was.
                try {
                    boolean isms = settings.getBoolean("is_multisite_install");
                    if (isms) {
                        multisite = true;
                        Log.log(4, "Site", "Found is_multisite_install flag");
                    }
                } catch (JSONException ignore) { }
            }
        }

        Log.log(4, "Site", "Number of detected sites: " + sites.size());

        // auto-select the first detected site
        if (sites.size() > 0) {
            // With sites a and b found in that order, a becomes current and multisite is set to
            // true by the size check below.
            current = (Site)sites.get(0);
            Log.log(4, "Site", "Automatically selecting current site " + current);
        }

        if (sites.size() > 1) {
            multisite = true;
        }
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Site(");
        builder.append("siteRef='").append(siteRef).append("', ");
        return StringBuilderUtils.appendWith(builder.append("sitePrefix='"), prefix, "')");
    }

    /**
     * Metoda renkonstruira osnovno konfiguracijo prodajnega mesta.
     */
    public static JSONObject getSiteConfigJson()
        throws JSONException 
    {
        HashMap data = ConfigStore.values;
        JSONObject json = null;

        // najprej nalozim vse konfiguracijske vrednosti, ki so iz strezniske osnovne konfiguracije
        HashMap map = new HashMap();
        SQLiteDatabase database = DbSession.getDatabase();
        DocumentStatus status = DocumentStatus.WORK;
        DecimalFormat format = FormatUtils.decimalFormat;
        // Only rows with sync_status R in configuration_group BizComp are read; a name appearing
        // in more rows keeps the text_value of the last row read.
        Cursor cursor = database.rawQuery(
                "SELECT name, text_value FROM tRA_ComConfiguration " +
                "WHERE sync_status = ? AND configuration_group = ?", new String[] { "R", "BizComp" });

        try {    
            boolean ok = cursor.moveToFirst();
            while (ok) {
                map.put(cursor.getString(0), cursor.getString(1));
                ok = cursor.moveToNext();
            }
        } finally {
            // Closed in finally so the cursor is released even if reading a row throws.
            cursor.close();
        }

        Iterator keys = map.keySet().iterator();
        while(keys.hasNext()) {
            String name = (String)keys.next();
                // The object is created on the first key only, so the method returns null when no
                // row matched instead of an empty object.
                if (json == null) {
                    json = new JSONObject();
                    // Set before the rows are copied, so a stored row named site_uid overwrites
                    // this null.
                    json.put("site_uid", JSONObject.NULL);
                }

                json.put(name, map.get(name));
        }
        
        return json;
    }

}
