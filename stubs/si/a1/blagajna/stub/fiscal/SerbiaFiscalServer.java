package si.a1.blagajna.stub.fiscal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Serbia's fiscal service (the tax administration's e-fiscalization JSON service), which can't
 * be had: a small HTTP server on 127.0.0.1. GET /api/v3/tax-rates gives the current tax categories and
 * rates (labels are the program's Serbian tax type codes); POST /api/v3/invoices takes an invoice request, adds up its items, counts it and answers with its
 * invoice number, counters, time, total and verification address. A request without the PAC header, or
 * with no items, is refused with HTTP 400.
 */
public final class SerbiaFiscalServer {
  private static HttpServer server;
  private static String url;
  private static int totalCounter;
  private static final Map<String, Integer> typeCounters = new LinkedHashMap<>();
  /** invoice number to the request body it was given for */
  public static final Map<String, String> invoices = new LinkedHashMap<>();

  private SerbiaFiscalServer() {}

  /** Starts the server once on a free port and returns its address, e.g. http://127.0.0.1:40123 */
  public static synchronized String start() throws IOException {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", SerbiaFiscalServer::handle);
      server.start();
      url = "http://127.0.0.1:" + server.getAddress().getPort();
    }
    return url;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String path = exchange.getRequestURI().getPath();
    int status = 200;
    String answer;
    try {
      if (path.endsWith("/tax-rates")) {
        answer = taxRates().toString();
      } else if (path.endsWith("/invoices") && "POST".equals(exchange.getRequestMethod())) {
        String pac = exchange.getRequestHeaders().getFirst("PAC");
        if (pac == null || pac.isEmpty()) {
          throw new IllegalArgumentException("PAC is missing");
        }
        answer = invoice(new JSONObject(body)).toString();
      } else {
        status = 404;
        answer = "{\"message\":\"not found\"}";
      }
    } catch (Exception e) {
      status = 400;
      answer = "{\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  static JSONObject taxRates() throws Exception {
    JSONArray categories = new JSONArray()
        .put(category("VAT", 0, new String[] {"D", "E", "A"}, new int[] {20, 10, 0}))
        .put(category("N-TAX", 1, new String[] {"G"}, new int[] {0}));
    return new JSONObject().put("validFrom", "2024-01-01T00:00:00").put("groupId", 1).put("taxCategories", categories);
  }

  private static JSONObject category(String name, int type, String[] labels, int[] rates) throws Exception {
    JSONArray taxRates = new JSONArray();
    for (int i = 0; i < labels.length; i++) {
      taxRates.put(new JSONObject().put("label", labels[i]).put("rate", rates[i]));
    }
    return new JSONObject().put("name", name).put("categoryType", type).put("taxRates", taxRates);
  }

  static synchronized JSONObject invoice(JSONObject request) throws Exception {
    JSONArray items = request.getJSONArray("items");
    if (items.length() == 0) {
      throw new IllegalArgumentException("The invoice has no items");
    }
    BigDecimal total = BigDecimal.ZERO;
    for (int i = 0; i < items.length(); i++) {
      total = total.add(new BigDecimal(items.getJSONObject(i).get("totalAmount").toString()));
    }
    String type = request.optString("invoiceType", "Normal") + "/" + request.optString("transactionType", "Sale");
    int typeCounter = typeCounters.merge(type, 1, Integer::sum);
    totalCounter++;
    String number = "STUB0001-STUB0001-" + totalCounter;
    invoices.put(number, request.toString());
    return new JSONObject()
        .put("requestedBy", "STUB0001")
        .put("signedBy", "STUB0001")
        .put("sdcDateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(new Date()))
        .put("invoiceCounter", typeCounter + "/" + totalCounter)
        .put("invoiceCounterExtension", type)
        .put("invoiceNumber", number)
        .put("totalCounter", totalCounter)
        .put("transactionTypeCounter", typeCounter)
        .put("totalAmount", total)
        .put("verificationUrl", url + "/v/?vl=" + UUID.randomUUID());
  }
}
