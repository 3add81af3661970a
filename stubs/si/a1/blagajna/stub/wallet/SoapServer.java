/*
 * Each request is parsed with a namespace-aware DOM parser, and the first child element of Body
 * names the operation. Its leaf elements are flattened by local name into the parameters, so a
 * later leaf with the same name replaces an earlier one. The answer map is then written as XML,
 * with a "#n" key suffix dropped so repeated tags can share one map. Any failure gives HTTP 500
 * with a Fault.
 */
package si.a1.blagajna.stub.wallet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Shared part of the mobile wallet stand-ins: a small HTTP server on 127.0.0.1 that reads a SOAP 1.1 or
 * 1.2 request, hands the operation's name and its parameters to the wallet, and writes the answer's
 * fields back as the operation's Result element in the same SOAP version.
 */
abstract class SoapServer {
  private HttpServer server;
  private final String namespace;

  SoapServer(String namespace) {
    this.namespace = namespace;
  }

  /** Fields of the Result element for one call, in order; nested maps become nested elements. */
  abstract Map<String, Object> call(String operation, Map<String, String> params);

  /** Starts the server once and returns its address. */
  synchronized String start(String path) throws IOException {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
      server.createContext("/", this::handle);
      server.start();
    }
    return "http://127.0.0.1:" + server.getAddress().getPort() + path;
  }

  private void handle(HttpExchange ex) throws IOException {
    byte[] out;
    int code = 200;
    String soapNs = "http://schemas.xmlsoap.org/soap/envelope/";
    try {
      DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
      f.setNamespaceAware(true);
      Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
      Element envelope = doc.getDocumentElement();
      soapNs = envelope.getNamespaceURI();
      Element body = first(envelope, "Body");
      Element op = firstChild(body);
      Map<String, String> params = new LinkedHashMap<>();
      leaves(op, params);
      String name = op.getLocalName();
      StringBuilder sb = new StringBuilder();
      write(sb, call(name, params));
      out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + soapNs + "\"><s:Body><"
          + name + "Response xmlns=\"" + namespace + "\"><" + name + "Result>" + sb + "</" + name
          + "Result></" + name + "Response></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
    } catch (Exception e) {
      code = 500;
      out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + soapNs
          + "\"><s:Body><s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(String.valueOf(e))
          + "</faultstring></s:Fault></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
    }
    ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
    ex.sendResponseHeaders(code, out.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(out);
    }
  }

  @SuppressWarnings("unchecked")
  private static void write(StringBuilder sb, Map<String, Object> fields) {
    for (Map.Entry<String, Object> e : fields.entrySet()) {
      String tag = e.getKey().replaceAll("#\\d+$", "");
      sb.append('<').append(tag).append('>');
      if (e.getValue() instanceof Map) {
        write(sb, (Map<String, Object>) e.getValue());
      } else {
        sb.append(escape(String.valueOf(e.getValue())));
      }
      sb.append("</").append(tag).append('>');
    }
  }

  /** Every element without child elements, by its local name (a request object's fields included). */
  private static void leaves(Element e, Map<String, String> out) {
    boolean leaf = true;
    for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        leaf = false;
        leaves((Element) n, out);
      }
    }
    if (leaf) {
      out.put(e.getLocalName(), e.getTextContent().trim());
    }
  }

  private static Element first(Element parent, String localName) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element && localName.equals(n.getLocalName())) {
        return (Element) n;
      }
    }
    throw new IllegalArgumentException("no " + localName);
  }

  private static Element firstChild(Element parent) {
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        return (Element) n;
      }
    }
    throw new IllegalArgumentException("empty body");
  }

  static String escape(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
