/*
 * Serialises a MessageHeader to JSON, with dates formatted as yyyy-MM-dd'T'HH:mm:ss, and wraps it
 * in a POST to the configured invoice URL with the PAC header. The result is a PrintHelper holding
 * the code 18, the request and the JSON text.
 */
package app.protocol;

import java.util.Date;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import app.solver.JwtBuilder;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.bill.layout.PrintHelper;
import app.crypto.MessageHeader;

public abstract class InvoiceRequests {
   /**
    * UTF-8 JSON content type, shared by every request body built here.
    */
   public static final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");

   public static PrintHelper buildInvoiceRequest(MessageHeader tData) {
      JwtBuilder interactionHandler = new JwtBuilder();
      JwtBuilder agent = interactionHandler;
      interactionHandler.datePattern = "yyyy-MM-dd'T'HH:mm:ss";
      String jesonString = agent.create().toJsonTree(tData).getAsJsonObject().toString();
      Date fTaxDate = FiscalConfig.croatiaDeadline;
      String iUrl = ConfigStore.getString("fiscal_invoice_url_rs");
      Request req = new Request.Builder()
         .url(iUrl)
         .addHeader("PAC", ConfigStore.getString("fiscal_pac_rs"))
         .post(RequestBody.create(mediaType, jesonString))
         .build();
      // FiskalServiceRs.submitInvoice casts first to Request and second to String, so these
      // argument types must stay as they are.
      return new PrintHelper(18, req, jesonString);
   }
}
