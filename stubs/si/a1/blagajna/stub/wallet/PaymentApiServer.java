package si.a1.blagajna.stub.wallet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.KeyGenerator;

/**
 * Stand-in for the mobile wallet payment API (SOAP, namespace tempuri.org) that both Valu and the TS
 * wallet offer, which can't be had; one instance for each. A terminal registers with its serial number and
 * gets a terminal id and its client credentials (ClientCert.p12). StartPayment opens a payment of the
 * amount asked; the customer's wallet pays it when the amount fits its balance (status 1) and refuses it
 * otherwise (status 3). A payment authorised at the register needs the customer's PIN: a wrong PIN is
 * refused. Payments are kept for status, confirmation, storno (which gives the money back) and the
 * transaction list.
 */
public final class PaymentApiServer extends SoapServer {
  static final int PAID = 1, PENDING = 2, REFUSED = 3, STORNO = 4;

  /** One payment. */
  static final class Payment {
    final long id;
    final String reference;
    final int terminal;
    final BigDecimal amount;
    final Date started = new Date();
    int status = PENDING;

    Payment(long id, int terminal, BigDecimal amount) {
      this.id = id;
      this.reference = "TR" + id;
      this.terminal = terminal;
      this.amount = amount;
    }
  }

  public static final PaymentApiServer VALU = new PaymentApiServer("valu");
  public static final PaymentApiServer TS_WALLET = new PaymentApiServer("tswallet");
  /** The customer's PIN for payments authorised at the register. */
  public volatile String customerPin = "1234";
  /** What the customer's wallet can still pay. */
  public volatile BigDecimal balance = new BigDecimal("500.00");
  /** When false the customer pays only when the register authorises with the PIN. */
  public volatile boolean customerPaysAtOnce = true;
  final Map<String, Payment> payments = new LinkedHashMap<>();
  final Map<String, Integer> terminals = new LinkedHashMap<>();
  private long counter = 1000;

  private final String name;

  private PaymentApiServer(String name) {
    super("http://tempuri.org/");
    this.name = name;
  }

  /** Starts the server once and returns the endpoint's url. */
  public String start() throws IOException {
    return start("/PaymentAPI.svc/soap");
  }

  @Override
  synchronized Map<String, Object> call(String op, Map<String, String> p) {
    Map<String, Object> r = answer(op, p);
    System.out.println("[" + name + "] " + op + " " + p.getOrDefault("dTotalAmount", p.getOrDefault("sTransactionReference",
        p.getOrDefault("sSerialNumber", ""))) + " -> " + r.get("iResultCode") + " " + r.get("sResultDescription")
        + (r.containsKey("iTransactionStatus") ? ", status " + r.get("iTransactionStatus") : "")); // what it was asked and answered
    return r;
  }

  private Map<String, Object> answer(String op, Map<String, String> p) {
    Map<String, Object> r = new LinkedHashMap<>();
    if (op.equals("RegistrationTerminal")) {
      String serial = p.getOrDefault("sSerialNumber", "");
      if (serial.isEmpty()) {
        return result(r, 2, "Serial number missing");
      }
      Integer tid = terminals.computeIfAbsent(serial, s -> 100 + terminals.size());
      result(r, 0, "OK");
      r.put("iTId", tid);
      Map<String, Object> certificate = new LinkedHashMap<>();
      certificate.put("bSSLCertFileContent", Base64.getEncoder().encodeToString(clientCredentials(tid)));
      certificate.put("sSSLCertFileName", "ClientCert.p12");
      r.put("mSSLCertificate", Map.of("SSLCertificate", certificate));
      return r;
    }
    int tid = parseInt(p.getOrDefault("iTId", p.get("sSenderId"))); // the register names itself as the sender
    if (!terminals.containsValue(tid)) {
      return result(r, 3, "Terminal not registered");
    }
    Payment pay = payments.get(p.getOrDefault("sTransactionReference", ""));
    switch (op) {
      case "GetTerminalProfile":
        return result(r, 0, "OK");
      case "StartPayment": {
        BigDecimal amount = parseAmount(p.get("dTotalAmount"));
        if (amount == null || amount.signum() <= 0) {
          return result(r, 4, "Invalid amount");
        }
        pay = new Payment(++counter, tid, amount);
        payments.put(pay.reference, pay);
        if (customerPaysAtOnce) {
          pay(pay);
        }
        result(r, 0, "OK");
        r.put("lTransactionId", pay.id);
        r.put("sTransactionReference", pay.reference);
        r.put("sToken", "TOKEN" + pay.id);
        r.put("iTokenValidity", 300);
        return r;
      }
      case "AuthorizePayment":
        if (pay == null) {
          return result(r, 5, "No such transaction");
        }
        if (!customerPin.equals(p.get("sPIN"))) {
          return result(r, 6, "Wrong PIN");
        }
        pay(pay);
        return status(result(r, pay.status == PAID ? 0 : 7, pay.status == PAID ? "OK" : "Insufficient funds"), pay);
      case "GetTokenData":
        if (pay == null) {
          return result(r, 5, "No such transaction");
        }
        result(r, 0, "OK");
        r.put("sToken", "TOKEN" + pay.id);
        r.put("dTotalAmount", pay.amount.toPlainString());
        r.put("iCurrency", 978);
        r.put("iTokenValidity", 300);
        r.put("sMerchantName", "Stand-in shop");
        return r;
      case "GetPaymentStatus":
      case "ConfirmPayment":
        return pay == null ? result(r, 5, "No such transaction") : status(result(r, 0, "OK"), pay);
      case "StornoPayment":
        if (pay == null || pay.status != PAID) {
          return result(r, 5, "No such transaction");
        }
        pay.status = STORNO;
        balance = balance.add(pay.amount);
        return status(result(r, 0, "OK"), pay);
      case "GetTransactionsData": {
        result(r, 0, "OK");
        Map<String, Object> list = new LinkedHashMap<>();
        int i = 0;
        for (Payment x : payments.values()) {
          if (x.terminal != tid) {
            continue;
          }
          Map<String, Object> t = new LinkedHashMap<>();
          t.put("dAmount", x.amount.toPlainString());
          t.put("dtTransactionStartTime", time(x.started));
          t.put("iCurrency", 978);
          t.put("iTransactionStatus", x.status);
          t.put("lTransactionId", x.id);
          t.put("sTransactionReference", x.reference);
          list.put("mTransactionData#" + i++, t);
        }
        r.put("mTransactionData", list);
        return r;
      }
      default:
        return result(r, 99, "Unknown operation " + op);
    }
  }

  /**
   * The terminal's client credentials: a PKCS12 store with a key of its own, locked with the terminal's
   * password, which the service and the registered terminal both derive from the terminal id.
   */
  private static byte[] clientCredentials(int tid) {
    try {
      char[] password = String.format("93%1$xiDi%2$x8%3$xgb93DXdSn", tid / 7, tid % 15, tid).substring(0, 15).toCharArray();
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      store.setEntry("terminal" + tid, new KeyStore.SecretKeyEntry(KeyGenerator.getInstance("AES").generateKey()),
          new KeyStore.PasswordProtection(password));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      store.store(out, password);
      return out.toByteArray();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private void pay(Payment pay) {
    if (pay.status != PENDING) {
      return;
    }
    if (pay.amount.compareTo(balance) <= 0) {
      balance = balance.subtract(pay.amount);
      pay.status = PAID;
    } else {
      pay.status = REFUSED;
    }
  }

  private static Map<String, Object> status(Map<String, Object> r, Payment pay) {
    r.put("iTransactionStatus", pay.status);
    return r;
  }

  private static Map<String, Object> result(Map<String, Object> r, int code, String text) {
    r.clear();
    r.put("iResultCode", code);
    r.put("sResultDescription", text);
    return r;
  }

  private static int parseInt(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (RuntimeException e) {
      return -1;
    }
  }

  private static BigDecimal parseAmount(String s) {
    try {
      return new BigDecimal(s.trim());
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static String time(Date d) {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(d);
  }
}
