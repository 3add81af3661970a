package pdflib;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One page of a PDF: its size, its content stream and the images it shows. Coordinates are
 * taken from the top left corner, y growing downwards, and turned into PDF's bottom-left ones.
 */
public final class ListMenuPresenter {
    public ItemClickListener writer;
    public ArrayList elements;
    public ArrayList images;
    public ArrayList links;
    public ArrayList annotations;
    public float[] fillColor;
    public float[] strokeColor;
    public float lineWidth;
    public String dashPattern;
    public float pageWidth;
    public float pageHeight;
    public ByteArrayOutputStream contents;
    public int pageObject;

    public void write(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        contents.write(bytes, 0, bytes.length);
    }

    public void writeNumber(float value) {
        write(String.format(Locale.US, "%.3f", value));
    }

    public void moveTo(float x, float y) {
        writeNumber(x);
        write(" ");
        writeNumber(pageHeight - y);
        write(" m\n");
    }

    public void lineTo(float x, float y) {
        writeNumber(x);
        write(" ");
        writeNumber(pageHeight - y);
        write(" l\n");
    }

    /** Fill and stroke colour as 0xRRGGBB. */
    public void setColor(int rgb) {
        float red = ((rgb >> 16) & 0xff) / 255.0f;
        float green = ((rgb >> 8) & 0xff) / 255.0f;
        float blue = (rgb & 0xff) / 255.0f;
        fillColor = new float[]{red, green, blue};
        strokeColor = new float[]{red, green, blue};
        write(String.format(Locale.US, "%.3f %.3f %.3f rg %.3f %.3f %.3f RG\n", red, green, blue, red, green, blue));
    }

    /** Line cap and line join operands; blank ones leave the current style. */
    public void applyStyle(String cap, String join) {
        if (!cap.trim().isEmpty()) {
            write(cap.trim() + " J\n");
        }
        if (!join.trim().isEmpty()) {
            write(join.trim() + " j\n");
        }
    }

    /** Ends the current path without painting it further. */
    public void endPath() {
        write("n\n");
    }
}
