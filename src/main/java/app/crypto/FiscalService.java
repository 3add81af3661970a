/*
 * Sends fiscal requests to Croatia's service and reads its answers. sendChange and
 * registerBusinessPremises fill a missing message id and time (prepareHeader) and build the
 * request XML with FiscalBase. send then signs the named element with the certificate and private
 * key from settings, wraps it in a SOAP envelope and posts it. post parses the reply, copies each
 * error entry and the first SOAP fault into the response, and reads the reply header. It returns
 * the requested code's text, or null once the response holds items. In send, post and
 * computeSecurityCode, checked failures are rethrown as IllegalStateException.
 */
package app.crypto;

import app.device2.CodeResponse;
import app.device2.InvoiceRequest2;
import app.device2.InvoiceResponse;
import app.device2.ResponseWrapper;
import app.home.callbacks.PasswordResetTask;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Croatia's fiscal service (CIS): each request is built with FiscalBase's XML writers, signed with
 * the certificate of the settings (XmlSigner), sent in a SOAP envelope to the settings' address and
 * its answer read back: the JIR, the response header, or the errors (SifraGreske, PorukaGreske).
 */
public class FiscalService implements FiscalApi {
    /**
     * Namespace of the request elements and of the header lookup in readHeader; errors, faults and
     * codes are matched in any namespace.
     */
    private static final String NS = "http://www.apis-it.hr/fin/2012/types/f73";

    /**
     * Supplies the certificate, private key, key store, endpoint and timeout on every call; it is
     * public and mutable, so replacing it changes every later call.
     */
    public FiscalBase settings;

    /**
     * Most calls dereference settings, so it must not be null when they run.
     */
    public FiscalService(FiscalBase settings) {
        this.settings = settings;
    }

    /**
     * The response has kind 0; jir gets the Jir text, or null when the reply held errors or no Jir
     * element.
     */
    @Override
    public InvoiceResponse sendChange(ChangeRequest changeRequest) {
        InvoiceResponse response = new InvoiceResponse(0);
        // invoiceRequest fills the header before writing the XML, so the id and time sent also
        // stay in changeRequest.header.
        response.jir = send(invoiceRequest(changeRequest), "RacunZahtjev", "Jir", changeRequest, response);
        return response;
    }

    /** A copy is sent as the same invoice request; InvoiceData carries what marks it a copy. */
    @Override
    public InvoiceResponse resendChange(ChangeRequest changeRequest) {
        return sendChange(changeRequest);
    }

    @Override
    public BusinessPremisesResponse registerBusinessPremises(ChangeRequest changeRequest) {
        BusinessPremisesResponse response = new BusinessPremisesResponse(0);
        // The header must be filled before buildPremisesRequest writes it, and no code is read
        // back because codeName is null.
        prepareHeader(changeRequest);
        send(FiscalBase.buildPremisesRequest(changeRequest), "PoslovniProstorZahtjev", null, changeRequest, response);
        return response;
    }

    /** True when the service echoes the message back unchanged. */
    @Override
    public boolean echoWithResult() {
        // A random suffix makes each echo distinct, so only an answer to this very request can
        // match.
        String message = "echo " + UUID.randomUUID();
        String xml = "<tns:EchoRequest xmlns:tns=\"" + NS + "\">" + message + "</tns:EchoRequest>";
        // Sent unsigned and with a null response, so post skips error parsing and returns the
        // EchoResponse text; a network or parse failure throws IllegalStateException rather than
        // yielding false.
        return message.equals(post(FiscalBase.wrapInSoapEnvelope(xml), null, "EchoResponse"));
    }

    @Override
    public void echo() {
        // The result is dropped, but failures still propagate as exceptions.
        echoWithResult();
    }

    /**
     * The ZKI: MD5 (hex) of the SHA1withRSA signature over OIB, issue time, invoice number,
     * premises code, device number and total.
     */
    @Override
    public String computeSecurityCode(String taxNumber, Date time, InvoiceReference invoiceReference, double total) {
        try {
            // Fields are joined with no separator; a total of 12.5, for example, contributes 12.50
            // through amountFormat.
            String text = taxNumber + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(time)
                    + invoiceReference.timestamp + invoiceReference.premisesCode + invoiceReference.sequenceNumber
                    + XmlUtil.amountFormat.format(total);
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(settings.loadPrivateKey());
            signature.update(text.getBytes(StandardCharsets.UTF_8));
            byte[] digest = MessageDigest.getInstance("MD5").digest(signature.sign());
            // BigInteger(1, ...) reads the 16-byte digest as positive, and %032x pads with zeros
            // to 32 hex digits, so leading zero bytes are kept.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (FiscalException | java.security.GeneralSecurityException e) {
            // The interface method declares no checked exceptions, so key loading and signing
            // errors are rethrown unchecked.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public boolean checkPassword(String password) {
        // Any exception from reset or loadCertificate, such as one for a wrong password, yields
        // false.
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
        // A null stream gives false, since try-with-resources skips closing a null resource; an
        // IOException or runtime exception while opening also gives false.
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
     * Fills only missing fields, so a request sent again keeps its first message id and time;
     * request.header must be a MessageHeader or the cast throws.
     */
    private static void prepareHeader(FiscalMessage request) {
        MessageHeader header = (MessageHeader) request.header;
        if (header.messageId == null) {
            header.messageId = UUID.randomUUID().toString();
        }
        if (header.dateTime == null) {
            header.dateTime = new Date();
        }
    }

    private static String invoiceRequest(ChangeRequest changeRequest) {
        prepareHeader(changeRequest);
        // The Id attribute matches the element name send passes to XmlSigner as the element to
        // sign; payload must be an InvoiceData.
        StringBuilder sb = new StringBuilder("<tns:RacunZahtjev xmlns:tns=\"" + NS + "\" Id=\"RacunZahtjev\">");
        FiscalBase.appendHeader(sb, (MessageHeader) changeRequest.header);
        FiscalBase.appendInvoice(sb, (InvoiceData) changeRequest.payload);
        return sb.append("</tns:RacunZahtjev>").toString();
    }

    /** Signs the element, sends it and returns the text of codeName (null on errors). */
    protected final String send(String xml, String element, String codeName, FiscalMessage request, FiscalMessage response) {
        try {
            String signed = XmlSigner.signXmlElement(settings.getCertificate(), settings.loadPrivateKey(), xml, element);
            // The envelope is stored on request and response before posting, so it is there even
            // when the post throws.
            request.requestBody = envelope(signed);
            response.requestBody = request.requestBody;
            response.note = request.requestBody;
            return post(request.requestBody, response, codeName);
        } catch (FiscalException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private String post(String envelope, FiscalMessage response, String codeName) {
        try {
            // The endpoint comes from settings.getSignerId(), and both timeouts are
            // settings.getVersion() seconds, e.g. 20 gives 20,000 ms.
            HttpURLConnection connection = (HttpURLConnection) new URL(settings.getSignerId()).openConnection();
            connection.setConnectTimeout(settings.getVersion() * 1000);
            connection.setReadTimeout(settings.getVersion() * 1000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            String body;
            // For status 400 and above the body is taken from the error stream, since
            // getInputStream throws for such statuses; a missing stream becomes an IOException
            // naming the status.
            try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
                if (in == null) {
                    throw new IOException("HTTP " + status);
                }
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for the getElementsByTagNameNS lookups below.
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder()
                    .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
            if (response != null) {
                response.responseBody = body;
                response.reference = body;
                // Each Greska element, in any namespace, adds one item of code and message.
                NodeList errors = document.getElementsByTagNameNS("*", "Greska");
                for (int i = 0; i < errors.getLength(); i++) {
                    Element error = (Element) errors.item(i);
                    response.addItem(text(error, "SifraGreske"), text(error, "PorukaGreske"));
                }
                NodeList faults = document.getElementsByTagNameNS("*", "Fault");
                if (faults.getLength() > 0) {
                    Element fault = (Element) faults.item(0);
                    response.addItem(text(fault, "faultcode"), text(fault, "faultstring"));
                }
                // The header is read even when errors were found; response.header must be a
                // MessageHeader.
                readHeader(document, (MessageHeader) response.header);
                // When response.items is non-null, null is returned in place of the code.
                if (response.items != null) {
                    return null;
                }
            }
            // With no response, as for the echo, errors go unchecked and the code's text is
            // returned, or null when codeName is null or absent.
            return codeName == null ? null : text(document.getDocumentElement(), codeName);
        } catch (IOException | java.text.ParseException | org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
            throw new IllegalStateException(e.toString(), e);
        }
    }

    /** The SOAP envelope around the signed request. */
    protected String envelope(String signed) {
        return FiscalBase.wrapInSoapEnvelope(signed);
    }

    /** The answer's message id and time, from its header. */
    protected void readHeader(Document document, MessageHeader messageHeader) throws java.text.ParseException {
        // Only the first Zaglavlje is read; with none, messageHeader keeps its values.
        NodeList headers = document.getElementsByTagNameNS(NS, "Zaglavlje");
        if (headers.getLength() > 0) {
            Element header = (Element) headers.item(0);
            messageHeader.messageId = text(header, "IdPoruke");
            String dateTime = text(header, "DatumVrijeme");
            // A missing DatumVrijeme sets dateTime to null; malformed text throws ParseException.
            messageHeader.dateTime = dateTime == null ? null : XmlUtil.premisesDateFormat.parse(dateTime);
        }
    }

    /**
     * Searches only descendants of parent, first in any namespace, then by plain tag name; returns
     * the first match's text, or null.
     */
    protected static String text(Element parent, String localName) {
        NodeList nodes = parent.getElementsByTagNameNS("*", localName);
        if (nodes.getLength() == 0) {
            nodes = parent.getElementsByTagName(localName);
        }
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    // Croatia's service has no calls of these kinds.

    @Override
    public void loadTaxRates() {
        throw new UnsupportedOperationException("Croatia has no tax rate service");
    }

    @Override
    public PasswordResetTask sendInvoice(MessageHeader messageHeader) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CodeResponse requestCode(ResponseWrapper request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CodeResponse verifyCode(ResponseWrapper request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InvoiceResponse fetchCodeResult(ResponseWrapper request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public InvoiceResponse sendInvoiceRequest(InvoiceRequest2 request) {
        throw new UnsupportedOperationException();
    }
}
