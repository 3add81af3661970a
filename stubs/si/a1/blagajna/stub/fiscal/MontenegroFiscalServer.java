package si.a1.blagajna.stub.fiscal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stand-in for Montenegro's fiscal service (the tax administration's signed-XML SOAP service), which can't
 * be had: a small HTTP server on 127.0.0.1. It takes a SOAP envelope whose body holds a
 * RegisterInvoiceRequest, RegisterCashDepositRequest or RegisterTCRRequest, checks the request's enveloped XML signature
 * against the certificate in its KeyInfo, and answers with a new unique fiscal code (FIC for an invoice,
 * FCDC for a cash deposit, TCRCode for a cash register); a request sent again under the same header UUID gets the same code. A
 * malformed, unknown or badly signed request gets a SOAP fault whose detail holds a code (10 malformed,
 * 11 bad signature).
 */
public final class MontenegroFiscalServer {
  public static final String NS = "https://efi.tax.gov.me/fs/schema";
  private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
  private static HttpServer server;
  private static String url;

  /** request header UUID to the code given */
  static final Map<String, String> codes = new LinkedHashMap<>();
  /** code to the request element's text as received */
  public static final Map<String, String> registered = new LinkedHashMap<>();

  private MontenegroFiscalServer() {}

  /** Starts the server once on a free port and returns the service address, e.g. http://127.0.0.1:40123/fs-v1 */
  public static synchronized String start() throws IOException {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", MontenegroFiscalServer::handle);
      server.start();
      url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fs-v1";
    }
    return url;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    byte[] body = exchange.getRequestBody().readAllBytes();
    String answer;
    int status = 200;
    try {
      answer = answer(body);
    } catch (Exception e) {
      status = 500;
      int code = e instanceof SecurityException ? 11 : 10;
      answer = "<env:Envelope xmlns:env=\"" + ENV + "\"><env:Body><env:Fault><faultcode>env:Client</faultcode><faultstring>"
          + escape(String.valueOf(e.getMessage())) + "</faultstring><detail><code>" + code + "</code></detail></env:Fault></env:Body></env:Envelope>";
    }
    System.out.println("[fiscal-me] " + exchange.getRequestURI().getPath() + " -> " + status + " " + answer.replaceAll("<[^>]*>", " ").trim()); // what it answered, as text
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  static synchronized String answer(byte[] body) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
    Element request = firstChild(document.getDocumentElement(), "Body");
    request = request == null ? null : firstChild(request, null);
    if (request == null || !NS.equals(request.getNamespaceURI())) {
      throw new IllegalArgumentException("Malformed request: no fiscal request in the SOAP body");
    }
    String kind = request.getLocalName();
    String codeName;
    if (kind.equals("RegisterInvoiceRequest")) {
      codeName = "FIC";
    } else if (kind.equals("RegisterCashDepositRequest")) {
      codeName = "FCDC";
    } else if (kind.equals("RegisterTCRRequest")) {
      codeName = "TCRCode";
    } else {
      throw new IllegalArgumentException("Unknown request " + kind);
    }
    Element header = firstChild(request, "Header");
    if (header == null || header.getAttribute("UUID").isEmpty()) {
      throw new IllegalArgumentException("Malformed request: the Header has no UUID");
    }
    checkSignature(request);
    String requestUuid = header.getAttribute("UUID");
    String code = codes.get(requestUuid);
    if (code == null) {
      code = UUID.randomUUID().toString();
      codes.put(requestUuid, code);
      registered.put(code, request.getTextContent());
    }
    String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
    String response = kind.replace("Request", "Response");
    return "<env:Envelope xmlns:env=\"" + ENV + "\"><env:Body><" + response + " xmlns=\"" + NS + "\" Id=\"Response\" Version=\"1\">"
        + "<Header UUID=\"" + UUID.randomUUID() + "\" RequestUUID=\"" + escape(requestUuid) + "\" SendDateTime=\"" + now + "\"/>"
        + "<" + codeName + ">" + code + "</" + codeName + "></" + response + "></env:Body></env:Envelope>";
  }

  /** Checks the enveloped signature inside the request with the certificate its KeyInfo carries. */
  private static void checkSignature(Element request) throws Exception {
    NodeList signatures = request.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
    if (signatures.getLength() == 0) {
      throw new SecurityException("The request is not signed");
    }
    request.setIdAttributeNS(null, "Id", true);
    DOMValidateContext context = new DOMValidateContext(new CertificateKeySelector(), signatures.item(0));
    XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
    if (!signature.validate(context)) {
      throw new SecurityException("Invalid signature");
    }
  }

  private static Element firstChild(Element parent, String localName) {
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && (localName == null || localName.equals(node.getLocalName()))) {
        return (Element) node;
      }
    }
    return null;
  }

  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** Takes the public key of the first certificate in the signature's X509Data. */
  private static final class CertificateKeySelector extends KeySelector {
    @Override
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context)
        throws KeySelectorException {
      if (keyInfo != null) {
        for (Object info : keyInfo.getContent()) {
          if (info instanceof X509Data) {
            for (Object item : (List<?>) ((X509Data) info).getContent()) {
              if (item instanceof X509Certificate) {
                final Key key = ((X509Certificate) item).getPublicKey();
                return () -> key;
              }
            }
          }
        }
      }
      throw new KeySelectorException("No certificate in the signature");
    }
  }
}
