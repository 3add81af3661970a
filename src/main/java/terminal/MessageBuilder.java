/*
 * Holds message text and a charset; every variant value passed to the constructor selects
 * US-ASCII, and text stays writable for message classes to copy.
 */
package terminal;

import java.nio.charset.Charset;

public final class MessageBuilder {
    public final Charset charset;
    public String text;

    public MessageBuilder(int variant) {
        switch (variant) {
            case 1:
                charset = Charset.forName("US-ASCII");
                break;
            default:
                charset = Charset.forName("US-ASCII");
                break;
        }
    }
}
