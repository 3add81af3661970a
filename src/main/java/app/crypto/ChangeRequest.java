package app.crypto;

/**
 * A fiscal request: the message header and what it carries (business premises or invoice data).
 */
public final class ChangeRequest extends FiscalMessage {
    public Object payload;

    public ChangeRequest(int kind) {
        super(kind);
    }
}
