/*
 * Provides one Windows-1251 (Cp1251) Charset, resolved once when the class loads.
 */
package printer.protocol;

import java.nio.charset.Charset;

public abstract class PrinterCharsets {

    public static final Charset charset = Charset.forName("Cp1251");
}
