/*
 * Application exception built from a string resource id and its format parameters, both passed on
 * to AppException.
 */
package app.sync;

import app.core.AppException;

public final class ResourceException extends AppException {

    public ResourceException(int descResId, Object[] params) {
        super(descResId, params);
    }
}
