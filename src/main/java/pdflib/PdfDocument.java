/*
 * Registers the document's single font with the writer and turns strings into PDF string literals
 * in that font's encoding. Either constructor adds the font objects and sets writer.document,
 * which makes closePage list the font as /F1, so it must run before pages are closed. fontSize and
 * charWidth let callers size text; ProgressController reads fontSize and calls encode.
 */
package pdflib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The font the document's text is set in: Courier, or a monospaced TrueType font embedded from
 * the given stream. Text is encoded as Windows-1252 with the Croatian letters it lacks put on free
 * codes.
 */
public final class PdfDocument {
    /** Code and glyph name of the letters Windows-1252 lacks. */
    private static final char[] EXTRA_CHARS = {'\u010C', '\u010D', '\u0106', '\u0107', '\u0110', '\u0111'};
    /**
     * Parallel to EXTRA_CHARS: the letter at index j is written as code j, and DIFFERENCES names
     * the glyph at each code in decimal, 0x81 being 129.
     */
    private static final int[] EXTRA_CODES = {0x81, 0x8D, 0x8F, 0x90, 0x9D, 0xF0};
    private static final String DIFFERENCES = "/Differences [129 /Ccaron 141 /ccaron 143 /Cacute 144 /cacute 157 /Dcroat 240 /dcroat]";

    public final ItemClickListener writer;
    public final int fontObject;
    public float fontSize = 10.0f;
    /** Advance width of every glyph, in 1/1000 of the font size. */
    public final float charWidth;

    public PdfDocument(ItemClickListener writer) {
        this.writer = writer;
        // Courier is not embedded; 600 is its advance for every glyph.
        this.charWidth = 600.0f;
        this.fontObject = writer.addObject("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding << /BaseEncoding /WinAnsiEncoding "
                + DIFFERENCES + " >> >>");
        writer.document = this;
    }

    public PdfDocument(ItemClickListener writer, InputStream trueType) throws IOException {
        this.writer = writer;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int read; (read = trueType.read(chunk)) > 0; ) {
            bytes.write(chunk, 0, read);
        }
        trueType.close();
        byte[] font = bytes.toByteArray();
        ByteBuffer data = ByteBuffer.wrap(font);
        // unitsPerEm is the unsigned 16-bit value 18 bytes into the head table.
        int unitsPerEm = data.getShort(table(data, "head") + 18) & 0xffff;
        // The first hmtx advance width stands for every glyph, the font being taken as monospaced;
        // e.g. 1229 units at 2048 per em gives 600.1.
        int advance = data.getShort(table(data, "hmtx")) & 0xffff;
        this.charWidth = advance * 1000.0f / unitsPerEm;
        // Embedded without a filter, so /Length1, the unpacked length, equals the data length.
        int file = writer.addStream("/Length1 " + font.length, font);
        int descriptor = writer.addObject("<< /Type /FontDescriptor /FontName /EmbeddedMono /Flags 33 /FontBBox [0 -300 "
                + Math.round(charWidth) + " 1000] /ItalicAngle 0 /Ascent 800 /Descent -200 /CapHeight 700 /StemV 80 /FontFile2 " + file + " 0 R >>");
        StringBuilder widths = new StringBuilder();
        // One width for each code from 32 to 255, 224 entries, all the rounded charWidth.
        for (int code = 32; code <= 255; code++) {
            widths.append(Math.round(charWidth)).append(' ');
        }
        this.fontObject = writer.addObject("<< /Type /Font /Subtype /TrueType /BaseFont /EmbeddedMono /FirstChar 32 /LastChar 255 /Widths ["
                + widths + "] /FontDescriptor " + descriptor + " 0 R /Encoding << /BaseEncoding /WinAnsiEncoding " + DIFFERENCES + " >> >>");
        writer.document = this;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /** The text as a PDF string literal in the font's encoding. */
    public String encode(String text) {
        Charset charset = Charset.forName("windows-1252");
        StringBuilder literal = new StringBuilder("(");
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A char windows-1252 lacks comes out as the charset's replacement byte; the loop
            // below then puts the Croatian letters on their own codes, so 'Č' becomes 129.
            int code = String.valueOf(ch).getBytes(charset)[0] & 0xff;
            for (int j = 0; j < EXTRA_CHARS.length; j++) {
                if (ch == EXTRA_CHARS[j]) {
                    code = EXTRA_CODES[j];
                }
            }
            // Unescaped parentheses or backslashes would end the literal early or start an escape.
            if (code == '(' || code == ')' || code == '\\') {
                literal.append('\\');
            }
            // The code goes in as a char up to 255, which ISO-8859-1 later writes as that single
            // byte.
            literal.append((char) code);
        }
        return literal.append(')').toString();
    }

    /** Offset of a TrueType table, found in the table directory. */
    private static int table(ByteBuffer data, String tag) throws IOException {
        // numTables sits at byte 4; 16-byte directory entries start at byte 12, each holding tag,
        // checksum, offset and length, so the offset is at entry + 8.
        int count = data.getShort(4) & 0xffff;
        for (int i = 0; i < count; i++) {
            int entry = 12 + 16 * i;
            byte[] name = new byte[4];
            for (int k = 0; k < 4; k++) {
                name[k] = data.get(entry + k);
            }
            if (tag.equals(new String(name, StandardCharsets.ISO_8859_1))) {
                return data.getInt(entry + 8);
            }
        }
        throw new IOException("font has no " + tag + " table");
    }
}
