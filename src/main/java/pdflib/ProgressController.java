package pdflib;

import java.util.Locale;

/**
 * A block of text lines set from (x, y) downwards in the document's font, one line every 1.2
 * font sizes.
 */
public final class ProgressController {
    public final PdfDocument document;
    public final String[] lines;
    public float x;
    public float y;

    public ProgressController(PdfDocument document, String[] lines) {
        this.document = document;
        this.lines = lines;
    }

    /** Draws the lines on the page and returns where the next text would start, {x, y}. */
    public float[] layoutText(ListMenuPresenter page) {
        float size = document.fontSize;
        float leading = size * 1.2f;
        float top = y + size;
        for (String line : lines) {
            page.write(String.format(Locale.US, "BT /F1 %.2f Tf %.3f %.3f Td ", size, x, page.pageHeight - top));
            page.write(document.encode(line));
            page.write(" Tj ET\n");
            top += leading;
        }
        return new float[]{x, top - size};
    }
}
