/*
 * Static accessors map each setting onto a string key in ConfigStore. Enum settings are stored as
 * their codes, and entity settings as ids that are looked up again on every read. The selected
 * country is the exception: it lives directly in the application SharedPreferences, and getCountry
 * feeds the per-country answers for maker ids, server URLs, billing configuration, printing and
 * fiscal features. The fiscal switches combine a stored flag with License.checkFiscalize or the
 * license type, so they are re-evaluated on each call. Apart from constants and a few fixed
 * answers, nothing is kept in memory. A few setters take no commit flag, or ignore it, and always
 * commit.
 */
package eu.ralsaren.pantheonra.config;

import android.text.TextUtils;

import app.config.ConfigStore;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.businesslogic.NumberCounter;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.enums.BillingConfigurationType;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.enums.CustomTimeAutoBackup;
import eu.ralsaren.pantheonra.enums.LanbeVelType;
import eu.ralsaren.pantheonra.enums.PrinterInterface;
import eu.ralsaren.pantheonra.enums.PrinterModel;
import eu.ralsaren.pantheonra.enums.PrinterType;
import eu.ralsaren.pantheonra.enums.R1R2;
import eu.ralsaren.pantheonra.enums.ScaleModel;
import eu.ralsaren.pantheonra.enums.StornoType;
import eu.ralsaren.pantheonra.enums.Thumbnails;
import eu.ralsaren.pantheonra.enums.versionType;
import eu.ralsaren.pantheonra.security.License;
import eu.ralsaren.pantheonra.security.LicenseType;
import eu.ralsaren.pantheonra.security.Login;
import eu.ralsaren.pantheonra.util.Format;
import eu.ralsaren.pantheonra.view.support.HelpFactory;
import eu.ralsaren.pantheonra.view.support.HelpProductionFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Static access to application settings. Most values are read and written under fixed
 * ConfigStore keys, and each setter's commit flag is passed through unchanged. Several
 * answers are derived from the country stored in the preferences or from the license, so they can
 * change whenever either changes.
 */
public class Config {
	/**
	 * javac inlines compile-time constants such as this one, VERSION_NAME, PRODUCTION and AUTOTEST
	 * into the classes that use them. A new value only reaches callers that are recompiled as
	 * well.
	 */
	public static final int VERSION_CODE = 72;
	/**
	 * The value carries a trailing space, and callers receive it exactly as written.
	 */
	public static final String VERSION_NAME ="3697 ";
	private static final String MAKER_ID_SI = "87965399";
	private static final String MAKER_ID_HR = "27335921579";
	/**
	 * Serbia, Montenegro and Kosovo alias the Slovenian maker id, so getMakerOib returns the same
	 * string for all four countries; only Croatia has its own.
	 */
	private static final String MAKER_ID_RS = MAKER_ID_SI;
	private static final String MAKER_ID_ME = MAKER_ID_SI;
	private static final String MAKER_ID_XK = MAKER_ID_SI;
	/**
	 * Monitor and server bases come in per-country pairs. The A1 pair further down replaces the
	 * Slovenian one only for that version type.
	 */
	private static final String MONITOR_URL_SL = "https://www.pos-service.example";
	private static final String MONITOR_URL_HR = "https://hr.pos-service.example";
	private static final String MONITOR_URL_RS = "https://www.pos-service.example";
	private static final String MONITOR_URL_ME = "https://me.pos-service.example/api";
	private static final String MONITOR_URL_XK = "https://ks.pos-service.example";
	private static final String SERVER_URL_SL = "https://www.pos-service.example";
	private static final String SERVER_URL_HR = "https://hr.pos-service.example";
	private static final String SERVER_URL_RS = "https://www.pos-service.example";
	private static final String SERVER_URL_ME = "https://me.pos-service.example/api";
	private static final String SERVER_URL_XK = "https://ks.pos-service.example";
	private static final String SERVER_A1_URL_SL = "https://www.pos-service.example";
	private static final String MONITOR_A1_URL_SL = "https://www.pos-service.example";
	private static final String GOOGLE_REFERER = "www.vendor.example";
	private static String LOG = "Config";

	private static final String PREF_COUNTRY = "country";

	private static final Date SI_FISKAL_DATE;

	static {
		// Calendar.set with six arguments uses a zero-based month and leaves the millisecond field
		// untouched. The stored instant therefore keeps the milliseconds of the moment the class
		// was loaded, in the default time zone of that moment.
		Calendar cal = Calendar.getInstance();
		cal.set(2016, 0, 2, 0, 0, 0);
		SI_FISKAL_DATE = cal.getTime();
	}

	public static Country getCountry() {
		// The key is read from the application preferences, not ConfigStore, and a missing key
		// returns null. Methods that switch on the country test for null first, because switching
		// on a null enum throws NullPointerException.
		String countryCode = PantheonRAApplication.getPrefs().getString(PREF_COUNTRY, null);
		if(countryCode == null) return null;

		// stare kode (hr, sl) pretvori v HR, SI
		if("hr".equals(countryCode)) {
			// Older lowercase codes are rewritten before lookup; for example, a stored hr becomes
			// HR and sl becomes SI. Every other value goes to Country.fromCode unchanged.
			countryCode = "HR";
		} else if("sl".equals(countryCode)) {
			countryCode = "SI";
		}

		return Country.fromCode(countryCode);
	}

	public static void setCountry(Country value, boolean commit) {
		// value must not be null because getCode is called on it. With commit set,
		// SharedPreferences.commit writes synchronously and reports success; otherwise apply
		// updates memory at once and writes to disk in the background.
		if (commit)
			PantheonRAApplication.getPrefs().edit().putString(PREF_COUNTRY, value.getCode()).commit();
		else
			PantheonRAApplication.getPrefs().edit().putString(PREF_COUNTRY, value.getCode()).apply();
	}

	public static final boolean PRODUCTION = false;
	public static final boolean AUTOTEST = false;

	/**
	 * This and the other fixed answers (getApiVersion, isPosTerminalPrintSlip, isPriceChange,
	 * isInvoiceChange, isStorage, getStornoType) read no stored setting. Changing them takes a
	 * code change.
	 */
	public static boolean isLogEnabled() {
		return true;
	}

	public static String getApiVersion() {
		return "1.1";
	}

	private static String getMainServerUlr() {
		// With no country stored, the Slovenian URL is returned. The same fallback closes the
		// method for any enum value outside the five listed cases.
		if(getCountry() == null)	{
			return getSloTelekomServerUrl();
		}

		// getCountry is read again here, so a second preferences lookup decides the branch.
		switch (getCountry()) {
			case CROATIA:
				return SERVER_URL_HR;
			case SLOVENIA:
				return getSloTelekomServerUrl();
			case SERBIA:
				return SERVER_URL_RS;
			case KOSOVO:
				return SERVER_URL_XK;
			case MONTENEGRO:
				return SERVER_URL_ME;
		}
		return getSloTelekomServerUrl();
	}

	private static String getSloTelekomServerUrl() {
		// Only the version type chooses between the two Slovenian server URLs. The A1 constant is
		// used when versionType.type equals TELEKOM_A1, and the regular one otherwise.
		return (versionType.type == versionType.VersionType.TELEKOM_A1) ? SERVER_A1_URL_SL : SERVER_URL_SL;

	}

	/**
	 * DEV_IP is the base for every public URL builder below: the API paths, the download path and
	 * the monitor host.
	 */
	private static String DEV_IP = "https://dev.vendor.example";
	private static String AUTOTEST_IP = "http://203.0.113.29:8080/";

	/**
	 * Api path without version.
 	 */
	public static String getUnversionedApiUrl(String service) {
		// Example: service users yields DEV_IP followed by /api/users, with no version segment.
		// service is inserted as given, so a leading slash in it would produce a double slash.
		return DEV_IP + "/api/" + service;
	}

	/**
	 * Append version to the api path.
	 */
	public static String getApiUrl(String service) {
		// Example: service sync yields DEV_IP followed by /api/1.1/sync. The segment comes from
		// getApiVersion, so changing that method moves every versioned URL together.
		String version = getApiVersion();
		return DEV_IP + "/api/" + version + "/" + service;
	}

	public static String getDownloadUrl(int versionCode) {
		// The version code goes into the file name just before the .apk suffix. For example, 72
		// gives a file ending in _72.apk under /static/ on DEV_IP.
		return DEV_IP + "/static/PantheonRAPlay_" + versionCode + ".apk";
	}

	public static String getMonitorHost() {
		// Returns DEV_IP itself, the same base the API and download URLs use.
		return DEV_IP;
	}

	private static String getSloTelekomMonitorUrl() {
		// Same choice as getSloTelekomServerUrl, but between the two Slovenian monitor constants.
		return (versionType.type == versionType.VersionType.TELEKOM_A1) ? MONITOR_A1_URL_SL : MONITOR_URL_SL;
	}

	public static String getNextGeneration() {
		return ConfigStore.getString("next_generation");
	}

	public static void setNextGeneration(String value, boolean commit) {
		ConfigStore.setString("next_generation", value, commit);
	}

	public static String getNextLicenseGeneration() {
		return ConfigStore.getString("next_license_generation");
	}

	public static void setNextLicenseGeneration(String value, boolean commit) {
		ConfigStore.setString("next_license_generation", value, commit);
	}

	public static String getLastSyncText() {
		return ConfigStore.getString("last_sync_text");
	}

	public static void setLastSyncText(String value, boolean commit) {
		ConfigStore.setString("last_sync_text", value, commit);
	}

	/**
	 * The backup timestamp setters take no commit flag and always write synchronously. Each of the
	 * three backup channels has its own key.
	 */
	public static void setCloudBackupTimestamp(Date timestamp) {
		ConfigStore.setDateTime("cloud_backup_timestamp", timestamp, true);
	}

	public static Date getCloudBackupTimestamp() {
		return ConfigStore.getDateTime("cloud_backup_timestamp");
	}

	public static void setUsbBackupTimestamp(Date timestamp) {
		ConfigStore.setDateTime("usb_backup_timestamp", timestamp, true);
	}

	public static Date getUsbBackupTimestamp() {
		return ConfigStore.getDateTime("usb_backup_timestamp");
	}

	public static void setEmailBackupTimestamp(Date timestamp) {
		ConfigStore.setDateTime("email_backup_timestamp", timestamp, true);
	}

	public static Date getEmailBackupTimestamp() {
		return ConfigStore.getDateTime("email_backup_timestamp");
	}

	/**
	 * Resolution mirrors getMainServerUlr: no country, or one outside the listed cases, falls back
	 * to the Slovenian id.
	 */
	public static String getMakerOib() {
		if(getCountry() == null)	{
			return MAKER_ID_SI;
		}

		switch (getCountry()) {
		case CROATIA:
			return MAKER_ID_HR;
		case SLOVENIA:
			return MAKER_ID_SI;
		case SERBIA:
			return MAKER_ID_RS;
		case KOSOVO:
			return MAKER_ID_XK;
		case MONTENEGRO:
			return MAKER_ID_ME;
		}
		return MAKER_ID_SI;
	}


	public static String getCompanyOib() {
		return ConfigStore.getString("company_oib");
	}

	public static void setCompanyOib(String value, boolean commit) {
		ConfigStore.setString("company_oib", value, commit);
	}

	public static String getCompanyName() {
		return ConfigStore.getString("company_name");
	}

	public static void setCompanyName(String value, boolean commit) {
		ConfigStore.setString("company_name", value, commit);
	}

	public static String getCompanyAddress() {
		return ConfigStore.getString("company_address");
	}

	public static void setCompanyAddress(String value, boolean commit) {
		ConfigStore.setString("company_address", value, commit);
	}

	public static String getCompanyTown() {
		return ConfigStore.getString("company_town");
	}

	public static void setCompanyTown(String value, boolean commit) {
		ConfigStore.setString("company_town", value, commit);
	}

	public static String getCompanyCountry() {
		return ConfigStore.getString("company_country");
	}

	public static void setCompanyCountry(String value, boolean commit) {
		ConfigStore.setString("company_country", value, commit);
	}

	public static String getCompanyMB() {
		return ConfigStore.getString("company_mb");
	}

	public static void setCompanyMB(String value, boolean commit) {
		ConfigStore.setString("company_mb", value, commit);
	}

	public static boolean isCommissionSales() {
		// This read passes an explicit default of false. Boolean reads below that pass no default
		// rely on ConfigStore's own default.
		return ConfigStore.getBoolean("commission_sales", false);
	}

	public static boolean isCompanyVat() {
		return ConfigStore.getBoolean("company_vat");
	}

	public static void setCompanyVat(boolean value, boolean commit) {
		ConfigStore.setBoolean("company_vat", value, commit);
	}

	public static boolean isCompanyVatCheck() {
		return ConfigStore.getBoolean("vat_notification_switch");
	}

	public static void setCompanyVatCheck(boolean value, boolean commit) {
		ConfigStore.setBoolean("vat_notification_switch", value, commit);
	}

	public static void setCompanyVatCheckTime(long value, boolean commit) {
		ConfigStore.setLong("company_vat_check_time", value, commit);
	}
	/**
	 * Returns a boxed Long that is null when nothing was saved, the same case the entity getters
	 * below check for. Unboxing it directly at a call site can throw.
	 */
	public static Long getCompanyVatCheckTime() {
		return ConfigStore.getLong("company_vat_check_time");
	}

    public static void setLicenseSerialNo(String value, boolean commit) {
        ConfigStore.setString("license_serial_number", value, commit);
    }

    public static String getLicenseSerialNo() {
        return ConfigStore.getString("license_serial_number");
    }

	public static void setInputPriceWithoutTax(boolean value, boolean commit) {
		ConfigStore.setBoolean("input_price_without_tax", value, commit);
	}
	public static boolean isInputPriceWithoutTax() {
		// Defaults to false until the setter has stored a value.
		return ConfigStore.getBoolean("input_price_without_tax", false);
	}



	public static R1R2 getCompanyR1R2() {
		// The enum is stored by its code. What a missing or unknown code maps to is left to
		// R1R2.fromCode.
		return R1R2.fromCode(ConfigStore.getString("company_r1r2"));
	}

	public static void setCompanyR1R2(R1R2 value, boolean commit) {
		// Passing null stores null instead of calling getCode, which clears the setting. The
		// printer, scale, thumbnail and backup-period enum setters follow the same pattern.
		ConfigStore.setString("company_r1r2", value == null ? null : value.getCode(), commit);
	}

	public static String getCompanyEmail() {
		return ConfigStore.getString("company_email");
	}

	public static void setCompanyEmail(String value, boolean commit) {
		ConfigStore.setString("company_email", value, commit);
	}

	/**
	 * Default: aktualno leto.
	 */
	public static int getBusinessYear() {
		// The fallback year is computed on each call, so with nothing stored the answer changes
		// when the calendar year rolls over.
		return ConfigStore.getInteger("business_year", Calendar.getInstance().get(Calendar.YEAR));
	}

	public static void setBusinessYear(int value, boolean commit) {
		ConfigStore.setInteger("business_year", value, commit);
	}

	public static String getCompanyBankAccount() {
		return ConfigStore.getString("company_bank_account");
	}

	public static void setCompanyBankAccount(String value, boolean commit) {
		ConfigStore.setString("company_bank_account", value, commit);
	}

	private static final String FISKAL_URL_PROD = "https://213.149.97.147/fs-v1";
	public static String getFiskalServerUrl() {
		// A stored URL is returned as is. The first call that finds none saves the built-in
		// default with a synchronous commit and returns it, so every later read finds a stored
		// value.
		String url = ConfigStore.getString("fiskal_url_server");
		if(url != null)
			return ConfigStore.getString("fiskal_url_server");
		else {
			setFiskalServerUrl(FISKAL_URL_PROD, true);
			return FISKAL_URL_PROD;
		}

	}

	public static void setFiskalServerUrl(String value, boolean commit) {
		// Writes only when no URL is stored yet. Once getFiskalServerUrl or an earlier call has
		// saved one, this setter leaves the stored URL unchanged whatever value is passed.
		String url = ConfigStore.getString("fiskal_url_server");
		if (url == null)
			ConfigStore.setString("fiskal_url_server", value, commit);

	}

    public static boolean checkCustomFiskalServerStatus() {
        // Reads use_custom_fiskal_url, the flag setFiskalServerStatus writes. It is kept
        // separately from the stored URL.
        return ConfigStore.getBoolean("use_custom_fiskal_url");
    }

    public static void setFiskalServerStatus(boolean value, boolean commit) {
        ConfigStore.setBoolean("use_custom_fiskal_url", value, commit);
    }

	public static CompanyUnit getCompanyUnit() {
		// Only the id is stored. The unit is fetched through CompanyUnit.get on every call, and a
		// missing id gives null without a lookup.
		Long id = ConfigStore.getLong("company_unit_id");
		return (id != null ? CompanyUnit.get(id) : null);
	}

    public static void setCompanyUnit(CompanyUnit value, boolean commit) {
        // value must be non-null because its id field is read directly. The same holds for
        // setPosDevice and setEnuDevice.
        ConfigStore.setLong("company_unit_id", value.id, commit);
    }

	public static PosDevice getPosDevice() {
		Long id = ConfigStore.getLong("pos_device_id");
		return (id != null ? PosDevice.get(id) : null);
	}

    public static void setPosDevice(PosDevice value, boolean commit) {
        ConfigStore.setLong("pos_device_id", value.id, commit);
    }

	/**
	 * Both the license and the stored "fiskal_active" flag must allow obvimex, and the
	 * license is checked on every call.
	 */
	public static boolean isFiskalActive() { return (License.checkFiscalize() && ConfigStore.getBoolean("fiskal_active"));}
	/**
	 * Like isFiskalActive but false for Kosovo, where obvimex goes through hardware (see
	 * isFiskalHardware). The Slovenia and Croatia features below depend on this variant.
	 */
	public static boolean isSoftwareFiskalActive() { return (License.checkFiscalize() && ConfigStore.getBoolean("fiskal_active") && getCountry() != Country.KOSOVO);}
	/**
	 * In Croatia, unit registration applies only while the device clock is before
	 * DATE_2017_JULY_1. Other countries need only software obvimex.
	 */
	public static boolean isFiskalCompanyUnitRegistration(){
		if(getCountry() == Country.CROATIA)
			return (isSoftwareFiskalActive() && DATE_2017_JULY_1.after(new Date()));
		else
			return isSoftwareFiskalActive();}
	// hardverski FN
	public static boolean isFiskalHardware() {
		// Hardware obvimex is decided by country alone, and only Kosovo uses it.
		return (getCountry() == Country.KOSOVO);
	}
	public static boolean isFiskalHardwareWithB2BCheck() {
		// True only for Kosovo without the B2B override. That is the same condition under which
		// getBillingConfigurationType returns PANTHEON_RS for Kosovo.
		return (getCountry() == Country.KOSOVO && !isFiskalB2B());
	}

	public static void setFiskalActive(boolean value, boolean commit) {
		ConfigStore.setBoolean("fiskal_active", value, commit);
	}

	public static int getFiskalTimeout() {
		// Defaults to 10 when nothing is stored. The unit is decided by the code that consumes the
		// value.
		return ConfigStore.getInteger("fiskal_timeout", 10);
	}

	public static void setFiskalTimeout(int value, boolean commit) {
		ConfigStore.setInteger("fiskal_timeout", value, commit);
	}

	public static boolean isFiskalInProduction() {
		return ConfigStore.getBoolean("fiskal_in_production");
	}

	public static String getFiskalKeyStore() {
		return ConfigStore.getString("fiskal_keystore");
	}

	public static void setFiskalKeyStore(String value, boolean commit) {
		ConfigStore.setString("fiskal_keystore", value, commit);
	}

	public static String getFiskalPassword() {
		return ConfigStore.getString("fiskal_password");
	}

	public static void setFiskalPassword(String value, boolean commit) {
		ConfigStore.setString("fiskal_password", value, commit);
	}

	/**
	 * The stored veto only counts while software obvimex is active, so it is always false
	 * for Kosovo.
	 */
	public static boolean isFiskalVeto() {
		return (ConfigStore.getBoolean("fiskal_veto") && isSoftwareFiskalActive());
	}

	public static void setFiskalVeto(boolean value, boolean commit) {
		ConfigStore.setBoolean("fiskal_veto", value, commit);
	}

	public static boolean isAutoCashRegClose() {
		return  ConfigStore.getBoolean("auto_cash_reg_close");
	}

	public static void setAutoCashRegClose(boolean value, boolean commit) {
		ConfigStore.setBoolean("auto_cash_reg_close", value, commit);
	}

	public static Date getLastFiscalReportTime() {
		return ConfigStore.getDateTime("fiskal_report_datetime");
	}

	public static void setLastFiscalReportTime(Date value, boolean commit) {
		ConfigStore.setDateTime("fiskal_report_datetime", value, commit);
	}

	public static boolean isFiskalB2B() {
		// Defaults to false. Only the Kosovo branches of isFiskalHardwareWithB2BCheck and
		// getBillingConfigurationType consult it here.
		return ConfigStore.getBoolean("fiskal_b2b_override", false);
	}

	public static void setFiskalB2B(boolean value, boolean commit) {
		ConfigStore.setBoolean("fiskal_b2b_override", value, commit);
	}

	/**
	 * The stored flag only counts while software obvimex is active.
	 */
	public static boolean isFiskalBackgroundAuto() {
		return (ConfigStore.getBoolean("fiskal_background_auto") && isSoftwareFiskalActive());
	}

	public static void setFiskalBackgroundAuto(boolean value, boolean commit) {
		ConfigStore.setBoolean("fiskal_background_auto", value,commit);
	}

	public static Date getFiskalBackgroundAutoTime() {
		return ConfigStore.getDateTime("fiskal_background_auto_time");
	}

	public static void setFiskalBackgroundAutoTime(Date value, boolean commit) {
		ConfigStore.setDateTime("fiskal_background_auto_time", value, commit);
	}

	public static boolean isFiskalOverProxy() {
		return ConfigStore.getBoolean("fiskal_over_proxy");
	}

	public static String getFiskalAlternateDemoVAT() {

		return ConfigStore.getString("fiskal_alternate_vat");
	}

	public static void setFiskalAlternateDemoVAT(String value, boolean commit) {
		ConfigStore.setString("fiskal_alternate_vat", value, commit);
	}

	public static String getFiscalInvoiceUrlRS() {
		return ConfigStore.getString("fiscal_invoice_url_rs");
	}

	public static void setFiscalInvoiceUrlRS(String url, boolean commit) {
		ConfigStore.setString("fiscal_invoice_url_rs", url, commit);
	}

	public static String getFiscalTaxUrlRS() {
		return ConfigStore.getString("fiscal_tax_url_rs");
	}

	public static void setFiscalTaxUrlRS(String url, boolean commit) {
		ConfigStore.setString("fiscal_tax_url_rs", url, commit);
	}

	public static String getFiscalPingUrlRS() {
		return ConfigStore.getString("fiscal_ping_url_rs");
	}

	public static void setFiscalPingUrlRS(String url, boolean commit) {
		ConfigStore.setString("fiscal_ping_url_rs", url, commit);
	}

	public static String getFiscalPacRS() {
		return ConfigStore.getString("fiscal_pac_rs");
	}

	public static void setFiscalPacRS(String url, boolean commit) {
		ConfigStore.setString("fiscal_pac_rs", url, commit);
	}

	public static boolean getFiscalLpfrRS() {
		// Both Serbian mode flags, this one and fiscal_training, default to false when never set.
		return ConfigStore.getBoolean("fiscal_lpfr", false);
	}

	public static void setFiscalLpfrRS(boolean start, boolean commit) {
		ConfigStore.setBoolean("fiscal_lpfr", start, commit);
	}

    public static boolean getFiscalTrainingRS() {
        return ConfigStore.getBoolean("fiscal_training", false);
    }

    public static void setFiscalTrainingRS(boolean start, boolean commit) {
        ConfigStore.setBoolean("fiscal_training", start, commit);
    }
	public static Date getLastTaxRateSyncRS() {
		return ConfigStore.getDateTime("last_tax_rate_sync_rs");
	}

	public static void setLastTaxRateSyncRS(Date lastTaxRateSyncRS, boolean commit) {
		ConfigStore.setDateTime("last_tax_rate_sync_rs", lastTaxRateSyncRS, commit);
	}

	public static LanbeVelType getLanbeVelType(int year) {
		// Each year has its own key, formed by appending the year number to fiscal_counter_type_,
		// so settings for different years never overwrite each other.
		String code = ConfigStore.getString("fiscal_counter_type_" + year);
		LanbeVelType type = LanbeVelType.fromCode(code);
		// When fromCode yields null, YEARLY is returned, so a year that was never configured reads
		// as yearly.
		return type != null ? type : LanbeVelType.YEARLY;
	}

	public static void setLanbeVelType(int year, LanbeVelType type, boolean commit) {
		ConfigStore.setString("fiscal_counter_type_" + year , type == null ? null : type.getCode(), commit);
	}

	public static Long getLanbeVelStartNumber(int year) {
		// Uses a parallel per-year key. The result is null when no start number was saved for that
		// year.
		return ConfigStore.getLong("fiscal_counter_start_" + year);
	}

	public static  void setLanbeVelStartNumber(int year, Long startNumber, boolean commit) {
		ConfigStore.setLong("fiscal_counter_start_" + year, startNumber, commit);
	}

	/**
	 * Deletes both the type and the start number for that year, so getLanbeVelType falls back
	 * to YEARLY and the start number no longer resolves to a stored value.
	 */
	public static  void removeLanbeVelSettings(int year, boolean commit) {
		ConfigStore.deleteConfig("fiscal_counter_type_" + year , commit);
		ConfigStore.deleteConfig("fiscal_counter_start_" + year, commit);
	}

	public static boolean isLanbeVelSettingsLocked(int year) {
		// Years after the current calendar year are never locked. The current year or a past one
		// locks as soon as NumberCounter reports any counter for it.
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		if(year > currentYear) {
			return false;
		}
		try {
			// A BusinessError from the counter lookup is caught and the method falls through to
			// false, so the year reads as unlocked.
			if (NumberCounter.hasAnyCounterInYear(year))
				return true;
		}catch (BusinessError e) {
		}
		return false;
	}


	public static PrinterModel getPrinterModel() {
		return PrinterModel.fromCode(ConfigStore.getString("printer_model"));
	}

	public static void setPrinterModel(PrinterModel value, boolean commit) {
		ConfigStore.setString("printer_model", value == null ? null : value.getCode(), commit);
	}

	public static PrinterType getPrinterType() {
		return PrinterType.fromCode(ConfigStore.getString("printer_type"));
	}

	public static void setPrinterType(PrinterType value, boolean commit) {
		ConfigStore.setString("printer_type", value == null ? null : value.getCode(), commit);
	}

	public static int getPrinterFeed() {
		// Defaults to 0 when never set.
		return ConfigStore.getInteger("printer_feed", 0);
	}

	public static void setPrinterFeed(int value, boolean commit) {
		ConfigStore.setInteger("printer_feed", value, commit);
	}

	public static boolean isPrinterCutter() {
		return ConfigStore.getBoolean("printer_cutter");
	}

	public static void setPrinterCutter(boolean value, boolean commit) {
		ConfigStore.setBoolean("printer_cutter", value, commit);
	}

	public static String getPrinterCutterHex() {
		return ConfigStore.getString("printer_cutter_hex");
	}

	public static String getPrinterDrawerHex() {
		return ConfigStore.getString("printer_drawer_hex");
	}

	public static boolean isPrinterDrawer() {
		// Unlike most printer flags here, the drawer flag defaults to true.
		return ConfigStore.getBoolean("printer_drawer_yn", true);
	}

	public static void setPrinterDrawer(boolean value, boolean commit) {
		ConfigStore.setBoolean("printer_drawer_yn", value, commit);
	}

	public static String getPrinterInitHex() {
		return ConfigStore.getString("printer_init_hex");
	}

	public static String getPrinterResetHex() {
		return ConfigStore.getString("printer_reset_hex");
	}

	public static boolean isPrinterHrSlova() {
		return ConfigStore.getBoolean("printer_hr_slova");
	}

	public static void setPrinterHrSlova(boolean value, boolean commit) {
		ConfigStore.setBoolean("printer_hr_slova", value, commit);
	}

	public static String getPrinterBillHeader() {
		return ConfigStore.getString("printer_bill_header");
	}

	public static void setPrinterBillHeader(String value, boolean commit) {
		ConfigStore.setString("printer_bill_header", value, commit);
	}

	public static String getPrinterBillFooter() {
		return ConfigStore.getString("printer_bill_footer");
	}

	public static void setPrinterBillFooter(String value, boolean commit) {
		ConfigStore.setString("printer_bill_footer", value, commit);
	}
	public static void setNonFiscalText(String value, boolean commit) {
		ConfigStore.setString("non_fiscal_text", value, commit);
	}

	public static String getNonFiscalText() {
		return ConfigStore.getString("non_fiscal_text");
	}

	public static void setPrintNonFiscalText(boolean value, boolean commit) {
		ConfigStore.setBoolean("print_non_fiscal_text", value, commit);
	}
	public static Boolean isPrintNonFiscalText() {
		return ConfigStore.getBoolean("print_non_fiscal_text");
	}

	public static String getPrinterBillLogoPictureUid() {
		return ConfigStore.getString("printer_bill_logo_picture_uid");
	}

	public static void setPrinterBillLogoPictureUid(String value, boolean commit) {
		ConfigStore.setString("printer_bill_logo_picture_uid", value, commit);
	}

	public static boolean getPrinterBillLogoCentered() {
		return ConfigStore.getBoolean("printer_bill_logo_centered");
	}

	public static void setPrinterBillLogoCentered(Boolean value, boolean commit) {
		ConfigStore.setBoolean("printer_bill_logo_centered", value, commit);
	}

	public static PrinterInterface getPrinterInterfaceType() {
		return PrinterInterface.fromCode(ConfigStore.getString("printer_interface_type"));
	}

	public static void setPrinterInterfaceType(PrinterInterface value, boolean commit) {
		ConfigStore.setString("printer_interface_type", value == null ? null : value.getCode(), commit);
	}

    public static String getPrinterAddress() {
        return ConfigStore.getString("printer_address");
    }

    public static void setPrinterAddress(String address, boolean commit) {
        ConfigStore.setString("printer_address", address, commit);
    }

    public static String getPrinterUsbAddress() {
        return ConfigStore.getString("printer_usb_address");
    }

    public static void setPrinterUsbAddress(String address, boolean commit) {
        ConfigStore.setString("printer_usb_address", address, commit);
    }

    public static Long getPrinterPort() {
        return ConfigStore.getLong("printer_port");
    }

    public static void setPrinterPort(Long port, boolean commit) {
        ConfigStore.setLong("printer_port", port, commit);
    }

    public static boolean isPrinterSaveReport() {
        return ConfigStore.getBoolean("printer_save_yn");
    }

    public static void setPrinterSaveReport(boolean value, boolean commit) {
        ConfigStore.setBoolean("printer_save_yn", value, commit);
    }

    public static String getPrinterSavePath() {
        String path = ConfigStore.getString("printer_save_path");
        // A non-empty stored path wins. Otherwise the default folder under the app's external
        // files directory is returned without being created, unlike getFiskalLogSavePath.
        if(!Format.isEmpty(path))
        	return path;
        try {
			// getExternalFilesDir(null) can return null when shared storage is unavailable.
			// File(File, String) then uses the child alone, so getAbsolutePath resolves it against
			// the working directory. Any exception while building the path returns null.
			File sd = new File(PantheonRAApplication.getContext().getExternalFilesDir(null),"MobilnaBlagajna/Print");
			return sd.getAbsolutePath();
		}catch (Exception e) {
			return null;
		}
    }

    public static void setPrinterSavePath(String value, boolean commit) {
        ConfigStore.setString("printer_save_path", value, commit);
    }

	public static boolean isFiskalLogSaveReport() {
		return ConfigStore.getBoolean("fiskal_log_save_yn");
	}

	public static void setFiskalLogSaveReport(boolean value, boolean commit) {
		ConfigStore.setBoolean("fiskal_log_save_yn", value, commit);
	}

	public static String getFiskalLogSavePath() {
		String path = ConfigStore.getString("fiskal_log_save_path");
		if(!Format.isEmpty(path))
			return path;
		try {
			File sd = new File(PantheonRAApplication.getContext().getExternalFilesDir(null),"MobilnaBlagajna/Fiskal_Log");
			// The folder is created on demand, and the path is returned whether or not mkdirs
			// succeeded.
			if (!sd.exists()) {
				sd.mkdirs();
			}
			return sd.getAbsolutePath();
		}catch (Exception e) {
			return null;
		}
	}

	public static void setFiskalLogSavePath(String value, boolean commit) {
		ConfigStore.setString("fiskal_log_save_path", value, commit);
	}


	public static boolean isPrinterMoreDetailes() {
        return ConfigStore.getBoolean("printer_more_details_yn", false);
    }

    public static void setPrinterMoreDetailes(boolean value, boolean commit) {
        ConfigStore.setBoolean("printer_more_details_yn", value, commit);
    }

	public static boolean isPrinterDoublePrint() {
		return ConfigStore.getBoolean("printer_double_print");
	}

	public static void setPrinterDoublePrint(boolean value, boolean commit) {
		ConfigStore.setBoolean("printer_double_print", value, commit);
	}

	public static int getPrinterDoublePrintWaitTime() {
		// Defaults to 0 when never set.
		return ConfigStore.getInteger("printer_double_print_wait_time", 0);
	}

	public static void setPrinterDoublePrintWaitTime(int value, boolean commit) {
		ConfigStore.setInteger("printer_double_print_wait_time", value, commit);
	}

	public static boolean isPrinterShowInvoiceDiscountOnItems() {
		return ConfigStore.getBoolean("printer_show_invoice_discount_items");
	}

	public static void setPrinterShowInvoiceDiscountOnItems(boolean value, boolean commit) {
		ConfigStore.setBoolean("printer_show_invoice_discount_items", value, commit);
	}

	public static boolean isPrinterNumberedCopies() {
		// Decided by country alone, with no stored setting; a null country gives false.
		return (getCountry() == Country.SLOVENIA || getCountry() == Country.MONTENEGRO);
	}

	public static int getFiscalPrinterModelId() {
		// Defaults to 0 when no fiscal printer model was chosen.
		return ConfigStore.getInteger("printer_fiscal_printer_model_id", 0);
	}

	public static void setFiscalPrinterModelId(int value, boolean commit) {
		ConfigStore.setInteger("printer_fiscal_printer_model_id", value, commit);
	}

	public static ScaleModel getScaleModel() {
		return ScaleModel.fromCode(ConfigStore.getString("scale_model"));
	}

	public static void setScaleModel(ScaleModel value, boolean commit) {
		ConfigStore.setString("scale_model", value == null ? null : value.getCode(), commit);
	}

	public static String getScaleAddress() {
		return ConfigStore.getString("scale_address");
	}

	public static void setScaleAddress(String address, boolean commit) {
		ConfigStore.setString("scale_address", address, commit);
	}

	public static boolean isPosTerminalUse() {
		return ConfigStore.getBoolean("pos_terminal_use");
	}

	public static void setPosTerminalUse(boolean value, boolean commit) {
		ConfigStore.setBoolean("pos_terminal_use", value, commit);
	}

	public static String getPosTerminalIp() {
		return ConfigStore.getString("pos_terminal_ip");
	}

	public static void setPosTerminalIp(String value, boolean commit) {
		ConfigStore.setString("pos_terminal_ip", value, commit);
	}

	public static String getPosTerminalPort() {
		return ConfigStore.getString("pos_terminal_port");
	}

	public static void setPosTerminalPort(String value, boolean commit) {
		ConfigStore.setString("pos_terminal_port", value, commit);
	}

	public static boolean isPosTerminalPrintSlip() {
		return false;
	}

	public static Thumbnails getThumbnails() {
		return Thumbnails.fromCode(ConfigStore.getString("thumbnails"));
	}

	public static void setThumbnails(Thumbnails value, boolean commit) {
		ConfigStore.setString("thumbnails", value == null ? null : value.getCode(), commit);
	}

	public static String getPreferredPaymentType() {
		return ConfigStore.getString("preferred_payment_type");
	}

	public static void setPreferredPaymentType(String value, boolean commit) {
		ConfigStore.setString("preferred_payment_type", value, commit);
	}

	public static ArrayList<PaymentType> getActivePaymentTypes() {
		ArrayList<PaymentType> r = new ArrayList<PaymentType>();
		// null means no selection was ever saved, and every type from PaymentType.query is
		// returned instead of an empty list.
		String s = ConfigStore.getString("active_payment_types");
		if(s == null)
			return PaymentType.query();
		// Example: the stored text CASH,CARD, splits into CASH and CARD, because String.split
		// drops the trailing empty element the setter leaves. Entries for which PaymentType.get
		// returns null are skipped without error.
		String[] split = s.split("\\,");
		for (String e : split) {
			PaymentType paymentType = new PaymentType().get(e);
			if(paymentType != null)
				r.add(paymentType);
		}
		return r;
	}

	public static void setActivePaymentTypes(List<PaymentType> value, boolean commit) {
		// Each uid is followed by a comma, the last one included. An empty list therefore stores
		// an empty string.
		String codes = "";
		for (PaymentType paymentType : value) {
			codes += paymentType.payment_type_uid + ",";
		}
		ConfigStore.setString("active_payment_types", codes, commit);
	}

	public static boolean getForcePaymentType() {
		return ConfigStore.getBoolean("force_payment_type", false);
	}

	public static void setForcePaymentType(boolean value, boolean commit) {
		ConfigStore.setBoolean("force_payment_type", value, commit);
	}

	public static boolean isPriceChange() { return true;}

	/**
	 * Position consolidation and storno notes default to on, table use to off.
	 */
	public static boolean isConsolidatePosition() { return ConfigStore.getBoolean("consolidate_position", true); }

	public static void setConsolidatePosition(boolean value, boolean commit) { ConfigStore.setBoolean("consolidate_position", value, commit); }

	public static boolean isStornoNote() { return ConfigStore.getBoolean("storno_note", true); }

	public static void setStornoNote(boolean value, boolean commit) { ConfigStore.setBoolean("storno_note", value, commit); }

	public static boolean isUseTables() { return ConfigStore.getBoolean("use_tables", false); }

	public static void setUseTables(boolean value, boolean commit) { ConfigStore.setBoolean("use_tables", value, commit); }

	public static void setAllowDuplicateOib(boolean value, boolean commit) {	ConfigStore.setBoolean("use_unique_oib", value, commit);	}

	/**
	 * Both accessors use the use_unique_oib key with a default of false.
	 */
	public static boolean isAllowDuplicateOib() {	return ConfigStore.getBoolean("use_unique_oib", false);	}

	public static void setShowMostFrequent(boolean value, boolean commit) { ConfigStore.setBoolean("show_most_frequent", value, commit); }

	/**
	 * Defaults to false, so the most-frequent view is off until it is enabled.
	 */
	public static boolean getShowMostFrequent() { return  ConfigStore.getBoolean("show_most_frequent", false); }

	public static void setLastSelectedCategory(String value, boolean commit) {ConfigStore.setString("last_selected_category_uid", value, commit); }



	/**
	 * Only shown for Slovenia with software obvimex active. The stored flag can hide it and
	 * defaults to visible.
	 */
	public static boolean isVKRVisible() {
		return (getCountry() == Country.SLOVENIA && isSoftwareFiskalActive() && (ConfigStore.getBoolean("is_vkr_visible", true)));
	}

	public static void setVKRVisible(boolean value, boolean commit) {
		ConfigStore.setBoolean("is_vkr_visible", value, commit);
	}

	/**
	 * Only shown for Croatia or Montenegro with obvimex active. The stored flag can hide it
	 * and defaults to visible.
	 */
	public static boolean isParagonVisible() {
		return ((getCountry() == Country.CROATIA || getCountry() == Country.MONTENEGRO) && isFiskalActive() && ConfigStore.getBoolean("is_paragon_visible", true));
	}

	public static void setParagonVisible(boolean value, boolean commit) {
		ConfigStore.setBoolean("is_paragon_visible", value, commit);
	}
	/**
	 * Reads the key that setLastSelectedCategory writes; nothing is stored until a category is
	 * saved.
	 */
	public static String getLastSelectedCategory() { return ConfigStore.getString("last_selected_category_uid"); }

	/**
	 * Software barcode scanning defaults to on and composed-barcode scanning to off.
	 */
	public static boolean isSoftwareBarcodeScan() { return ConfigStore.getBoolean("is_software_barcode_scan", true); }
	public static void setSoftwareBarcodeScan(boolean value, boolean commit) { ConfigStore.setBoolean("is_software_barcode_scan", value, commit); }

	public static boolean isComposedBarcodeScan() { return ConfigStore.getBoolean("is_composed_barcode_scan", false); }
	public static void setComposedBarcodeScan(boolean value, boolean commit) { ConfigStore.setBoolean("is_composed_barcode_scan", value, commit); }

	/**
	 * The composed-barcode settings are kept as one opaque string; no parsing happens here.
	 */
	public static String getCompositeBarCodeJson() { return ConfigStore.getString("composed_bar_code_settings"); }
	public static void setCompositeBarCodeJson(String json, boolean commit) { ConfigStore.setString("composed_bar_code_settings", json, commit); }

	public static boolean isReturnFee() {
        // Only Croatia answers true. A null country, or any other country, returns false.
        if(getCountry() == null)	{
            return false;
        }

        switch (getCountry()) {
            case CROATIA:
                return true;
            case SLOVENIA:
            case SERBIA:
            case KOSOVO:
            case MONTENEGRO:
                return false;
        }
        return false;
    }
	public static boolean isInvoiceChange() {return false;}
	/**
	 * Static fields initialise in textual order, but this one is read only inside methods, so its
	 * late position does not matter. It is compared with the device clock at each call.
	 */
	private static final Date DATE_2017_JULY_1 = new Date(1498860000582L);

	public static void setFenraTorEnabled(boolean value, boolean commit) {
		ConfigStore.setBoolean("internal_document_enabled", value, commit);
	}

	public static boolean isFenraTorEnabled() {
		// Only RC and DEMO licenses can enable internal documents, and any other license type
		// gives false whatever is stored. With nothing stored, DEMO defaults to on and RC to off;
		// for example, an RC license with no stored flag returns false, while DEMO returns true.
		return (( License.getLicenseType() == LicenseType.RC || License.getLicenseType() == LicenseType.DEMO ) &&
				ConfigStore.getBoolean("internal_document_enabled", License.getLicenseType() == LicenseType.DEMO ));
	}

	public static String getGoogleReferer() {
		return GOOGLE_REFERER;
	}

	public static void setServerTime(Date timestamp) {
		// Always commits synchronously; there is no commit flag.
		ConfigStore.setDateTime("server_time", timestamp, true);
	}

	public static Date getServerTime() {
		return ConfigStore.getDateTime("server_time");
	}

	public static String getLicenseJson() {
		return ConfigStore.getString("license_json");
	}

	public static void setLicenseJson(String value, boolean commit) {
		ConfigStore.setString("license_json", value, commit);
	}

	/**
	 * maximum duration of session
	 */
	public static int getMaxSessionDuration() {
		// Defaults to 100. The unit is decided by the code that consumes the value.
		return ConfigStore.getInteger("max_session_duration", 100);
	}

	public static double getMaxDeposit() {
		// Defaults to 0.0 when nothing is stored.
		return ConfigStore.getDouble("cash_register_maximum", 0.0);
	}

	public static double getRecalculationTolerance() {
		// Defaults to 0.03 until a tolerance is saved.
		return ConfigStore.getDouble("recalculation_tolerance", 0.03);
	}

	public static void setRecalculationTolerance(double value, boolean commit) {
		ConfigStore.setDouble("recalculation_tolerance", value, commit);
	}

	public static StornoType getStornoType() {
		return StornoType.NEW_DOCUMENT;
	}

	/**
	 * Each payment-integration setting in this group and the two below is a separate string key.
	 * Nothing here validates them or links them together.
	 */
	public static String getMonetaPaymentType() {
		return ConfigStore.getString("moneta_payment_type");
	}

	public static void setMonetaPaymentType(String value, boolean commit) {
		ConfigStore.setString("moneta_payment_type", value, commit);
	}

	public static String getMonetaPass() {
		return ConfigStore.getString("moneta_pass");
	}

	public static void setMonetaPass(String value, boolean commit) {
		ConfigStore.setString("moneta_pass", value, commit);
	}

	public static String getMonetaPin() {
		return ConfigStore.getString("moneta_pin");
	}

	public static void setMonetaPin(String value, boolean commit) {
		ConfigStore.setString("moneta_pin", value, commit);
	}

    public static String getMonetaLogInJson() {
        return ConfigStore.getString("moneta_login_json");
    }

    public static void setMonetaLogInJson(String value, boolean commit) {
        ConfigStore.setString("moneta_login_json", value, commit);
    }

	public static String getValuPaymentType() {
		return ConfigStore.getString("valu_payment_type");
	}

	public static void setValuPaymentType(String value, boolean commit) {
		ConfigStore.setString("valu_payment_type", value, commit);
	}

	public static String getValuInitialPass() {
		return ConfigStore.getString("valu_initial_pass");
	}

	public static void setValuInitialPass(String value, boolean commit) {
		ConfigStore.setString("valu_initial_pass", value, commit);
	}

    public static String getValuPass() {
        return ConfigStore.getString("valu_pass");
    }

    public static void setValuPass(String value, boolean commit) {
        ConfigStore.setString("valu_pass", value, commit);
    }

	public static void setValuTId (String value, boolean commit) {
		ConfigStore.setString("valu_tid", value, commit);
	}

	public static String getValuTId() {
		return ConfigStore.getString("valu_tid");
	}

	public static String getValuClientCertPath() {
		return ConfigStore.getString("valu_client_cert_path");
	}

	public static void setValuClientCertPath(String value, boolean commit) {
		ConfigStore.setString("valu_client_cert_path", value, commit);
	}


	public static BillingConfigurationType getBillingConfigurationType() {
		// The country overrides the stored type. Serbia, and Kosovo without B2B, give PANTHEON_RS;
		// Kosovo with B2B gives PANTHEON_B2B; Montenegro gives PANTHEON_ME. Only the remaining
		// countries, a null country included, read mathematics_type.
		if (Country.SERBIA == getCountry() || (Country.KOSOVO == getCountry() && !isFiskalB2B())) {
			return BillingConfigurationType.PANTHEON_RS;
		}
		else if (Country.KOSOVO == getCountry() && isFiskalB2B()) {
			return BillingConfigurationType.PANTHEON_B2B;
		}
		else if(getCountry() == Country.MONTENEGRO){
			return BillingConfigurationType.PANTHEON_ME;
		}
		else {
			String type = ConfigStore.getString("mathematics_type");
			// TextUtils.isEmpty treats null and an empty string alike, both giving PANTHEON. A
			// non-empty code is passed to BillingConfigurationType.fromCode.
			if (TextUtils.isEmpty(type)) {
				return BillingConfigurationType.PANTHEON;
			} else {
				return BillingConfigurationType.fromCode(ConfigStore.getString("mathematics_type"));
			}
		}
	}

	public static void setBillingConfigurationType(BillingConfigurationType value, boolean commit) {
			// value must be non-null because getCode is called on it. The stored code only takes
			// effect for countries the getter does not override.
			ConfigStore.setString("mathematics_type", value.getCode(), commit);
	}

	public static int getDecimalSetting() {
		// Defaults to 2 when never set.
		return ConfigStore.getInteger("decimal_setting", 2);
	}

	public static void setDecimalSetting(int value, boolean commit) {
		ConfigStore.setInteger("decimal_setting", value, commit);
	}

    public static String getPayWiserPaymentType() {
        return ConfigStore.getString("pay_wiser_payment_type");
    }

    public static void setPayWiserPaymentType(String value, boolean commit) {
        ConfigStore.setString("pay_wiser_payment_type", value, commit);
    }

    public static String getPayWiserReferenceID() {
        return ConfigStore.getString("pay_wiser_reference_id");
    }

    public static void setPayWiserReferenceID(String value, boolean commit) {
        ConfigStore.setString("pay_wiser_reference_id", value, commit);
    }

    public static String getPayWiserApiKey() {
        return ConfigStore.getString("pay_wiser_api_key");
    }

    public static void setPayWiserApiKey(String value, boolean commit) {
        ConfigStore.setString("pay_wiser_api_key", value, commit);
    }

    public static String getPayWiserUsername() {
        return ConfigStore.getString("pay_wiser_user_name");
    }

    public static void setPayWiserUsername(String value, boolean commit) {
        ConfigStore.setString("pay_wiser_user_name", value, commit);
    }

    public static String getPayWiserPassword() {
        return ConfigStore.getString("pay_wiser_password");
    }

    public static void setPayWiserPassword(String value, boolean commit) {
        ConfigStore.setString("pay_wiser_password", value, commit);
    }

    public static EnuDevice getEnuDevice() {
        Long id = ConfigStore.getLong("enu_device_id");
        return (id != null ? EnuDevice.get(id) : null);
    }

    public static void setEnuDevice(EnuDevice value, boolean commit) {
        ConfigStore.setLong("enu_device_id", value.id, commit);
    }



	public static boolean isStorage() { return true; }

	/**
	 * These warehouse flags pass no default and fall back to ConfigStore's default for booleans.
	 */
	public static boolean isStorageBlockNegative() { return ConfigStore.getBoolean("warehouse_block_negative"); }

	public static void setStorageBlockNegative(boolean value, boolean commit) { ConfigStore.setBoolean("warehouse_block_negative", value, commit); }

	public static boolean isIndicateLowStorage() {return ConfigStore.getBoolean("warehouse_indicate_low"); }

	public static void setIndicateLowStorage(boolean value, boolean commit) { ConfigStore.setBoolean("warehouse_indicate_low", value, commit); }

	/**
	 * Serbia and Kosovo count as configured without further checks. Other countries need a printer
	 * type and a company unit, and when obvimex is active that unit must also be active.
	 */
	public static boolean isConfigured() {
		// Because || short-circuits, Serbia and Kosovo skip every lookup. is_active is read only
		// when isFiskalActive is true, and getCompanyUnit runs a fresh lookup on each of its two
		// calls.
		return getCountry() == Country.SERBIA || getCountry() == Country.KOSOVO
				|| (getPrinterType() != null && getCompanyUnit() != null && (!Config.isFiskalActive() || getCompanyUnit().is_active));
	}

	public static boolean isPINloginEnabled() { return ConfigStore.getBoolean("pinLogin"); }

	public static void setPINloginEnabled(boolean value, boolean commit) { ConfigStore.setBoolean("pinLogin", value, commit); }

	public static boolean isPINbillCloseEnabled() { return ConfigStore.getBoolean("pinBillClose"); }

	public static void setPINbillCloseEnabled(boolean value, boolean commit) { ConfigStore.setBoolean("pinBillClose", value, commit); }

    /**
     * Defaults to 0 when no retries were recorded.
     */
    public static int getPinRetries() { return ConfigStore.getInteger("pin_login_retries", 0); }

    public static void setPinRetries(int value, boolean commit) { ConfigStore.setInteger("pin_login_retries", value, commit); }

	public static void setNegativeQtyAllowed(boolean value, boolean commit) { ConfigStore.setBoolean("allowNegativeQty", value, commit); }

	public static boolean isNegativeQtyAllowed() { return ConfigStore.getBoolean("allowNegativeQty"); }

	public static void setPriceZeroAllowed(boolean value, boolean commit) { ConfigStore.setBoolean("allowZeroPrice", value, commit); }

	/**
	 * Zero prices default to disallowed.
	 */
	public static boolean isPriceZeroAllowed() { return ConfigStore.getBoolean("allowZeroPrice", false); }

	public static void setVetInsuranceUse(boolean value, boolean commit) { ConfigStore.setBoolean("vet_insurance_use", value, commit);	}

	public static boolean isVetInsuranceUse() {
		return ConfigStore.getBoolean("vet_insurance_use");
	}

	public static String getVetInsurancePaymentType() {
		return ConfigStore.getString("vet_insurance_payment_type");
	}

	public static void setVetInsurancePaymentType(String value, boolean commit) {
		ConfigStore.setString("vet_insurance_payment_type", value, commit);
	}

	public static void setCustomPeriodForAutoBackup(Long hours) {
		// Always commits. The Wi-Fi and mobile-data periods and types use four separate keys.
		ConfigStore.setLong("period_for_auto_backup_wi_fi", hours, true);
	}

	public static Long getCustomPeriodForAutoBackup() {
		// Returns null when no period was saved.
		return ConfigStore.getLong("period_for_auto_backup_wi_fi");
	}

	public static CustomTimeAutoBackup getTypeCustomPeriodBackup() {
		return CustomTimeAutoBackup.fromCode(ConfigStore.getString("type_custom_period_auto_backup_wi_fi"));
	}

	public static void setTypeCustomPeriodBackup(CustomTimeAutoBackup value, boolean commit) {
		ConfigStore.setString("type_custom_period_auto_backup_wi_fi", (value == null) ? null : value.getCode(), commit);
	}

	public static CustomTimeAutoBackup getTypeCustomPeriodBackupMD() {
		return CustomTimeAutoBackup.fromCode(ConfigStore.getString("type_custom_period_auto_backup_mobile_data"));
	}

	public static void setTypeCustomPeriodBackupMD(CustomTimeAutoBackup value, boolean commit) {
		ConfigStore.setString("type_custom_period_auto_backup_mobile_data", (value == null) ? null : value.getCode(), commit);
	}

	public static void setCustomPeriodForAutoBackupMD(Long hours) {
		ConfigStore.setLong("period_for_auto_backup_md", hours, true);
	}

	public static Long getCustomPeriodForAutoBackupMD() {
		return ConfigStore.getLong("period_for_auto_backup_md");
	}
	/**
	 * Defaults to false, so sync stays on until it is turned off.
	 */
	public static boolean isSyncTurnOff() {return ConfigStore.getBoolean("is_sync_turn_off", false);}

	public static void setSyncTurnOff(boolean value, boolean commit) {
		ConfigStore.setBoolean("is_sync_turn_off", value, commit);
	}


	public static void setTimestampForTurnOffSync(Date timestamp, boolean commit) {
		// The commit argument is ignored, and the write always commits.
		ConfigStore.setDateTime("time_off_turn_off_sync", timestamp, true);
	}

	public static String getTimestampFromSyncTurnOff() {
		// Reads the same key as a plain string instead of through getDateTime, so callers get
		// whatever text form setDateTime stored.
		return ConfigStore.getString("time_off_turn_off_sync");
	}

	public static void setTimeSinceSyncWasTurnedOff(Long duration) {
		// Always commits; the value may be null.
		ConfigStore.setLong("time_elapsed_since_sync_was_turned_off", duration, true);
	}

	public static Long getTimeSinceSyncWasTurnedOff() {
		return ConfigStore.getLong("time_elapsed_since_sync_was_turned_off");
	}


	public static HelpFactory getHelpFactory() {
		// A new factory is built on each call, bound to whichever user Login reports at that
		// moment.
		return new HelpProductionFactory(Login.getCurrentUser());
	}
}
