package app.crypto;

import app.device2.CodeResponse;
import app.device2.InvoiceRequest2;
import app.device2.InvoiceResponse;
import app.device2.ResponseWrapper;
import app.home.callbacks.PasswordResetTask;

import java.util.Date;

/**
 * A country's fiscal service as FiscalManager uses it; FiscalBase.createSender picks the one of the
 * configured country.
 */
public interface FiscalApi {
    /** True when the certificate key store can be opened. */
    boolean isKeystoreAvailable();

    boolean isTestMode();

    void loadTaxRates() throws FiscalException;

    PasswordResetTask sendInvoice(MessageHeader messageHeader) throws FiscalException;

    /** Registers a cash deposit; the response's code is the deposit's fiscal code. */
    CodeResponse requestCode(ResponseWrapper request);

    InvoiceResponse resendChange(ChangeRequest changeRequest);

    /** Registers the cash register (ENU); the response's code is its code. */
    CodeResponse verifyCode(ResponseWrapper request);

    BusinessPremisesResponse registerBusinessPremises(ChangeRequest changeRequest);

    /** Fiscalizes an invoice; the response's jir is its unique fiscal code. */
    InvoiceResponse fetchCodeResult(ResponseWrapper request);

    boolean checkPassword(String password);

    /** Asks the service to echo a message; true when it came back unchanged. */
    boolean echoWithResult();

    void echo();

    String computeSecurityCode(String taxNumber, Date time, InvoiceReference invoiceReference, double total);

    InvoiceResponse sendInvoiceRequest(InvoiceRequest2 request);

    InvoiceResponse sendChange(ChangeRequest changeRequest);
}
