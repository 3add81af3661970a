/*
 * Callback receiving a loaded key store together with the password that opened it.
 */
package app.background;

import java.security.KeyStore;

public interface KeyStoreLoadListener {
    void onKeyStoreLoaded(KeyStore keyStore, String password);
}
