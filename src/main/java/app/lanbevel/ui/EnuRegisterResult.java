/*
 * Carries a registration request into the background step, and its response, error and deactivated
 * flag back out.
 */
package app.lanbevel.ui;

import app.core.AppException;
import app.device2.CodeResponse;
import app.device2.ResponseWrapper;

public final class EnuRegisterResult {
    public ResponseWrapper request;
    public CodeResponse response;
    public AppException error;
    public boolean deactivated;
}
