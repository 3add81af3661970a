package app.device2;

import app.crypto.BusinessPremisesResponse;
import app.crypto.ChangeRequest;
import app.crypto.FiscalService;
import app.crypto.InvoiceReference;
import app.crypto.MessageHeader;
import app.crypto.XmlUtil;
import java.text.ParseException;
import java.util.Date;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Montenegro's fiscal service: each request is built by InvoiceXml, signed with the certificate of
 * the settings (XmlSigner), sent in a SOAP envelope to the settings' address and its answer read
 * back (FiscalService's signing, sending and reading): the fiscal code, the response header, or the
 * fault's code and text as the errors.
 */
public final class FiskalSoapClient extends FiscalService {
    private static final String NS = "https://efi.tax.gov.me/fs/schema";

    public FiskalSoapClient() {
        super(null); // FiscalBase.createSender sets the settings
    }

    @Override
    public CodeResponse requestCode(ResponseWrapper request) {
        CodeResponse response = new CodeResponse(0);
        response.code = send(InvoiceXml.buildCashDepositRequest(request), "RegisterCashDepositRequest", "FCDC", response, response);
        return response;
    }

    @Override
    public CodeResponse verifyCode(ResponseWrapper request) {
        CodeResponse response = new CodeResponse(1);
        response.code = send(InvoiceXml.buildTcrRequest(request), "RegisterTCRRequest", "TCRCode", response, response);
        return response;
    }

    @Override
    public InvoiceResponse fetchCodeResult(ResponseWrapper request) {
        InvoiceResponse response = new InvoiceResponse(1);
        response.jir = send(InvoiceXml.buildInvoiceRequest(request), "RegisterInvoiceRequest", "FIC", response, response);
        return response;
    }

    @Override
    protected String envelope(String signed) {
        return InvoiceXml.wrapSoapEnvelope(signed);
    }

    /** Montenegro's answer carries its message id and time as attributes of its Header. */
    @Override
    protected void readHeader(Document document, MessageHeader messageHeader) throws ParseException {
        NodeList headers = document.getElementsByTagNameNS(NS, "Header");
        if (headers.getLength() > 0) {
            Element header = (Element) headers.item(0);
            messageHeader.messageId = header.getAttribute("UUID");
            messageHeader.dateTime = XmlUtil.isoDateTimeFormat.parse(header.getAttribute("SendDateTime"));
        }
    }

    // Montenegro's service has no calls of these kinds.

    @Override
    public void loadTaxRates() {
        throw new UnsupportedOperationException("Montenegro has no tax rate service");
    }

    @Override
    public boolean echoWithResult() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void echo() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InvoiceResponse resendChange(ChangeRequest changeRequest) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BusinessPremisesResponse registerBusinessPremises(ChangeRequest changeRequest) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String computeSecurityCode(String taxNumber, Date time, InvoiceReference invoiceReference, double total) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InvoiceResponse sendChange(ChangeRequest changeRequest) {
        throw new UnsupportedOperationException();
    }
}
