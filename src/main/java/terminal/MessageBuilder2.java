package terminal;

import java.nio.charset.Charset;

import payment.protocol.EntryMode;
import payment.protocol.ResponseCode;

/** Collects the fields of a terminal's transaction response while it is parsed. */
public final class MessageBuilder2 {
    public Charset charSet;
    public ResponseCode responseCode;
    public String authorizationNumber;
    public String rrn;
    public String traceNumber;
    public String creationDateTime;
    public String text;
    public EntryMode receiverId;
    public String senderId;
    public String deniedAuthID;
    public String deniedPIN;
    public String notAccountedAmount;
    public String remainingAccountedAmount;
    public String regNumber;
    public String textLanguageCode;
    public boolean isProductCard;
    public String terminalId;
    public String merchantId;
    public String amount;
    public String currency;
    public String date;
    public String time;
    public boolean approved;

    /** Decodes a field's bytes as text in the response's charset. */
    public String asciiStringToEbcdic(byte[] bytes) {
        return new String(bytes, charSet);
    }
}
