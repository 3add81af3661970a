package app.text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The character set the program's texts are turned into bytes with.
 */
public final class Encodings {
    public static final Charset charset = StandardCharsets.UTF_8;
}
