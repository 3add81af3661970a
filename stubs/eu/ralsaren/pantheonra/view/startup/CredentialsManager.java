package eu.ralsaren.pantheonra.view.startup;

/**
 * Stand-in for the device's password manager (a sign-in service, not rebuilt here): it keeps the
 * last password handed to it for this process only and sends it nowhere.
 */
public final class CredentialsManager {
    public static volatile String lastStoredPassword;

    public static void storeCredentials(String password) {
        lastStoredPassword = password;
    }
}
