package eu.ralsaren.pantheonra.util;

import app.util.AppUtils;

import eu.ralsaren.pantheonra.CloudException;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.io.File;
import java.io.IOException;

/**
 * Reads files of the app's private store for the cloud.
 */
public abstract class SyncTimeUtil {

    /** The bytes of the certificate kept under this name in the app's files. */
    public static byte[] readCertificate(String name) throws CloudException {
        try {
            return AppUtils.readAllBytes(new File(PantheonRAApplication.instance.getFilesDir(), name));
        } catch (IOException e) {
            throw new CloudException(e);
        }
    }
}
