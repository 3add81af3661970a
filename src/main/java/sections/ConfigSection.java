package sections;

import si.a1.blagajna.R;

/**
 * The sections of the configuration screen, listed in this order (ConfigActivity hides those
 * that do not apply to the country or licence). tag names the section's detail fragment;
 * helpResId is the help page offered beside it; sections that need the CONFIGURATION permission
 * are hidden from users without it.
 */
public enum ConfigSection {
    REGISTRATION("Registration", "tag_registration_detail", true),
    COMPANY("Company", "tag_company_detail", true),
    COMPANY_UNIT("Company units", "tag_company_unit_detail", true),
    FISKAL("Fiscalization", "tag_fiskal_detail", true),
    HR_FISKAL_COUNTER("Fiscal counters", "tag_hr_fiskal_counter_detail", true),
    ME_FISKAL("Fiscalization (ME)", "tag_me_fiskal_detail", true),
    RS_FISKAL("Fiscalization (RS)", "tag_rs_fiskal_detail", true),
    BILLING("Billing", "tag_billing_detail", true),
    PRINTER("Printer", "tag_printer_detail", true),
    RS_PRINTER("Fiscal printer", "tag_rs_printer_detail", true),
    BACKUP("Backup", "tag_backup_detail", true),
    SCALE("Scale", "tag_scale_detail", true),
    OTHER("Other", "tag_other_detail", true),
    LICENSE("Licence", "tag_license_detail", true),
    VALU_MONETA("Wallets", "tag_valu_moneta_detail", true),
    PAY_WISER("PayWiser", "tag_pay_wiser_detail", true),
    VALU("Valu", "tag_valu_detail", true),
    POS_TERMINAL("POS terminal", "tag_pos_terminal_detail", true),
    PAYMENT_TYPES("Payment types", "tag_payment_types_detail", true),
    LOGIN("PIN login", "tag_login_detail", false),
    REGISTER("Cash register", "tag_register_detail", true);

    public final String title;
    public final String tag;
    public final int helpResId = R.string.help_base;
    public final boolean requiresConfigPermission;
    /** Drawable id of the section's icon in the section list; 0, no icon. */
    public final int value = 0;

    ConfigSection(String title, String tag, boolean requiresConfigPermission) {
        this.title = title;
        this.tag = tag;
        this.requiresConfigPermission = requiresConfigPermission;
    }

    @Override
    public String toString() {
        return title;
    }
}
