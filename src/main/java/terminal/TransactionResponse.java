/*
 * An immutable transaction result, copied from a MessageBuilder2 when MessageUtils.parseMessage
 * decodes a terminal reply; transmit returns it, and transmitWithListener also passes it to
 * onResponse.
 */
package terminal;

import payment.protocol.EntryMode;
import payment.protocol.MessageType;
import payment.protocol.ResponseCode;

public final class TransactionResponse implements Message2 {

    public final ResponseCode status;
    public final String responseCode;
    public final String authCode;
    public final String terminalId;
    public final String merchantId;
    public final EntryMode cardType;
    public final String amount;
    public final String currency;
    public final String date;
    public final String time;
    public final String traceNumber;
    public final String referenceNumber;
    public final String message;
    public final boolean approved;

    public TransactionResponse(MessageBuilder2 b) {
        MessageType type = MessageType.REQUEST;
        status = b.responseCode;
        // The text code comes from the ResponseCode status and stays null when the builder has no
        // status, so no NullPointerException is raised.
        responseCode = b.responseCode == null ? null : b.responseCode.code;
        authCode = b.authorizationNumber;
        terminalId = b.terminalId;
        merchantId = b.merchantId;
        cardType = b.receiverId;
        amount = b.amount;
        currency = b.currency;
        date = b.date;
        time = b.time;
        traceNumber = b.traceNumber;
        referenceNumber = b.rrn;
        message = b.text;
        approved = b.approved;
    }
}
