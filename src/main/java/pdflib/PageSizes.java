package pdflib;

/**
 * Page sizes in points (1/72 inch), width first.
 */
public final class PageSizes {
    public static final float[] A4 = {595.0f, 842.0f};
}
