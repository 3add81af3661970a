/*
 * Builds the XML request bodies for three fiscal registrations (a cash deposit, an invoice and a
 * TCR), and wraps a finished body in a SOAP envelope. Each build method starts a root element with
 * a fixed namespace, `Id="Request"` and `Version="1"`, writes a `Header` through one of the two
 * header helpers, and then writes the main element with attributes in a fixed order. Each takes a
 * `ResponseWrapper` and casts its `header` to `MessageHeader` and its `payload` to the type it
 * expects. The XML is put together by string appends on one `StringBuilder`, not through a DOM.
 * `wrapSoapEnvelope` is applied to a built body afterwards, so that it ends up inside a SOAP body.
 */
package app.device2;

import app.config.FiscalConfig;
import app.crypto.MessageHeader;
import app.crypto.XmlUtil;
import app.fiscal2.DateRange;
import app.fiscal2.MoneyAmount;
import app.receiver.FinishInvoiceViewModel;
import app.solver.StringUtil;
import app.enums.StandardMarker;
import util.SoapPropertyHelper;
import app.text.StringUtils;

import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.EnuDevice;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public abstract class InvoiceXml {
  static {
    new Date(1633039200960L);
  }

  /**
   * Removes only these two exact spellings of the XML declaration from the body, so that the
   * envelope's own declaration is the only one. A declaration written any other way, such as with
   * single quotes, stays in the body and ends up inside `SOAP-ENV:Body`. The cleaned body goes
   * between the envelope's opening tags, with an empty `SOAP-ENV:Header`, and its closing tags.
   */
  public static String wrapSoapEnvelope(String body) {
    String withoutDeclaration = body.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
    String withoutDeclarations = withoutDeclaration.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "");
    return SoapPropertyHelper.joinParts("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header/><SOAP-ENV:Body>", withoutDeclarations, "</SOAP-ENV:Body></SOAP-ENV:Envelope>");
  }

  /**
   * Writes a self-closing `Header` with the send time, formatted by `XmlUtil.isoDateTimeFormat`,
   * and the message UUID from the `MessageHeader`. It never writes a delivery type.
   */
  public static void appendHeader(StringBuilder builder, MessageHeader header) {
    builder.append("<Header ");
    builder.append("SendDateTime=\"");
    builder.append(XmlUtil.isoDateTimeFormat.format(header.dateTime));
    builder.append("\" ");
    builder.append("UUID=\"");
    builder.append(header.messageId);
    builder.append("\" />");
  }

  /**
   * Writes the same `Header` as `appendHeader`, plus a `SubseqDelivType` attribute when
   * `deliveryType` is non-null. The closing quote of the UUID is written by whichever branch runs.
   * With `deliveryType` "SERVICE" the output ends `UUID="id" SubseqDelivType="SERVICE" />`, and
   * with null it ends `UUID="id" />`.
   */
  public static void appendHeaderWithSubseqDelivType(StringBuilder builder, MessageHeader header, String deliveryType) {
    builder.append("<Header ");
    builder.append("SendDateTime=\"");
    builder.append(XmlUtil.isoDateTimeFormat.format(header.dateTime));
    builder.append("\" ");
    builder.append("UUID=\"");
    builder.append(header.messageId);
    if (deliveryType != null) {
      builder.append("\" SubseqDelivType=\"");
      builder.append(deliveryType);
    }
    builder.append("\" />");
  }

  /**
   * The deposit's own `acSubseqDelivType` decides whether the header has a delivery type.
   * `TCRCode` and `IssuerTIN` do not come from the deposit: they are read from the device that
   * `FiscalConfig` returns. A payload that is not a `CashDeposit` fails at the cast before any XML
   * is returned.
   */
  public static String buildCashDepositRequest(ResponseWrapper wrapper) {
    StringBuilder stringBuilder = StringUtil.toBuilder("<RegisterCashDepositRequest xmlns=\"https://efi.tax.gov.me/fs/schema\" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"Request\" Version=\"1\">");
    appendHeaderWithSubseqDelivType(stringBuilder, (MessageHeader)wrapper.header, ((CashDeposit)wrapper.payload).acSubseqDelivType);
    CashDeposit cashDeposit = (CashDeposit)wrapper.payload;
    EnuDevice enuDevice = FiscalConfig.getEnuDevice();
    String tcrCode = enuDevice.enu_code;
    String issuerTin = enuDevice.pib;
    // The amount goes through `roundToCents`, and the operation text comes from the deposit's
    // `getOperationForFiscal`. The element is closed as self-closing by the final call.
    stringBuilder.append("<CashDeposit").append(" ChangeDateTime=\"").append(XmlUtil.isoDateTimeFormat.format(cashDeposit.adDateTime)).append("\"").append(" Operation=\"").append(cashDeposit.getOperationForFiscal()).append("\"").append(" CashAmt=\"").append(cashDeposit.anAmount.roundToCents()).append("\"").append(" TCRCode=\"").append(tcrCode).append("\"").append(" IssuerTIN=\"").append(issuerTin).append("\"");
    return StringUtils.appendToString(stringBuilder, "/>", "</RegisterCashDepositRequest>");
  }

  /**
   * Walks one `InvoiceRequest2` from top to bottom: the header, then the `Invoice` attributes,
   * then the optional child elements, and then the closing tags. Each numeric code is turned into
   * a schema word by a `switch`. Any code outside the listed cases reaches `throw null`, so the
   * method ends with a `NullPointerException` and returns nothing.
   */
  public static String buildInvoiceRequest(ResponseWrapper wrapper) {
    String value;
    StringBuilder stringBuilder = StringUtil.toBuilder("<RegisterInvoiceRequest xmlns=\"https://efi.tax.gov.me/fs/schema\" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"Request\" Version=\"1\">");
    // `channelId` 0 gives a header without a delivery type, and 1 to 5 each choose a fixed
    // `SubseqDelivType` word. For example, `channelId` 4 writes
    // `SubseqDelivType="TECHNICALERROR"`.
    switch (((InvoiceRequest2)wrapper.payload).channelId) {
      case 0:
        appendHeader(stringBuilder, (MessageHeader)wrapper.header);
        break;
      case 1:
        appendHeaderWithSubseqDelivType(stringBuilder, (MessageHeader)wrapper.header, "NOINTERNET");
        break;
      case 2:
        appendHeaderWithSubseqDelivType(stringBuilder, (MessageHeader)wrapper.header, "BOUNDBOOK");
        break;
      case 3:
        appendHeaderWithSubseqDelivType(stringBuilder, (MessageHeader)wrapper.header, "SERVICE");
        break;
      case 4:
        appendHeaderWithSubseqDelivType(stringBuilder, (MessageHeader)wrapper.header, "TECHNICALERROR");
        break;
      case 5:
        appendHeaderWithSubseqDelivType(stringBuilder, (MessageHeader)wrapper.header, "BUSINESSNEEDS");
        break;
      default:
        throw null;
    } 
    InvoiceRequest2 invoiceRequest = (InvoiceRequest2)wrapper.payload;
    stringBuilder.append("<Invoice");
    stringBuilder.append(" InvType=\"");
    // `subtypeId` 1 to 6 gives `InvType`; for example, 6 writes `InvType="CREDIT_NOTE"`. The
    // `value` variable is reused for each later mapping.
    switch (invoiceRequest.subtypeId) {
      case 1:
        value = "INVOICE";
        break;
      case 2:
        value = "CORRECTIVE";
        break;
      case 3:
        value = "SUMMARY";
        break;
      case 4:
        value = "PERIODICAL";
        break;
      case 5:
        value = "ADVANCE";
        break;
      case 6:
        value = "CREDIT_NOTE";
        break;
      default:
        throw null;
    } 
    stringBuilder.append(value);
    stringBuilder.append("\"");
    stringBuilder.append(" TypeOfInv=\"");
    // `typeId` has only two valid codes: 1 gives CASH and 2 gives NONCASH.
    switch (invoiceRequest.typeId) {
      case 1:
        value = "CASH";
        break;
      case 2:
        value = "NONCASH";
        break;
      default:
        throw null;
    } 
    stringBuilder.append(value);
    stringBuilder.append("\"");
    stringBuilder.append(" IssueDateTime=\"");
    stringBuilder.append(XmlUtil.isoDateTimeFormat.format(invoiceRequest.issueDate));
    stringBuilder.append("\"");
    stringBuilder.append(" InvNum=\"");
    // Each call here is given the field value, the closing quote and the opening of the next
    // attribute, so the attribute after it is started without a separate append.
    StringUtils.appendField(stringBuilder, invoiceRequest.invoiceNumber, "\"", " InvOrdNum=\"");
    stringBuilder.append(invoiceRequest.sequence);
    stringBuilder.append("\"");
    stringBuilder.append(" TCRCode=\"");
    StringUtils.appendField(stringBuilder, invoiceRequest.operator, "\"", " IsIssuerInVAT=\"");
    // `reverse` is written as `IsIssuerInVAT`. The same flag later chooses the per-item price
    // fields and whether `SameTaxes` is written.
    stringBuilder.append(invoiceRequest.reverse);
    stringBuilder.append("\"");
    stringBuilder.append(" TaxFreeAmt=\"");
    stringBuilder.append(invoiceRequest.totalAmount.roundToCents());
    stringBuilder.append("\"");
    stringBuilder.append(" MarkUpAmt=\"");
    stringBuilder.append(invoiceRequest.discount.roundToCents());
    stringBuilder.append("\"");
    stringBuilder.append(" TotPriceWoVAT=\"");
    stringBuilder.append(invoiceRequest.advance.roundToCents());
    stringBuilder.append("\"");
    // `TotVATAmt` appears only when `reverse` or `correction` is true. It is filled from
    // `deposit`.
    if (invoiceRequest.reverse || invoiceRequest.correction) {
      stringBuilder.append(" TotVATAmt=\"");
      stringBuilder.append(invoiceRequest.deposit.roundToCents());
      stringBuilder.append("\"");
    } 
    stringBuilder.append(" TotPrice=\"");
    stringBuilder.append(invoiceRequest.credit.roundToCents());
    stringBuilder.append("\"");
    stringBuilder.append(" OperatorCode=\"");
    StringUtils.appendField(stringBuilder, invoiceRequest.referenceNumber, "\"", " BusinUnitCode=\"");
    StringUtils.appendField(stringBuilder, invoiceRequest.note, "\"", " SoftCode=\"");
    StringUtils.appendField(stringBuilder, invoiceRequest.cashier, "\"", " IIC=\"");
    StringUtils.appendField(stringBuilder, invoiceRequest.deviceId, "\"", " IICSignature=\"");
    stringBuilder.append(invoiceRequest.address);
    stringBuilder.append("\"");
    // `Note` is omitted when `city` is blank, and when present its text is escaped through
    // `XmlUtil.escapeText`.
    if (!XmlUtil.isBlank(invoiceRequest.city)) {
      stringBuilder.append(" Note=\"");
      stringBuilder.append(XmlUtil.escapeText(invoiceRequest.city));
      stringBuilder.append("\"");
    } 
    stringBuilder.append(" IsReverseCharge=\"");
    stringBuilder.append(invoiceRequest.correction);
    stringBuilder.append("\"");
    // `PayDeadline` uses the date-only format, not the date-time format used for `IssueDateTime`.
    if (invoiceRequest.deliveryDate != null) {
      stringBuilder.append(" PayDeadline=\"");
      stringBuilder.append(XmlUtil.isoDateFormat.format(invoiceRequest.deliveryDate));
      stringBuilder.append("\"");
    } 
    // `ParagonBlockNum` and `TaxPeriod` are written only when non-blank, and their values are
    // appended as they are.
    if (!XmlUtil.isBlank(invoiceRequest.remark)) {
      stringBuilder.append(" ParagonBlockNum=\"");
      stringBuilder.append(invoiceRequest.remark);
      stringBuilder.append("\"");
    } 
    if (!XmlUtil.isBlank(invoiceRequest.receiver)) {
      stringBuilder.append(" TaxPeriod=\"");
      stringBuilder.append(invoiceRequest.receiver);
      stringBuilder.append("\"");
    } 
    // Closes the opening `Invoice` tag. The child elements are then written in this order:
    // `CorrectiveInv`, `SupplyDateOrPeriod`, `PayMethods`, `Seller`, `Buyer`, `Items` and
    // `SameTaxes`. Each one is skipped when its source is null or empty.
    stringBuilder.append(">");
    SessionInfo correctiveInfo = invoiceRequest.session;
    if (correctiveInfo != null) {
      stringBuilder.append("<CorrectiveInv");
      stringBuilder.append(" IICRef=\"");
      stringBuilder.append(correctiveInfo.token);
      stringBuilder.append("\"");
      // When `expired` is true, the type is `ERROR_CORRECTIVE` whatever `attempts` holds.
      // Otherwise `attempts` 1 to 4 is mapped, so 2 writes `Type="DEBIT"`.
      if (correctiveInfo.expired) {
        stringBuilder.append(" Type=\"ERROR_CORRECTIVE\"");
      } else {
        stringBuilder.append(" Type=\"");
        switch (correctiveInfo.attempts) {
          case 1:
            value = "CORRECTIVE";
            break;
          case 2:
            value = "DEBIT";
            break;
          case 3:
            value = "CREDIT";
            break;
          case 4:
            value = "ERROR_CORRECTIVE";
            break;
          default:
            throw null;
        } 
        stringBuilder.append(value);
        stringBuilder.append("\"");
      } 
      stringBuilder.append(" IssueDateTime=\"");
      stringBuilder.append(XmlUtil.isoDateTimeFormat.format(correctiveInfo.expiresAt));
      stringBuilder.append("\"");
      stringBuilder.append("/>");
    } 
    // `paymentMethod` holds a `DateRange`, and both of its ends are written in the date-only
    // format.
    DateRange dateRange = invoiceRequest.paymentMethod;
    if (dateRange != null) {
      stringBuilder.append("<SupplyDateOrPeriod");
      stringBuilder.append(" Start=\"");
      stringBuilder.append(XmlUtil.isoDateFormat.format(dateRange.start));
      stringBuilder.append("\"");
      stringBuilder.append(" End=\"");
      stringBuilder.append(XmlUtil.isoDateFormat.format(dateRange.end));
      stringBuilder.append("\"");
      stringBuilder.append("/>");
    } 
    ItemLine[] payMethods = invoiceRequest.items;
    // A null or empty `items` array leaves out the `PayMethods` element entirely, so an empty
    // wrapper is never written. Each entry writes its kind label as `Type` and its amount, rounded
    // to cents, as `Amt`.
    if (payMethods != null && payMethods.length != 0) {
      stringBuilder.append("<PayMethods>");
      int count = payMethods.length;
      int index = 0;
      while (true) {
        if (index >= count) {
          stringBuilder.append("</PayMethods>");
          break;
        } 
        ItemLine payMethod = payMethods[index];
        stringBuilder.append("<PayMethod");
        stringBuilder.append(" Type=\"");
        StringUtils.appendField(stringBuilder, payMethod.kind.label, "\"", " Amt=\"");
        stringBuilder.append(payMethod.amount.roundToCents());
        stringBuilder.append("\"");
        stringBuilder.append("/>");
        index++;
      } 
    } 
    ResponseHeader party = invoiceRequest.seller;
    // `IDType` is derived from `status` through `StringUtils.typeCode`. The name comes from `uuid`
    // and is always written, escaped. `Address`, `Town` and `Country` are read from `signedAt`,
    // `operatorCode` and `note`, and each is omitted when blank.
    if (party != null) {
      String country = party.note;
      String town = party.operatorCode;
      String address = party.signedAt;
      stringBuilder.append("<Seller");
      stringBuilder.append(" IDType=\"");
      stringBuilder.append(StringUtils.typeCode(party.status));
      stringBuilder.append("\"");
      stringBuilder.append(" IDNum=\"");
      StringUtils.appendField(stringBuilder, party.jir, "\"", " Name=\"");
      stringBuilder.append(XmlUtil.escapeText(party.uuid));
      stringBuilder.append("\"");
      if (!XmlUtil.isBlank(address)) {
        stringBuilder.append(" Address=\"");
        stringBuilder.append(XmlUtil.escapeText(address));
        stringBuilder.append("\"");
      } 
      if (!XmlUtil.isBlank(town)) {
        stringBuilder.append(" Town=\"");
        stringBuilder.append(XmlUtil.escapeText(town));
        stringBuilder.append("\"");
      } 
      if (!XmlUtil.isBlank(country)) {
        stringBuilder.append(" Country=\"");
        stringBuilder.append(XmlUtil.escapeText(country));
        stringBuilder.append("\"");
      } 
      stringBuilder.append("/>");
    } 
    // Buyer is built the same way as Seller.
    party = invoiceRequest.buyer;
    if (party != null) {
      String country = party.note;
      String town = party.operatorCode;
      String address = party.signedAt;
      stringBuilder.append("<Buyer");
      stringBuilder.append(" IDType=\"");
      stringBuilder.append(StringUtils.typeCode(party.status));
      stringBuilder.append("\"");
      stringBuilder.append(" IDNum=\"");
      StringUtils.appendField(stringBuilder, party.jir, "\"", " Name=\"");
      stringBuilder.append(XmlUtil.escapeText(party.uuid));
      stringBuilder.append("\"");
      if (!XmlUtil.isBlank(address)) {
        stringBuilder.append(" Address=\"");
        stringBuilder.append(XmlUtil.escapeText(address));
        stringBuilder.append("\"");
      } 
      if (!XmlUtil.isBlank(town)) {
        stringBuilder.append(" Town=\"");
        stringBuilder.append(XmlUtil.escapeText(town));
        stringBuilder.append("\"");
      } 
      if (!XmlUtil.isBlank(country)) {
        stringBuilder.append(" Country=\"");
        stringBuilder.append(XmlUtil.escapeText(country));
        stringBuilder.append("\"");
      } 
      stringBuilder.append("/>");
    } 
    ArrayList<PaymentDetails> itemList = invoiceRequest.payments;
    // Caches `reverse` for the item loop. When it is true, each item carries the VAT price fields.
    boolean issuerInVat = invoiceRequest.reverse;
    // Writes one self-closing `I` element for each `PaymentDetails`, in list order. When the list
    // is null or empty, no `Items` element is written.
    if (itemList != null && itemList.size() != 0) {
      stringBuilder.append("<Items>");
      Iterator<PaymentDetails> iterator = itemList.iterator();
      while (true) {
        if (!iterator.hasNext()) {
          stringBuilder.append("</Items>");
          break;
        } 
        PaymentDetails item = iterator.next();
        stringBuilder.append("<I");
        String itemName = item.code;
        MoneyAmount price = item.amount;
        MoneyAmount vatAmount = item.amountF;
        MoneyAmount vatRate = item.amountE;
        Boolean rebateReducing = item.flagA;
        MoneyAmount rebate = item.amountC;
        Boolean flagB = item.flagB;
        String itemCode = item.name;
        // item names are cut to 50 characters
        if (XmlUtil.escapeText(itemName).length() >= 50) {
          stringBuilder.append(" N=\"");
          stringBuilder.append(XmlUtil.escapeText(itemName.substring(0, Math.min(50, itemName.length()))));
          stringBuilder.append("\"");
        } else {
          stringBuilder.append(" N=\"");
          stringBuilder.append(XmlUtil.escapeText(itemName));
          stringBuilder.append("\"");
        } 
        // `C` is written only for a non-null `name`. The arguments here are in a different order
        // from the other calls: opening, value, then closing quote.
        if (itemCode != null)
          StringUtils.appendField(stringBuilder, " C=\"", itemCode, "\""); 
        // `IN` and `RR` are optional `Boolean` values, written as `true` or `false` only when
        // non-null.
        if (flagB != null) {
          stringBuilder.append(" IN=\"");
          stringBuilder.append(flagB);
          stringBuilder.append("\"");
        } 
        stringBuilder.append(" U=\"");
        StringUtils.appendField(stringBuilder, item.description, "\"", " Q=\"");
        // `Q` is appended through string conversion, with no rounding. `UPB` and `UPA` are rounded
        // with `roundToCurrencyScale` rather than `roundToCents`.
        stringBuilder.append(item.amount2);
        stringBuilder.append("\"");
        stringBuilder.append(" UPB=\"");
        stringBuilder.append(item.amountA.roundToCurrencyScale());
        stringBuilder.append("\"");
        stringBuilder.append(" UPA=\"");
        stringBuilder.append(item.amountB.roundToCurrencyScale());
        stringBuilder.append("\"");
        if (rebate != null) {
          stringBuilder.append(" R=\"");
          stringBuilder.append(rebate.roundToCurrencyScale());
          stringBuilder.append("\"");
        } 
        if (rebateReducing != null) {
          stringBuilder.append(" RR=\"");
          stringBuilder.append(rebateReducing);
          stringBuilder.append("\"");
        } 
        // When the issuer is in VAT, `PB` comes from `amountD`, and the optional `VR` and `VA`
        // follow. Otherwise `PB` repeats the same `amount` that is written as `PA`. For example,
        // with `reverse` false and an amount of 12.5, both `PB` and `PA` carry the rounded 12.5.
        if (issuerInVat) {
          stringBuilder.append(" PB=\"");
          stringBuilder.append(item.amountD.roundToCurrencyScale());
          stringBuilder.append("\"");
          if (vatRate != null) {
            stringBuilder.append(" VR=\"");
            // The rate is appended through its string form, without a rounding call, unlike the
            // other amounts.
            stringBuilder.append(vatRate);
            stringBuilder.append("\"");
          } 
          if (vatAmount != null) {
            stringBuilder.append(" VA=\"");
            stringBuilder.append(vatAmount.roundToCurrencyScale());
            stringBuilder.append("\"");
          } 
        } else {
          stringBuilder.append(" PB=\"");
          stringBuilder.append(price.roundToCurrencyScale());
          stringBuilder.append("\"");
        } 
        stringBuilder.append(" PA=\"");
        stringBuilder.append(price.roundToCurrencyScale());
        stringBuilder.append("\"");
        stringBuilder.append("/>");
      } 
    } 
    // `SameTaxes` is written only when `reverse` is true and the tax list has entries. Each
    // `TaxSummary` fills `NumOfItems` from `rate`, and its other three values are each rounded to
    // cents.
    if (invoiceRequest.reverse) {
      ArrayList<TaxSummary> taxList = invoiceRequest.taxes;
      if (taxList != null && taxList.size() != 0) {
        stringBuilder.append("<SameTaxes>");
        Iterator<TaxSummary> iterator = taxList.iterator();
        while (true) {
          if (!iterator.hasNext()) {
            stringBuilder.append("</SameTaxes>");
            break;
          } 
          TaxSummary taxSummary = iterator.next();
          stringBuilder.append("<SameTax");
          stringBuilder.append(" NumOfItems=\"");
          stringBuilder.append(taxSummary.rate);
          stringBuilder.append("\"");
          stringBuilder.append(" PriceBefVAT=\"");
          stringBuilder.append(taxSummary.base.roundToCents());
          stringBuilder.append("\"");
          stringBuilder.append(" VATRate=\"");
          stringBuilder.append(taxSummary.vat.roundToCents());
          stringBuilder.append("\"");
          stringBuilder.append(" VATAmt=\"");
          stringBuilder.append(taxSummary.total.roundToCents());
          stringBuilder.append("\"");
          stringBuilder.append("/>");
        } 
      } 
    } 
    // Closes `Invoice` first and then the root element, in that order, so that the nesting opened
    // above is balanced.
    return StringUtils.appendToString(stringBuilder, "</Invoice>", "</RegisterInvoiceRequest>");
  }

  /**
   * Writes the plain header, because this request never has a delivery type, and then a single
   * self-closing `TCR` element. The values of the first five attributes are cast to `String` from
   * the `FinishInvoiceViewModel` fields, and each is passed together with the opening of the next
   * attribute.
   */
  public static String buildTcrRequest(ResponseWrapper wrapper) {
    StringBuilder stringBuilder = StringUtil.toBuilder("<RegisterTCRRequest xmlns=\"https://efi.tax.gov.me/fs/schema\" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"Request\" Version=\"1\">");
    appendHeader(stringBuilder, (MessageHeader)wrapper.header);
    FinishInvoiceViewModel finishInvoiceViewModel = (FinishInvoiceViewModel)wrapper.payload;
    stringBuilder.append("<TCR");
    stringBuilder.append(" BusinUnitCode=\"");
    StringUtils.appendField(stringBuilder, (String)finishInvoiceViewModel.activity, "\"", " IssuerTIN=\"");
    StringUtils.appendField(stringBuilder, (String)finishInvoiceViewModel.invoice, "\"", " MaintainerCode=\"");
    StringUtils.appendField(stringBuilder, (String)finishInvoiceViewModel.executor, "\"", " SoftCode=\"");
    StringUtils.appendField(stringBuilder, (String)finishInvoiceViewModel.helper, "\"", " TCRIntID=\"");
    StringUtils.appendField(stringBuilder, (String)finishInvoiceViewModel.insurance, "\"", " ValidFrom=\"");
    // `ValidFrom` is written without a null check, while `ValidTo` is written only when `adapter`
    // holds a date. Both use the date-only format.
    stringBuilder.append(XmlUtil.isoDateFormat.format((Date)finishInvoiceViewModel.futures));
    stringBuilder.append("\"");
    Date date = (Date)finishInvoiceViewModel.adapter;
    if (date != null) {
      stringBuilder.append(" ValidTo=\"");
      stringBuilder.append(XmlUtil.isoDateFormat.format(date));
      stringBuilder.append("\"");
    } 
    stringBuilder.append(" Type=\"");
    // the TCR type must be set; it is always sent as REGULAR
    ((StandardMarker)finishInvoiceViewModel.pending).getClass();
    stringBuilder.append("REGULAR");
    stringBuilder.append("\"");
    stringBuilder.append("/>");
    stringBuilder.append("</RegisterTCRRequest>");
    return stringBuilder.toString();
  }
}
