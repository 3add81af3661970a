package app.config;

/**
 * Addresses of the vendor cloud.
 */
public abstract class Constants {

    /**
     * The cloud server of the country in use, without a trailing slash.
     */
    public static String serverUrl() {
        return FiscalConfig.getServerUrl();
    }
}
