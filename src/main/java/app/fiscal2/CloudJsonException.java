/*
 * Application exception whose constructors only forward to AppException, combining string resource
 * ids, messages, causes and format arguments in different ways.
 */
package app.fiscal2;

import eu.ralsaren.pantheonra.CloudException;
import app.core.AppException;

import si.a1.blagajna.R;

public final class CloudJsonException extends AppException {

    /**
     * Wraps a CloudException with the fixed cloud JSON decode error text.
     */
    public CloudJsonException(CloudException error) {
        super(error, R.string.error_cloud_json_decode);
    }

    public CloudJsonException(int resId) {
        super(resId);
    }

    public CloudJsonException(String message) {
        super(message);
    }

    public CloudJsonException(int resId, Exception parent, Object[] args) {
        super(resId, parent, args);
    }

    public CloudJsonException(int resId, Object[] args) {
        super(resId, args);
    }

    public CloudJsonException(Throwable throwable, int resId) {
        super(throwable, resId);
    }
}
