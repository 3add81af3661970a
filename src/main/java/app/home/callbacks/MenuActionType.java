package app.home.callbacks;

import si.a1.blagajna.R;

/**
 * The entries of the home screen's options menu. HomeActivity.onOptionsItemSelected runs each by
 * its ordinal, so the order is fixed. Restricted entries are hidden after a failed registration
 * and on a demo licence; debug-only entries need the is_debug setting.
 */
public enum MenuActionType {
    SYNC("Synchronize", R.drawable.ic_reload_grey, true, false),
    SUPPORT("Support", R.drawable.ic_help_grey, true, false),
    WEB_PORTAL("Web portal", R.drawable.ic_send_grey, false, false),
    LOGOUT("Log out", R.drawable.ic_dodatno_grey, false, false),
    ABOUT("About", R.drawable.ic_info_grey, false, false),
    ANNOUNCEMENTS("Announcements", R.drawable.ic_info_grey, false, false),
    FISCAL_WIZARD("Fiscal wizard", R.drawable.ic_settings, true, false),
    EXPORT_DATABASE("Export database", R.drawable.ic_save_grey, false, true),
    TEST_PRINT("Test print", R.drawable.ic_menu_print, false, true),
    TEST_DATES("Test dates", R.drawable.ic_report, false, true),
    CLEAR_TEST_DATA("Clear test data", R.drawable.ic_trash, false, true),
    SQL_EDITOR("SQL editor", R.drawable.ic_report, false, true),
    REMOTE_SUPPORT("Remote support", R.drawable.ic_help_grey, true, false);

    public final String title;
    public final int icon;
    public final boolean restricted;
    public final boolean debugOnly;

    MenuActionType(String title, int icon, boolean restricted, boolean debugOnly) {
        this.title = title;
        this.icon = icon;
        this.restricted = restricted;
        this.debugOnly = debugOnly;
    }

    @Override
    public String toString() {
        return title;
    }
}
