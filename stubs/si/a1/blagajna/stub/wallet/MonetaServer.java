/*
 * Each call goes through the synchronized call method, which first refuses any PIN that doesn't
 * match and then looks up a payment by transactionId; all calls share the payments map, the wallet
 * balance and the id counter. A Sale reuses a transactionId it is given when no payment has it;
 * otherwise ids count up from 100001, and the reference is "R" plus the id. A delayed sale takes
 * the money at once but stays WAITING until ApproveSale. Reverse looks a payment up by
 * referenceId, and cancelling a completed payment also marks it REVERSED.
 */
package si.a1.blagajna.stub.wallet;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Moneta mobile wallet service (public SOAP endpoint), which can't be had. The cashier
 * logs in with a PIN; a wrong PIN is refused with an error. GetToken opens a payment of the amount asked
 * and the customer's wallet pays it at once when the amount fits its balance (status 3, completed), else
 * the payment fails (status 13). Transactions are kept: their status can be read, a delayed sale approved,
 * and a payment cancelled or reversed, which gives the money back.
 */
public final class MonetaServer extends SoapServer {
  static final int COMPLETED = 3, WAITING = 2, CANCELLED = 7, FAILED = 13, REVERSED = 14;

  /** One payment. */
  static final class Payment {
    final String id;
    final String reference;
    final String extReference;
    BigDecimal amount;
    int status;

    Payment(String id, String reference, String extReference, BigDecimal amount) {
      this.id = id;
      this.reference = reference;
      this.extReference = extReference;
      this.amount = amount;
    }
  }

  public static final MonetaServer INSTANCE = new MonetaServer();
  /** The cashier's PIN. */
  public volatile String pin = "1234";
  /** What the customer's wallet can still pay, in euros. */
  public volatile BigDecimal balance = new BigDecimal("500.00");
  final Map<String, Payment> payments = new LinkedHashMap<>();
  private int counter;

  private MonetaServer() {
    super("http://www.mpay.si/mgw/ekanali/public/2007/03/29");
  }

  /** Starts the server once and returns the endpoint's url. */
  public static String start() throws IOException {
    return INSTANCE.start("/mpay.mgw.public/public.asmx");
  }

  @Override
  synchronized Map<String, Object> call(String op, Map<String, String> p) {
    Map<String, Object> r = new LinkedHashMap<>();
    if (!pin.equals(p.get("pin"))) {
      return error(r, 1, "Wrong PIN");
    }
    Payment pay = payments.get(p.getOrDefault("transactionId", ""));
    switch (op) {
      case "LogIn":
        r.put("ErrorCode", 0);
        r.put("Name", "Cashier");
        r.put("CustomName", "Stand-in shop");
        r.put("Mid", "10001");
        r.put("Pid", "20001");
        r.put("UniqueId", "1");
        r.put("ActiveCashier", "true");
        return r;
      case "ChangePin":
        String newPin = p.getOrDefault("newPin", "");
        if (newPin.length() < 4) {
          return error(r, 2, "PIN too short");
        }
        pin = newPin;
        r.put("ErrorCode", 0);
        return r;
      case "GetToken":
      case "Sale": {
        BigDecimal amount = parseAmount(p.get("amount"));
        if (amount == null || amount.signum() <= 0) {
          return error(r, 3, "Invalid amount");
        }
        String id = op.equals("Sale") && pay == null && p.get("transactionId") != null ? p.get("transactionId")
            : String.valueOf(100000 + ++counter);
        pay = new Payment(id, "R" + id, p.getOrDefault("externalReferenceId", ""), amount);
        payments.put(id, pay);
        boolean delayed = "true".equalsIgnoreCase(p.get("delayedSale"));
        if (amount.compareTo(balance) <= 0) {
          balance = balance.subtract(amount);
          pay.status = delayed ? WAITING : COMPLETED;
        } else {
          pay.status = FAILED;
        }
        if (op.equals("Sale")) {
          return details(r, pay);
        }
        r.put("ErrorCode", 0);
        r.put("Token", "MONETA-" + id);
        r.put("TransactionId", id);
        r.put("ValidMinutes", 5);
        r.put("ValidUntil", time(new Date(System.currentTimeMillis() + 300000)));
        return r;
      }
      case "ApproveSale":
        if (pay == null) {
          return error(r, 4, "No such transaction");
        }
        if (pay.status == WAITING) {
          pay.status = COMPLETED;
        }
        r.put("ErrorCode", pay.status == COMPLETED ? 0 : 5);
        r.put("Status", pay.status);
        r.put("TransactionId", pay.id);
        r.put("ReferenceId", pay.reference);
        r.put("ExtReferenceId", pay.extReference);
        return r;
      case "GetTransactionStatus":
        return pay == null ? error(r, 4, "No such transaction") : details(r, pay);
      case "CancelTransaction":
      case "Reverse": {
        if (op.equals("Reverse")) {
          pay = null;
          for (Payment x : payments.values()) {
            if (x.reference.equals(p.get("referenceId"))) {
              pay = x;
            }
          }
        }
        if (pay == null || pay.status == CANCELLED || pay.status == REVERSED || pay.status == FAILED) {
          return error(r, 4, "No such transaction");
        }
        balance = balance.add(pay.amount);
        pay.status = op.equals("Reverse") || pay.status == COMPLETED ? REVERSED : CANCELLED;
        r.put("ErrorCode", 0);
        r.put("Status", pay.status);
        r.put("TransactionId", pay.id);
        return r;
      }
      case "GetTransactionList": {
        r.put("ErrorCode", 0);
        Map<String, Object> list = new LinkedHashMap<>();
        int i = 0;
        for (Payment x : payments.values()) {
          Map<String, Object> t = new LinkedHashMap<>();
          t.put("TransactionId", x.id);
          t.put("ReferenceId", x.reference);
          t.put("ExtReferenceId", x.extReference);
          t.put("Amount", x.amount.toPlainString());
          t.put("Status", x.status);
          t.put("ErrorCode", 0);
          list.put("Transactions#" + i++, t);
        }
        r.put("List", list);
        return r;
      }
      default:
        return error(r, 99, "Unknown operation " + op);
    }
  }

  private static Map<String, Object> details(Map<String, Object> r, Payment pay) {
    r.put("ErrorCode", 0);
    r.put("Status", pay.status);
    r.put("TransactionId", pay.id);
    r.put("ReferenceId", pay.reference);
    r.put("ExtReferenceId", pay.extReference);
    r.put("Amount", pay.amount.toPlainString());
    r.put("LastAccess", time(new Date()));
    return r;
  }

  private static Map<String, Object> error(Map<String, Object> r, int code, String text) {
    r.clear();
    r.put("ErrorCode", code);
    r.put("ErrorDescription", text);
    return r;
  }

  /** "12.50 EUR" or "12.50". */
  private static BigDecimal parseAmount(String s) {
    try {
      return new BigDecimal(s.trim().split(" ")[0]);
    } catch (RuntimeException e) {
      return null;
    }
  }

  private static String time(Date d) {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(d);
  }
}
