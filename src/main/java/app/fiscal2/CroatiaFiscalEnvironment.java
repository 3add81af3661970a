/*
 * Supplies FiscalBase with the fiscal endpoint, keystore stream, keystore password, timeout and
 * demo check, with behaviour selected by the mode passed to the constructor. Endpoint choice
 * depends on isDemoMode, which reads the certificate through getCertificate, so the configured
 * keystore decides which server is used. The keystore name and password come from ConfigStore, and
 * the keystore file is opened from the app's private files.
 */
package app.fiscal2;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Locale;

import app.checks.Checks;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.crypto.FiscalBase;

import si.a1.blagajna.R;

public final class CroatiaFiscalEnvironment extends FiscalBase {

    /**
     * Selects the branch in each method: 0 checks the certificate for demo, 1 makes isDemoMode
     * always true, and any other value checks for test.
     */
    public final int mode;

    public CroatiaFiscalEnvironment(int mode) {
        this.mode = mode;
    }

    @Override
    public String getSignerId() {
        // Only mode 0 has endpoints; every other mode returns null.
        switch (this.mode) {
            case 0:
                // When isDemoMode is true, the fiskal_over_proxy flag picks between a proxy
                // endpoint and the direct service; when false, the test service endpoint is
                // returned.
                if (isDemoMode()) {
                    Date deadline = FiscalConfig.croatiaDeadline;
                    return ConfigStore.getBoolean("fiskal_over_proxy") ? "https://fiscal-proxy.example/FiskalizacijaService" : "https://cis.porezna-uprava.hr:8449/FiskalizacijaService";
                } else {
                    return "https://cistest.apis-it.hr:8449/FiskalizacijaServiceTest";
                }

            default:
                return null;
        }
    }

    @Override
    public FileInputStream openKeystore() {
        // All three branches behave the same way: a missing or blank fiskal_keystore setting is
        // passed to Checks.report and null is returned, and a name that openFileInput cannot find
        // is logged, reported with its cause kept, and also yields null. The caller owns any
        // stream returned and must close it.
        FileInputStream stream = null;
        switch (this.mode) {
            case 0: {
                Date deadline = FiscalConfig.croatiaDeadline;
                String fiscalKeystore = ConfigStore.getString("fiskal_keystore");
                if (fiscalKeystore != null && !fiscalKeystore.trim().isEmpty()) {
                    try {
                        // openFileInput takes a plain file name inside the app's private files
                        // directory.
                        stream = PantheonRAApplication.instance.openFileInput(fiscalKeystore);
                    } catch (FileNotFoundException e) {
                        Log.error("Fiskal", "Cannot open keystore");
                        Checks.report(new CloudJsonException(e, R.string.error_keystore_missing));
                    }
                } else {
                    Checks.report(new CloudJsonException(R.string.error_keystore_missing));
                }
                return stream;
            }
            case 1: {
                Date deadline = FiscalConfig.croatiaDeadline;
                String fiscalKeystore = ConfigStore.getString("fiskal_keystore");
                if (fiscalKeystore != null && !fiscalKeystore.trim().isEmpty()) {
                    try {
                        stream = PantheonRAApplication.instance.openFileInput(fiscalKeystore);
                    } catch (FileNotFoundException e) {
                        Log.error("Fiskal", "Cannot open keystore");
                        Checks.report(new CloudJsonException(e, R.string.error_keystore_missing));
                    }
                } else {
                    Checks.report(new CloudJsonException(R.string.error_keystore_missing));
                }
                return stream;
            }
            default: {
                Date deadline = FiscalConfig.croatiaDeadline;
                String fiscalKeystore = ConfigStore.getString("fiskal_keystore");
                if (fiscalKeystore != null && !fiscalKeystore.trim().isEmpty()) {
                    try {
                        stream = PantheonRAApplication.instance.openFileInput(fiscalKeystore);
                    } catch (FileNotFoundException e) {
                        Log.error("Fiskal", "Cannot open keystore");
                        Checks.report(new CloudJsonException(e, R.string.error_keystore_missing));
                    }
                } else {
                    Checks.report(new CloudJsonException(R.string.error_keystore_missing));
                }
                return stream;
            }
        }
    }

    @Override
    public String getKeystorePassword() {
        switch (this.mode) {
            case 0: {
                Date deadline = FiscalConfig.croatiaDeadline;
                return ConfigStore.getString("fiskal_password");
            }
            case 1: {
                Date deadline = FiscalConfig.croatiaDeadline;
                return ConfigStore.getString("fiskal_password");
            }
            default: {
                Date deadline = FiscalConfig.croatiaDeadline;
                return ConfigStore.getString("fiskal_password");
            }
        }
    }

    @Override
    public int getVersion() {
        switch (this.mode) {
            case 0:
                // Every mode returns the configured fiscal timeout.
                return FiscalConfig.getFiskalTimeout();
            case 1:
                return FiscalConfig.getFiskalTimeout();
            default:
                return FiscalConfig.getFiskalTimeout();
        }
    }

    // True when the certificate issuer is not marked as a demo/test authority.
    @Override
    public boolean isDemoMode() {
        switch (this.mode) {
            case 0: {
                boolean result = false;
                // Both issuer name forms are lowercased with Locale.US, so the match ignores case;
                // if getCertificate throws or returns null, the exception is caught and the result
                // is false.
                try {
                    X509Certificate certificate = getCertificate();
                    return (certificate.getIssuerDN().getName().toLowerCase(Locale.US).contains("demo") || certificate.getIssuerX500Principal().getName().toLowerCase(Locale.US).contains("demo")) ? result : true;
                } catch (Exception exception) {
                    return result;
                }
            }
            case 1:
                return true;
            default: {
                boolean result = false;
                try {
                    X509Certificate certificate = getCertificate();
                    return (certificate.getIssuerDN().getName().toLowerCase(Locale.US).contains("test") || certificate.getIssuerX500Principal().getName().toLowerCase(Locale.US).contains("test")) ? result : true;
                } catch (Exception exception) {
                    return result;
                }
            }
        }
    }
}
