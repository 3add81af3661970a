/*
 * Outcome of a keystore load: the KeyStore and password, or the error.
 */
package app.background;

import java.security.KeyStore;

public final class KeyStoreResult {
    public KeyStore keyStore;
    public String password;
    public Exception error;
}
