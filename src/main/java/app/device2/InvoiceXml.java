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

/**
 * Builds the fiscal request bodies as raw XML strings. Attributes are appended in a fixed order,
 * and optional ones are left out entirely rather than written empty. Any switch value outside its
 * listed cases throws a NullPointerException through "throw null", so the partly built request is
 * discarded.
 */
public abstract class InvoiceXml {
  static {
    new Date(1633039200960L);
  }

  /**
   * Removes only these two exact XML declarations, so the wrapped body carries no declaration and
   * the envelope's own declaration is the only one. A declaration written any other way, such as
   * with single quotes, stays inside the Body.
   */
  public static String wrapSoapEnvelope(String paramString) {
    String str2 = paramString.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
    String str1 = str2.replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "");
    return SoapPropertyHelper.joinParts("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header/><SOAP-ENV:Body>", str1, "</SOAP-ENV:Body></SOAP-ENV:Envelope>");
  }

  /**
   * Writes a self-closing Header element with only SendDateTime and UUID.
   */
  public static void appendHeader(StringBuilder paramStringBuilder, MessageHeader paramMessageHeader) {
    paramStringBuilder.append("<Header ");
    paramStringBuilder.append("SendDateTime=\"");
    paramStringBuilder.append(XmlUtil.isoDateTimeFormat.format(paramMessageHeader.dateTime));
    paramStringBuilder.append("\" ");
    paramStringBuilder.append("UUID=\"");
    paramStringBuilder.append(paramMessageHeader.messageId);
    paramStringBuilder.append("\" />");
  }

  /**
   * A null delivery type omits SubseqDelivType. The quote appended last then closes UUID instead
   * of SubseqDelivType, so both forms stay well-formed.
   */
  public static void appendHeaderWithSubseqDelivType(StringBuilder paramStringBuilder, MessageHeader paramMessageHeader, String paramString) {
    paramStringBuilder.append("<Header ");
    paramStringBuilder.append("SendDateTime=\"");
    paramStringBuilder.append(XmlUtil.isoDateTimeFormat.format(paramMessageHeader.dateTime));
    paramStringBuilder.append("\" ");
    paramStringBuilder.append("UUID=\"");
    paramStringBuilder.append(paramMessageHeader.messageId);
    if (paramString != null) {
      // This leading quote closes the UUID value before the extra attribute opens.
      paramStringBuilder.append("\" SubseqDelivType=\"");
      paramStringBuilder.append(paramString);
    }
    paramStringBuilder.append("\" />");
  }

  /**
   * TCRCode and IssuerTIN come from the configured ENU device, not from the deposit. The delivery
   * type does come from the deposit, and a null value drops SubseqDelivType from the header.
   */
  public static String buildCashDepositRequest(ResponseWrapper paramResponseWrapper) {
    StringBuilder stringBuilder = StringUtil.toBuilder("<RegisterCashDepositRequest xmlns=\"https://efi.tax.gov.me/fs/schema\" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"Request\" Version=\"1\">");
    appendHeaderWithSubseqDelivType(stringBuilder, (MessageHeader)paramResponseWrapper.header, ((CashDeposit)paramResponseWrapper.payload).acSubseqDelivType);
    CashDeposit cashDeposit = (CashDeposit)paramResponseWrapper.payload;
    EnuDevice enuDevice = FiscalConfig.getEnuDevice();
    String str2 = enuDevice.enu_code;
    String str3 = enuDevice.pib;
    stringBuilder.append("<CashDeposit").append(" ChangeDateTime=\"").append(XmlUtil.isoDateTimeFormat.format(cashDeposit.adDateTime)).append("\"").append(" Operation=\"").append(cashDeposit.getOperationForFiscal()).append("\"").append(" CashAmt=\"").append(cashDeposit.anAmount.roundToCents()).append("\"").append(" TCRCode=\"").append(str2).append("\"").append(" IssuerTIN=\"").append(str3).append("\"");
    return StringUtils.appendToString(stringBuilder, "/>", "</RegisterCashDepositRequest>");
  }

  public static String buildInvoiceRequest(ResponseWrapper paramResponseWrapper) {
    String str3;
    String str2;
    String str1;
    StringBuilder stringBuilder = StringUtil.toBuilder("<RegisterInvoiceRequest xmlns=\"https://efi.tax.gov.me/fs/schema\" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"Request\" Version=\"1\">");
    // Channel 0 is normal delivery and gets no SubseqDelivType. Channels 1 to 5 each map to one
    // subsequent-delivery reason, and any other value throws.
    switch (((InvoiceRequest2)paramResponseWrapper.payload).channelId) {
      case 0:
        appendHeader(stringBuilder, (MessageHeader)paramResponseWrapper.header);
        break;
      case 1:
        str2 = "NOINTERNET";
        appendHeaderWithSubseqDelivType(stringBuilder, (MessageHeader)paramResponseWrapper.header, str2);
        break;
      case 2:
        str3 = "BOUNDBOOK";
        appendHeaderWithSubseqDelivType(stringBuilder, (MessageHeader)paramResponseWrapper.header, str3);
        break;
      case 3:
        str3 = "SERVICE";
        appendHeaderWithSubseqDelivType(stringBuilder, (MessageHeader)paramResponseWrapper.header, str3);
        break;
      case 4:
        str2 = "TECHNICALERROR";
        appendHeaderWithSubseqDelivType(stringBuilder, (MessageHeader)paramResponseWrapper.header, str2);
        break;
      case 5:
        str2 = "BUSINESSNEEDS";
        appendHeaderWithSubseqDelivType(stringBuilder, (MessageHeader)paramResponseWrapper.header, str2);
        break;
      default:
        throw null;
    } 
    InvoiceRequest2 invoiceRequest2 = (InvoiceRequest2)paramResponseWrapper.payload;
    stringBuilder.append("<Invoice");
    stringBuilder.append(" InvType=\"");
    // Only subtypes 1 to 6 are accepted. The header is already in the buffer when an unknown value
    // throws.
    switch (invoiceRequest2.subtypeId) {
      case 1:
        str2 = "INVOICE";
        break;
      case 2:
        str2 = "CORRECTIVE";
        break;
      case 3:
        str2 = "SUMMARY";
        break;
      case 4:
        str2 = "PERIODICAL";
        break;
      case 5:
        str2 = "ADVANCE";
        break;
      case 6:
        str2 = "CREDIT_NOTE";
        break;
      default:
        throw null;
    } 
    stringBuilder.append((String)str2);
    stringBuilder.append("\"");
    stringBuilder.append(" TypeOfInv=\"");
    switch (invoiceRequest2.typeId) {
      case 1:
        str2 = "CASH";
        break;
      case 2:
        str2 = "NONCASH";
        break;
      default:
        throw null;
    } 
    stringBuilder.append((String)str2);
    stringBuilder.append("\"");
    stringBuilder.append(" IssueDateTime=\"");
    // Several attributes below are filled from fields whose names differ from the attribute. Go by
    // the pairing in the code: operator goes to TCRCode, reverse to IsIssuerInVAT, advance to
    // TotPriceWoVAT, deposit to TotVATAmt, credit to TotPrice, and correction to IsReverseCharge.
    stringBuilder.append(XmlUtil.isoDateTimeFormat.format(invoiceRequest2.issueDate));
    stringBuilder.append("\"");
    stringBuilder.append(" InvNum=\"");
    StringUtils.appendField(stringBuilder, invoiceRequest2.invoiceNumber, "\"", " InvOrdNum=\"");
    stringBuilder.append(invoiceRequest2.sequence);
    stringBuilder.append("\"");
    stringBuilder.append(" TCRCode=\"");
    StringUtils.appendField(stringBuilder, invoiceRequest2.operator, "\"", " IsIssuerInVAT=\"");
    stringBuilder.append(invoiceRequest2.reverse);
    stringBuilder.append("\"");
    stringBuilder.append(" TaxFreeAmt=\"");
    stringBuilder.append(invoiceRequest2.totalAmount.roundToCents());
    stringBuilder.append("\"");
    stringBuilder.append(" MarkUpAmt=\"");
    stringBuilder.append(invoiceRequest2.discount.roundToCents());
    stringBuilder.append("\"");
    stringBuilder.append(" TotPriceWoVAT=\"");
    stringBuilder.append(invoiceRequest2.advance.roundToCents());
    stringBuilder.append("\"");
    // TotVATAmt is written only when the issuer is in VAT or the invoice is reverse charge. In
    // every other case it is absent, not zero.
    if (invoiceRequest2.reverse || invoiceRequest2.correction) {
      stringBuilder.append(" TotVATAmt=\"");
      stringBuilder.append(invoiceRequest2.deposit.roundToCents());
      stringBuilder.append("\"");
    } 
    stringBuilder.append(" TotPrice=\"");
    stringBuilder.append(invoiceRequest2.credit.roundToCents());
    stringBuilder.append("\"");
    stringBuilder.append(" OperatorCode=\"");
    StringUtils.appendField(stringBuilder, invoiceRequest2.referenceNumber, "\"", " BusinUnitCode=\"");
    StringUtils.appendField(stringBuilder, invoiceRequest2.note, "\"", " SoftCode=\"");
    StringUtils.appendField(stringBuilder, invoiceRequest2.cashier, "\"", " IIC=\"");
    StringUtils.appendField(stringBuilder, invoiceRequest2.deviceId, "\"", " IICSignature=\"");
    stringBuilder.append(invoiceRequest2.address);
    stringBuilder.append("\"");
    if (!XmlUtil.isBlank(invoiceRequest2.city)) {
      stringBuilder.append(" Note=\"");
      stringBuilder.append(XmlUtil.escapeText(invoiceRequest2.city));
      stringBuilder.append("\"");
    } 
    stringBuilder.append(" IsReverseCharge=\"");
    stringBuilder.append(invoiceRequest2.correction);
    stringBuilder.append("\"");
    // PayDeadline uses the date-only format, unlike IssueDateTime.
    if (invoiceRequest2.deliveryDate != null) {
      stringBuilder.append(" PayDeadline=\"");
      stringBuilder.append(XmlUtil.isoDateFormat.format(invoiceRequest2.deliveryDate));
      stringBuilder.append("\"");
    } 
    if (!XmlUtil.isBlank(invoiceRequest2.remark)) {
      stringBuilder.append(" ParagonBlockNum=\"");
      stringBuilder.append(invoiceRequest2.remark);
      stringBuilder.append("\"");
    } 
    if (!XmlUtil.isBlank(invoiceRequest2.receiver)) {
      stringBuilder.append(" TaxPeriod=\"");
      stringBuilder.append(invoiceRequest2.receiver);
      stringBuilder.append("\"");
    } 
    // Child elements follow in schema order: CorrectiveInv, SupplyDateOrPeriod, PayMethods,
    // Seller, Buyer, Items, then SameTaxes. Reordering these appends would change the document.
    stringBuilder.append(">");
    SessionInfo correctiveInfo = invoiceRequest2.session;
    if (correctiveInfo != null) {
      stringBuilder.append("<CorrectiveInv");
      stringBuilder.append(" IICRef=\"");
      stringBuilder.append(correctiveInfo.token);
      stringBuilder.append("\"");
      // The errorCorrective flag wins over the numeric type, which is not even checked in that
      // case.
      if (correctiveInfo.expired) {
        stringBuilder.append(" Type=\"ERROR_CORRECTIVE\"");
      } else {
        stringBuilder.append(" Type=\"");
        switch (correctiveInfo.attempts) {
          case 1:
            str2 = "CORRECTIVE";
            break;
          case 2:
            str2 = "DEBIT";
            break;
          case 3:
            str2 = "CREDIT";
            break;
          case 4:
            str2 = "ERROR_CORRECTIVE";
            break;
          default:
            throw null;
        } 
        stringBuilder.append((String)str2);
        stringBuilder.append("\"");
      } 
      stringBuilder.append(" IssueDateTime=\"");
      stringBuilder.append(XmlUtil.isoDateTimeFormat.format(correctiveInfo.expiresAt));
      stringBuilder.append("\"");
      stringBuilder.append("/>");
    } 
    // Despite the field name, this range supplies the supply period. Both ends use the date-only
    // format.
    DateRange dateRange = invoiceRequest2.paymentMethod;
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
    ItemLine[] arrayOfItemLine = invoiceRequest2.items;
    // A null or empty array writes no PayMethods element at all, so an empty wrapper is never
    // sent.
    if (arrayOfItemLine != null && arrayOfItemLine.length != 0) {
      stringBuilder.append("<PayMethods>");
      int j = arrayOfItemLine.length;
      int b = 0;
      while (true) {
        if (b >= j) {
          stringBuilder.append("</PayMethods>");
          break;
        } 
        ItemLine itemLine = arrayOfItemLine[b];
        stringBuilder.append("<PayMethod");
        stringBuilder.append(" Type=\"");
        StringUtils.appendField(stringBuilder, itemLine.kind.label, "\"", " Amt=\"");
        stringBuilder.append(itemLine.amount.roundToCents());
        stringBuilder.append("\"");
        stringBuilder.append("/>");
        b++;
      } 
    } 
    ResponseHeader party = invoiceRequest2.seller;
    if (party != null) {
      str3 = party.note;
      str1 = party.operatorCode;
      str2 = party.signedAt;
      stringBuilder.append("<Seller");
      stringBuilder.append(" IDType=\"");
      stringBuilder.append(StringUtils.typeCode(party.status));
      stringBuilder.append("\"");
      stringBuilder.append(" IDNum=\"");
      StringUtils.appendField(stringBuilder, party.jir, "\"", " Name=\"");
      stringBuilder.append(XmlUtil.escapeText(party.uuid));
      stringBuilder.append("\"");
      // Address, Town and Country are each written only when non-blank. Name is always written,
      // escaped even when empty.
      if (!XmlUtil.isBlank(str2)) {
        stringBuilder.append(" Address=\"");
        stringBuilder.append(XmlUtil.escapeText(str2));
        stringBuilder.append("\"");
      } 
      if (!XmlUtil.isBlank(str1)) {
        stringBuilder.append(" Town=\"");
        stringBuilder.append(XmlUtil.escapeText(str1));
        stringBuilder.append("\"");
      } 
      if (!XmlUtil.isBlank(str3)) {
        stringBuilder.append(" Country=\"");
        stringBuilder.append(XmlUtil.escapeText(str3));
        stringBuilder.append("\"");
      } 
      stringBuilder.append("/>");
    } 
    // Buyer is built the same way as Seller. Only the local variables that hold address, town and
    // country are swapped.
    party = invoiceRequest2.buyer;
    if (party != null) {
      String str = party.note;
      str2 = party.operatorCode;
      str1 = party.signedAt;
      stringBuilder.append("<Buyer");
      stringBuilder.append(" IDType=\"");
      stringBuilder.append(StringUtils.typeCode(party.status));
      stringBuilder.append("\"");
      stringBuilder.append(" IDNum=\"");
      StringUtils.appendField(stringBuilder, party.jir, "\"", " Name=\"");
      stringBuilder.append(XmlUtil.escapeText(party.uuid));
      stringBuilder.append("\"");
      if (!XmlUtil.isBlank(str1)) {
        stringBuilder.append(" Address=\"");
        stringBuilder.append(XmlUtil.escapeText(str1));
        stringBuilder.append("\"");
      } 
      if (!XmlUtil.isBlank(str2)) {
        stringBuilder.append(" Town=\"");
        stringBuilder.append(XmlUtil.escapeText(str2));
        stringBuilder.append("\"");
      } 
      if (!XmlUtil.isBlank(str)) {
        stringBuilder.append(" Country=\"");
        stringBuilder.append(XmlUtil.escapeText(str));
        stringBuilder.append("\"");
      } 
      stringBuilder.append("/>");
    } 
    ArrayList<PaymentDetails> itemList = invoiceRequest2.payments;
    // This is the IsIssuerInVAT flag. It decides which price attributes each item gets.
    boolean bool = invoiceRequest2.reverse;
    // A null or empty list writes no Items element.
    if (itemList != null && itemList.size() != 0) {
      stringBuilder.append("<Items>");
      Iterator<PaymentDetails> iterator = itemList.iterator();
      while (true) {
        if (!iterator.hasNext()) {
          stringBuilder.append("</Items>");
          break;
        } 
        PaymentDetails invoiceItem2 = iterator.next();
        stringBuilder.append("<I");
        String itemName = invoiceItem2.code;
        MoneyAmount moneyAmount1 = invoiceItem2.amount;
        MoneyAmount moneyAmount3 = invoiceItem2.amountF;
        MoneyAmount moneyAmount2 = invoiceItem2.amountE;
        Boolean bool1 = invoiceItem2.flagA;
        MoneyAmount moneyAmount4 = invoiceItem2.amountC;
        Boolean bool2 = invoiceItem2.flagB;
        String itemCode = invoiceItem2.name;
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
        if (itemCode != null)
          StringUtils.appendField(stringBuilder, " C=\"", itemCode, "\""); 
        if (bool2 != null) {
          stringBuilder.append(" C=\"");
          stringBuilder.append(bool2);
          stringBuilder.append("\"");
        } 
        stringBuilder.append(" U=\"");
        StringUtils.appendField(stringBuilder, invoiceItem2.description, "\"", " Q=\"");
        stringBuilder.append(invoiceItem2.amount2);
        stringBuilder.append("\"");
        stringBuilder.append(" UPB=\"");
        stringBuilder.append(invoiceItem2.amountA.roundToCurrencyScale());
        stringBuilder.append("\"");
        stringBuilder.append(" UPA=\"");
        stringBuilder.append(invoiceItem2.amountB.roundToCurrencyScale());
        stringBuilder.append("\"");
        if (moneyAmount4 != null) {
          stringBuilder.append(" R=\"");
          stringBuilder.append(moneyAmount4.roundToCurrencyScale());
          stringBuilder.append("\"");
        } 
        if (bool1 != null) {
          stringBuilder.append(" RR=\"");
          stringBuilder.append(bool1);
          stringBuilder.append("\"");
        } 
        // When the issuer is in VAT, PB is the price before VAT, followed by VR and VA where
        // present. VR is written as is, without rounding. Otherwise PB repeats the after-VAT
        // price, so PB and PA are equal.
        if (bool) {
          stringBuilder.append(" PB=\"");
          stringBuilder.append(invoiceItem2.amountD.roundToCurrencyScale());
          stringBuilder.append("\"");
          if (moneyAmount2 != null) {
            stringBuilder.append(" VR=\"");
            stringBuilder.append(moneyAmount2);
            stringBuilder.append("\"");
          } 
          if (moneyAmount3 != null) {
            stringBuilder.append(" VA=\"");
            stringBuilder.append(moneyAmount3.roundToCurrencyScale());
            stringBuilder.append("\"");
          } 
        } else {
          stringBuilder.append(" PB=\"");
          stringBuilder.append(moneyAmount1.roundToCurrencyScale());
          stringBuilder.append("\"");
        } 
        stringBuilder.append(" PA=\"");
        stringBuilder.append(moneyAmount1.roundToCurrencyScale());
        stringBuilder.append("\"");
        stringBuilder.append("/>");
      } 
    } 
    // Tax groups are sent only when the issuer is in VAT. Otherwise the list is ignored even if it
    // is filled.
    if (invoiceRequest2.reverse) {
      ArrayList<TaxSummary> taxList = invoiceRequest2.taxes;
      if (taxList != null && taxList.size() != 0) {
        stringBuilder.append("<SameTaxes>");
        Iterator<TaxSummary> iterator = taxList.iterator();
        while (true) {
          if (!iterator.hasNext()) {
            stringBuilder.append("</SameTaxes>");
            break;
          } 
          TaxSummary taxSummary = iterator.next();
          // As with the invoice totals, the source fields differ from the attribute names: rate
          // goes to NumOfItems, base to PriceBefVAT, vat to VATRate, and total to VATAmt.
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
    return StringUtils.appendToString(stringBuilder, "</Invoice>", "</RegisterInvoiceRequest>");
  }

  /**
   * Registers a cash register. Its header never has a SubseqDelivType. ValidFrom is always
   * written, while ValidTo is written only when a date is set.
   */
  public static String buildTcrRequest(ResponseWrapper paramResponseWrapper) {
    StringBuilder stringBuilder = StringUtil.toBuilder("<RegisterTCRRequest xmlns=\"https://efi.tax.gov.me/fs/schema\" xmlns:ns2=\"http://www.w3.org/2000/09/xmldsig#\" Id=\"Request\" Version=\"1\">");
    appendHeader(stringBuilder, (MessageHeader)paramResponseWrapper.header);
    FinishInvoiceViewModel finishInvoiceViewModel = (FinishInvoiceViewModel)paramResponseWrapper.payload;
    stringBuilder.append("<TCR");
    stringBuilder.append(" BusinUnitCode=\"");
    StringUtils.appendField(stringBuilder, (String)finishInvoiceViewModel.activity, "\"", " IssuerTIN=\"");
    StringUtils.appendField(stringBuilder, (String)finishInvoiceViewModel.invoice, "\"", " MaintainerCode=\"");
    StringUtils.appendField(stringBuilder, (String)finishInvoiceViewModel.executor, "\"", " SoftCode=\"");
    StringUtils.appendField(stringBuilder, (String)finishInvoiceViewModel.helper, "\"", " TCRIntID=\"");
    StringUtils.appendField(stringBuilder, (String)finishInvoiceViewModel.insurance, "\"", " ValidFrom=\"");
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
