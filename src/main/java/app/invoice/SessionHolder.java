/*
 * Holds one connection wrapper, fixed at construction, along with mutable slots for a client
 * response and three exception values, all starting as null.
 */
package app.invoice;

import app.core.AppException;
import app.crypto.SoapClientException;
import app.device2.CodeResponse;
import app.device2.ResponseWrapper;

public final class SessionHolder {
    public final ResponseWrapper connection;
    public CodeResponse client = null;
    public AppException invoiceData;
    public AppException productData;
    public SoapClientException settings;

    public SessionHolder(ResponseWrapper responseWrapper) {
        this.connection = responseWrapper;
    }
}
