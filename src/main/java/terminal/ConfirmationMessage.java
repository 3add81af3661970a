/*
 * Wraps a builder's text as its payload; produced by MessageUtils.parseResponse.
 */
package terminal;

import payment.protocol.MessageType;

public final class ConfirmationMessage implements Message2 {

    public final String payload;

    public ConfirmationMessage(MessageBuilder b) {
        MessageType type = MessageType.REQUEST;
        payload = b.text;
    }
}
