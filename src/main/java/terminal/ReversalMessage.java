/*
 * Wraps a builder's text as its payload; produced by MessageUtils.parseRequest.
 */
package terminal;

import payment.protocol.MessageType;

public final class ReversalMessage implements Message2 {

    public final String payload;

    public ReversalMessage(MessageBuilder b) {
        MessageType type = MessageType.REQUEST;
        payload = b.text;
    }
}
