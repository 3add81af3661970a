package app.device2;

import app.crypto.BusinessPremisesResponse;
import app.crypto.ChangeRequest;
import app.crypto.FiscalApi;
import app.crypto.FiscalBase;
import app.crypto.FiscalException;
import app.crypto.InvoiceReference;
import app.crypto.MessageHeader;
import app.crypto.XmlSigner;
import app.crypto.XmlUtil;
import app.home.callbacks.PasswordResetTask;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Montenegro's fiscal service: each request is built by InvoiceXml, signed with the certificate of
 * the settings (XmlSigner), sent in a SOAP envelope to the settings' address and its answer read
 * back: the fiscal code, the response header, or the fault's code and text as the errors.
 */
public final class FiskalSoapClient implements FiscalApi {
    private static final String NS = "https://efi.tax.gov.me/fs/schema";

    public FiscalBase settings;

    @Override
    public CodeResponse requestCode(ResponseWrapper request) {
        CodeResponse response = new CodeResponse(0);
        response.code = send(InvoiceXml.buildCashDepositRequest(request), "RegisterCashDepositRequest", "FCDC", response);
        return response;
    }

    @Override
    public CodeResponse verifyCode(ResponseWrapper request) {
        CodeResponse response = new CodeResponse(1);
        response.code = send(InvoiceXml.buildTcrRequest(request), "RegisterTCRRequest", "TCRCode", response);
        return response;
    }

    @Override
    public InvoiceResponse fetchCodeResult(ResponseWrapper request) {
        InvoiceResponse response = new InvoiceResponse(1);
        response.jir = send(InvoiceXml.buildInvoiceRequest(request), "RegisterInvoiceRequest", "FIC", response);
        return response;
    }

    @Override
    public boolean checkPassword(String password) {
        try {
            FiscalBase.reset();
            settings.loadCertificate(password);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean isKeystoreAvailable() {
        try (FileInputStream keystore = settings.openKeystore()) {
            return keystore != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean isTestMode() {
        return !settings.isDemoMode();
    }

    /**
     * Signs and sends one request and returns the text of its code element; a fault leaves the code
     * null and its faultcode and faultstring as the response's first error.
     */
    private String send(String xml, String element, String codeName, app.crypto.FiscalMessage response) {
        try {
            String signed = XmlSigner.signXmlElement(settings.getCertificate(), settings.loadPrivateKey(), xml, element);
            response.requestBody = InvoiceXml.wrapSoapEnvelope(signed);
            HttpURLConnection connection = (HttpURLConnection) new URL(settings.getSignerId()).openConnection();
            connection.setConnectTimeout(settings.getVersion() * 1000);
            connection.setReadTimeout(settings.getVersion() * 1000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            byte[] body = response.requestBody.getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in == null) {
                    throw new IOException("HTTP " + status);
                }
                response.responseBody = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(response.responseBody.getBytes(StandardCharsets.UTF_8)));
            NodeList faults = document.getElementsByTagNameNS("*", "Fault");
            if (faults.getLength() > 0) {
                Element fault = (Element) faults.item(0);
                response.addItem(text(fault, "faultcode"), text(fault, "faultstring"));
                return null;
            }
            NodeList headers = document.getElementsByTagNameNS(NS, "Header");
            if (headers.getLength() > 0) {
                Element header = (Element) headers.item(0);
                MessageHeader messageHeader = (MessageHeader) response.header;
                messageHeader.messageId = header.getAttribute("UUID");
                messageHeader.dateTime = XmlUtil.isoDateTimeFormat.parse(header.getAttribute("SendDateTime"));
            }
            return text(document.getDocumentElement(), codeName);
        } catch (FiscalException e) {
            throw new IllegalStateException(e.getMessage(), e);
        } catch (IOException | ParseException | org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
            throw new IllegalStateException(e.toString(), e);
        }
    }

    private static String text(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        if (nodes.getLength() == 0) {
            nodes = parent.getElementsByTagName(localName);
        }
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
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
    public PasswordResetTask sendInvoice(MessageHeader messageHeader) {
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
    public InvoiceResponse sendInvoiceRequest(InvoiceRequest2 request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InvoiceResponse sendChange(ChangeRequest changeRequest) {
        throw new UnsupportedOperationException();
    }
}
