/*
 * Plain mutable holder for one invoice request: session, device, seller and buyer headers, money
 * amounts, item lines, tax and payment lists, dates, identifiers and flags. It has no behaviour;
 * callers fill the public fields directly, and any field left unset stays null or zero.
 */
package app.device2;

import app.fiscal2.DateRange;
import app.fiscal2.MoneyAmount;

import java.util.ArrayList;
import java.util.Date;

public final class InvoiceRequest2 {
    public SessionInfo session;
    public String deviceId;
    public ResponseHeader seller;
    public ResponseHeader buyer;

    public MoneyAmount totalAmount;
    public MoneyAmount discount;
    public ArrayList taxes;
    public ItemLine[] items;
    public Date issueDate;
    public Integer sequence;
    public int typeId;
    public int subtypeId;
    public MoneyAmount advance;
    public int channelId;
    public DateRange paymentMethod;
    public String cashier;
    public String operator;
    public String note;
    public String remark;
    public String invoiceNumber;
    public ArrayList payments;
    public String city;
    public String address;
    public Date deliveryDate;
    public Boolean correction;
    public Boolean reverse;
    public String referenceNumber;
    public String receiver;
    public MoneyAmount deposit;
    public MoneyAmount credit;
}
