/*
 * Derives the register's fiscal, country, printer and server settings from ConfigStore keys and
 * the "country" shared preference. getCountry turns that preference into a Country2 and most
 * checks branch on it, combined with license checks through QueryHelpers.Q() against LicenseType
 * values and with the result of QueryHelpers.i(). Many getters fall back to fixed defaults, and
 * two have side effects: getFiskalUrlServer stores its default, and getFiskalLogSavePath creates
 * its folder. Entity getters read an id from config and load the matching record, giving null when
 * the id is unset.
 */
package app.config;

import android.text.TextUtils;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PosDevice;

import app.fiscal2.CloudJsonException;
import app.fiscal2.NumberCounter;

import app.util.FormatUtils;

import app.print.PrinterSession;

import app.printer.CommandBuilder;

import app.enums.Country2;
import app.enums.EditionType;
import app.enums.LanbeVelType;
import app.enums.FiscalDevice;
import app.enums.PrinterType;
import app.enums.ReliefCode;
import app.enums.ViewMode;

import licensing.LicenseType;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import si.a1.blagajna.R;

abstract
public
class FiscalConfig {

    /**
     * Croatian fiscalization is reported only while this instant still lies in the future; see
     * isCroatiaFiscalEnabled.
     */
    public static final Date croatiaDeadline = new Date(1498860000582L);


    static {
        Calendar effectiveDate = Calendar.getInstance();
        effectiveDate.set(2016, 0, 2, 0, 0, 0);
        effectiveDate.getTime();
    }


    /**
     * is fiscal auto background, use global cache
     */
    public static boolean isFiscalAutoBackground() {
        return ConfigStore.getBoolean("fiskal_background_auto") && isFiscalEnabled();
    }

    /**
     * is croatia fiscal enabled, use global cache
     */
    public static boolean isCroatiaFiscalEnabled() {
        // For Croatia both must hold: fiscal enabled and the current time before croatiaDeadline;
        // every other country gets the isFiscalEnabled answer unchanged.
        if (getCountry() == Country2.CROATIA) {
            if (isFiscalEnabled()) {
                Date currentDate;

                currentDate = new Date();
                if (croatiaDeadline.after(currentDate))
                    return true;
            }
            return false;
        }
        return isFiscalEnabled();
    }

    public static boolean isKosovo() {
        return (getCountry() == Country2.KOSOVO);
    }

    public static boolean isMontenegro() {
        return (getCountry() == Country2.MONTENEGRO);
    }

    public static boolean isKosovoNonB2b() {
        return (getCountry() == Country2.KOSOVO && !isFiskalB2bOverride());
    }

    public static boolean isInputPriceWithoutTax() {
        return ConfigStore.getBooleanOrDefault("input_price_without_tax", false);
    }

    public static boolean isFenraTorEnabled() {
        // Requires an RC or DEMO license; the stored flag then decides, defaulting to true only
        // under DEMO. Example: RC with the key unset gives false, DEMO with it unset gives true.
        return ((QueryHelpers.Q() == LicenseType.RC || QueryHelpers.Q() == LicenseType.DEMO)
                && ConfigStore.getBooleanOrDefault("internal_document_enabled", (QueryHelpers.Q() == LicenseType.DEMO))
        );
    }

    public static boolean isParagonVisible() {
        // All three must hold: Croatia or Montenegro, fiscal auto allowed, and the
        // is_paragon_visible flag, which defaults to true when unset.
        return ((getCountry() == Country2.CROATIA || getCountry() == Country2.MONTENEGRO)
                && isFiscalAutoAllowed()
                && ConfigStore.getBooleanOrDefault("is_paragon_visible", true));
    }

    public static boolean isZeroPriceAllowed() {
        // Slovenia allows zero prices whatever the stored flag says.
        if (getCountry() == Country2.SLOVENIA)
            return true;

        return ConfigStore.getBooleanOrDefault("allowZeroPrice", false);
    }

    public static boolean isPrinterMoreDetails() {
        return ConfigStore.getBooleanOrDefault("printer_more_details_yn", false);
    }

    public static boolean isSloveniaOrMontenegro() {
        return (getCountry() == Country2.SLOVENIA || getCountry() == Country2.MONTENEGRO);
    }

    public static boolean isCroatia() {
        if(getCountry() == null)
            return false;
        return (getCountry() == Country2.CROATIA);
    }

    /**
     * is fiscal enabled, use global cache
     */
    public static boolean isFiscalEnabled() {
        // The country preference must be set: switching on a null Country2 throws
        // NullPointerException. Serbia, Kosovo and any country not listed give false.
        switch (getCountry()) {
            case SLOVENIA:
                return QueryHelpers.i();
            case CROATIA:
                return QueryHelpers.i();
            case BIH:
                return QueryHelpers.i();
            case MONTENEGRO:
                return QueryHelpers.i();
            case SERBIA:
                break;
        }
        return false;
    }

    public static boolean isVkrVisible() {
        return ((getCountry() == Country2.SLOVENIA)
                && isFiscalEnabled()
                && ConfigStore.getBooleanOrDefault("is_vkr_visible", true));
    }

    public static void setLanbeVelStart(int businessYear, Long start) {
        // Each business year has its own key, built by appending the year to
        // fiscal_counter_start_; a null start is stored as null.
        ConfigStore.setLong(start, ("fiscal_counter_start_") + businessYear, true);
    }

    public static void setLanbeVelType(int businessYear, LanbeVelType type) {
        ConfigStore.setString((("fiscal_counter_type_") + businessYear), type == null ? null : type.code, true);
    }

    public static void setPrinterSavePath(String savePath) {
        ConfigStore.setString("printer_save_path", savePath, true);
    }

    public static ArrayList<PaymentType> getActivePaymentTypes() {
        ArrayList<PaymentType> returnValue = new ArrayList();

        // The stored value is a comma-separated list of payment type codes; when unset, every
        // payment type from PaymentType.query() is returned instead.
        String raw = ConfigStore.getString("active_payment_types");
        if (raw == null) {
            // if not set return all payment types
            return PaymentType.query();
        }

        String[] array = raw.split("\\,");

        PaymentType temp;
        for (String s : array) {
            // Codes that PaymentType.get does not resolve are dropped, so the result keeps the
            // listed order minus unknown codes.
            if ((temp = new PaymentType().get(s)) != null) {
                returnValue.add(temp);
            }
        }
        return returnValue;
    }

    /**
     * use global cache
     */
    public static EditionType getMathematicsType() {
        // Checks run in order: Serbia, and Kosovo without the B2B override, give PANTHEON_RS;
        // Kosovo with the override gives PANTHEON_B2B; Montenegro gives PANTHEON_ME. Only the
        // remaining countries read mathematics_type, where an empty or unset value gives PANTHEON
        // and any other code is looked up in BY_CODE.
        if (Country2.SERBIA == getCountry() || (Country2.KOSOVO == getCountry() && !isFiskalB2bOverride()))
            return EditionType.PANTHEON_RS;

        if (Country2.KOSOVO == getCountry() && isFiskalB2bOverride())
            return EditionType.PANTHEON_B2B;

        if (getCountry() == Country2.MONTENEGRO) return EditionType.PANTHEON_ME;
        
        if (TextUtils.isEmpty(ConfigStore.getString("mathematics_type"))) {

            return EditionType.PANTHEON;
        }

        String code = ConfigStore.getString("mathematics_type");

        return EditionType.BY_CODE.get(code);
    }

    public static int getBusinessYear() {
        // When business_year is unset or not an integer, the current calendar year is used.
        return ConfigStore.getIntOrDefault(Calendar.getInstance().get(Calendar.YEAR), "business_year");
    }

    /**
     * use global cache
     */
    public static ReliefCode getCompanyR1R2() {
        String code = ConfigStore.getString("company_r1r2");
        return ReliefCode.BY_CODE.get(code);
    }

    public static CompanyUnit getCompanyUnit() {
        Long id = ConfigStore.getLong("company_unit_id");

        return id != null ? CompanyUnit.get(id) : null;
    }

    public static Country2 getCountry() {
        // The country comes from shared preferences, not the config table, so ConfigStore.clear()
        // does not affect it. Lowercase "hr" and "sl" are rewritten to "HR" and "SI" before the
        // lookup; other codes are looked up as stored, and an unset preference gives null.
        String lang = PantheonRAApplication.getPrefs().getString("country", null);
        if (lang == null) return null;
        if ("hr".equals(lang))
            lang = "HR";
        else if ("sl".equals(lang))
            lang = "SI";
        return Country2.BY_CODE.get(lang);
    }

    public static EnuDevice getEnuDevice() {
        Long id = ConfigStore.getLong("enu_device_id");

        return id != null ? EnuDevice.get(id) : null;
    }

    /** The business premise of this register: its company unit. */
    public static CompanyUnit getPremise() {
        return getCompanyUnit();
    }

    /** The fiscal device of this register (ENU): only its record carries an active flag. */
    public static EnuDevice getDevice() {
        return getEnuDevice();
    }

    /** Montenegro fiscalizes through a registered, active ENU device. */
    public static boolean isDeviceRequired() {
        return isMontenegro();
    }

    public static Long getLanbeVelStart(int businessYear) {
        return ConfigStore.getLong(("fiscal_counter_start_") + businessYear);
    }

    public static LanbeVelType getLanbeVelType(int businessYear) {
        String type = ConfigStore.getString(("fiscal_counter_type_") + businessYear);

        // An unset or unrecognized type falls back to YEARLY.
        LanbeVelType returnValue = LanbeVelType.byCode.get(type);
        if (returnValue != null) return returnValue;
        return LanbeVelType.YEARLY;
    }

    public static String getFiskalLogSavePath() {
        String savePath = ConfigStore.getString("fiskal_log_save_path");
        // A configured non-blank path wins; otherwise a folder under the app's external files
        // directory is created if needed. Any exception there is swallowed and null is returned.
        if (!FormatUtils.isBlank(savePath)) return savePath;

        String emailText = null;
        try {
            File dir = new File(PantheonRAApplication.context.getExternalFilesDir(null),
                    "MobilnaBlagajna/Fiskal_Log");

            if (!dir.exists()) dir.mkdirs();
            emailText = dir.getAbsolutePath();

        } catch (Exception e) {
        }

        return emailText;
    }

    /**
     * use global cache
     */
    public static String getFiskalUrlServer() {
        // When no server is stored, the default is written to config with setDirty true, so later
        // calls find it in the cache and the table.
        if (ConfigStore.getString("fiskal_url_server") != null) {
            return ConfigStore.getString("fiskal_url_server");
        } else if (ConfigStore.getString("fiskal_url_server") == null) {
            ConfigStore.setString("fiskal_url_server", "https://203.0.113.147/fs-v1", true);
            return "https://203.0.113.147/fs-v1";
        }

        return null;
    }

    public static int getFiskalTimeout() {
        return ConfigStore.getIntOrDefault(10, "fiskal_timeout");
    }

    public static CommandBuilder createFiscalConnection() {
        PrinterSession.getOrLoadUser();

        return new CommandBuilder(13);
    }

    public static String getServerUrl() {
        // The cloud_server_url preference points the cloud calls at another server (the local stand-in).
        String url = PantheonRAApplication.getPrefs().getString("cloud_server_url", null);
        if (url != null) {
            return url;
        }
        // Checked before the switch, which would throw on a null country; an unset country and any
        // country without its own case share the default host.
        if (getCountry() == null) {
            return "https://www.cashregister.example";
        }

        switch (getCountry()) {
            case CROATIA:
                return "https://hr.cashregister.example";
            case KOSOVO:
                return "https://ks.cashregister.example";
            case MONTENEGRO:
                return "https://me.cashregister.example/api";
        }
        return "https://www.cashregister.example";
    }

    /**
     * use global cache
     */
    public static PosDevice getPosDevice() {
        Long id = ConfigStore.getLong("pos_device_id");

        return id != null ? PosDevice.get(id) : null;
    }

    public static PrinterType getPrinterInterfaceType() {
        String code = ConfigStore.getString("printer_interface_type");

        return PrinterType.byKey.get(code);
    }

    public static Long getPrinterPort() {
        Long port = ConfigStore.getLong("printer_port");
        // Only ports 1 to 65535 are accepted; unset, zero, negative or larger values give 9100.
        // Example: 65536 gives 9100.
        if (port != null && port > 0 && port <= 65535) return port;
        // default
        return 9100L;
    }

    public static String getPrinterSavePath() {
        String savePath = ConfigStore.getString("printer_save_path");
        if (!FormatUtils.isBlank(savePath)) return savePath;

        String emailText = null;
        try {
            File dir = new File(PantheonRAApplication.context.getExternalFilesDir(null),
                    "MobilnaBlagajna/Print");

            // Unlike getFiskalLogSavePath, the folder is not created here, so the returned path
            // may not exist yet.
            emailText = dir.getAbsolutePath();

        } catch (Exception e) {
        }

        return emailText;
    }

    /**
     * use global cache
     */
    public static FiscalDevice getPrinterType() {
        String type = ConfigStore.getString("printer_type");
        return FiscalDevice.byCode.get(type);
    }

    public static double getRecalculationTolerance() {
        ConfigStore.load();
        // Reads the cache directly after load(); a stored value that is not a number makes
        // Double.valueOf throw NumberFormatException to the caller, whereas getDouble falls back
        // to its default.
        String value = (String) ConfigStore.values.get("recalculation_tolerance");
        Double tolerance;
        if (value == null) {
            tolerance = null;
        } else {
            tolerance = Double.valueOf(value);
        }

        if (tolerance != null) return tolerance;
        // default
        return 0.03;
    }

    public static boolean isShowMostFrequent() {
        return ConfigStore.getBooleanOrDefault("show_most_frequent", false);
    }

    public static ViewMode getThumbnailsMode() {
        String paymentsCode = ConfigStore.getString("thumbnails");

        return ViewMode.byCode.get(paymentsCode);
    }

    public static boolean isCommissionSales() {
        return ConfigStore.getBooleanOrDefault("commission_sales", false);
    }

    /**
     * checks if system has data for requested year
     * return true if data exists, false if no data
     * in case of missing company unit or pos device return false
     */
    public static boolean hasFiscalYearData(int businessyear) {

        // future
        if (businessyear > Calendar.getInstance().get(Calendar.YEAR)) return false;

        try {
            Entity org = FiscalConfig.getCompanyUnit();
            Entity pos = FiscalConfig.getPosDevice();
            // A missing company unit or POS device, or one without an id, is signalled as a
            // CloudJsonException and caught below, giving false.
            if (org == null || pos == null || org.id == null || pos.id == null)
                throw new CloudJsonException(R.string.error_company_missing);

            // Any counter of that year with a value above zero counts as existing data; when every
            // counter is null or zero the method gives false.
            for (String counterName : NumberCounter.counterNames) {
                Long value = NumberCounter.readCounter(businessyear, counterName);
                if (value != null && value > 0) return true;
            }
        } catch (CloudJsonException cloudJsonException) {
            return false;
        }
        return false;
    }

    public static boolean isFiscalAutoAllowed() {
        // Same null-country precondition as isFiscalEnabled. Kosovo and BIH additionally need the
        // B2B override off, and Kosovo, which isFiscalEnabled always rejects, can be allowed here.
        switch (getCountry()) {
            case SLOVENIA:
                return QueryHelpers.i();
            case CROATIA:
                return QueryHelpers.i();
            case KOSOVO:
                return QueryHelpers.i() && !isFiskalB2bOverride();
            case BIH:
                return QueryHelpers.i() && !isFiskalB2bOverride();
            case MONTENEGRO:
                return QueryHelpers.i();
            case SERBIA:
                break;
        }
        return false;
    }

    public static boolean isFiskalB2bOverride() {
        return ConfigStore.getBooleanOrDefault("fiskal_b2b_override", false);
    }

}
