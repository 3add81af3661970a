/*
 * Callback that receives a loaded KeyStore together with its password.
 */
package app.background;

import java.security.KeyStore;

public interface KeyStoreCallback {
    void onKeyStoreLoaded(KeyStore keyStore, String password);
}
