package addressing;

import java.util.List;

/**
 * The WS-Addressing headers of one SOAP call (Action, To, ReplyTo and any reference parameters),
 * written into the envelope's header only when enabled.
 */
public class AddressingHeaders {
    public String action;
    public String to;
    public String replyTo;
    /** kdom Elements sent back as reference parameters. */
    public List references;
    public boolean enabled;
}
