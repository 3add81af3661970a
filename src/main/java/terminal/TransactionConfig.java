/*
 * Mutable request settings with defaults, which TransactionRequest copies field by field; the
 * final fields hold fixed values that every request carries.
 */
package terminal;

import java.nio.charset.Charset;

import payment.protocol.CountryCurrency;
import payment.protocol.Language;
import payment.protocol.PrintFormat;
import payment.protocol.TransactionType;

public final class TransactionConfig {

    public Charset charset = Charset.forName("US-ASCII");
    public final String protocolVersion = "00";
    public final String messageClass = "00";
    /**
     * sessionId, requestId, terminalId and authCode have no default, so they stay null unless set
     * before the request is built.
     */
    public String sessionId;
    public TransactionType transactionType = TransactionType.SALE;
    public String sequenceNumber = "1";
    public final String reserved = "00";
    public String requestId;
    public String terminalId;
    public String timeZoneOffset = "+0";
    public CountryCurrency processingMode = CountryCurrency.DEFAULT;
    public final String posEntryMode = "01";
    public final String posConditionCode = "20";
    public final String fallbackIndicator = "0";
    public Language securityMode = Language.DEFAULT;
    public String authCode;
    public boolean signatureRequired = true;
    public PrintFormat responseMode = PrintFormat.NORMAL;
}
