package eu.ralsaren.pantheonra.security;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.settings.AppSettings;

import java.io.File;

/**
 * Tells whether the fiscal certificate has been put in the app's private store.
 */
public final class CertificateChecker {

    public boolean hasCertificate() {
        String name = AppSettings.getCertificateName();
        return name != null && !name.trim().isEmpty() && new File(PantheonRAApplication.instance.getFilesDir(), name).isFile();
    }
}
