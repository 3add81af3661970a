/*
 * An immutable request for the terminal, taken as a snapshot of a TransactionConfig;
 * TerminalConnection serializes it through MessageUtils. Every field is final and copied once, so
 * changing the config later leaves an existing request unchanged.
 */
package terminal;

import java.nio.charset.Charset;

import payment.protocol.CountryCurrency;
import payment.protocol.Language;
import payment.protocol.MessageType;
import payment.protocol.PrintFormat;
import payment.protocol.TransactionType;

public final class TransactionRequest implements Message2 {
    public final String messageClass;
    public final Charset charset;
    public final String protocolVersion;
    public final String sessionId;
    public final String sequenceNumber;
    public final String reserved;
    public final String requestId;
    public final String terminalId;
    public final String timeZoneOffset;
    public final CountryCurrency processingMode;
    public final String posEntryMode;
    public final String posConditionCode;
    public final String fallbackIndicator;
    public final Language securityMode;
    public final String authCode;
    public final boolean signatureRequired;
    public final PrintFormat responseMode;
    public final TransactionType transactionType;
    /**
     * Fixed to REQUEST rather than taken from the config.
     */
    public final MessageType kind = MessageType.REQUEST;

    /**
     * Copies references, not objects; strings, enums and Charset are immutable, so the snapshot
     * cannot change through them. Any field added to TransactionConfig has to be declared and
     * copied here as well.
     */
    public TransactionRequest(TransactionConfig builder) {
        charset = builder.charset;
        protocolVersion = builder.protocolVersion;
        messageClass = builder.messageClass;
        sessionId = builder.sessionId;
        transactionType = builder.transactionType;
        sequenceNumber = builder.sequenceNumber;
        reserved = builder.reserved;
        requestId = builder.requestId;
        terminalId = builder.terminalId;
        timeZoneOffset = builder.timeZoneOffset;
        processingMode = builder.processingMode;
        posEntryMode = builder.posEntryMode;
        posConditionCode = builder.posConditionCode;
        fallbackIndicator = builder.fallbackIndicator;
        securityMode = builder.securityMode;
        authCode = builder.authCode;
        signatureRequired = builder.signatureRequired;
        responseMode = builder.responseMode;
    }
}
