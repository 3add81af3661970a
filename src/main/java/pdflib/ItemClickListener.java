/*
 * Builds a PDF 1.4 file in memory and writes it to out in one go. Font and image classes add their
 * objects through addObject and addStream as they are created, and closePage turns a page's
 * content into a content stream and a page object. finish() must come last: it closes any open
 * page, fills the two reserved slots, writes every object with its byte offset and closes out.
 */
package pdflib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Writes a PDF file: fonts and images are added as objects while the document is built, the
 * pages (ListMenuPresenter) are collected and written with the page tree, catalog and
 * cross-reference table by finish().
 */
public final class ItemClickListener {
    public final OutputStream out;
    public final ArrayList pages = new ArrayList();
    /** Object bodies, object number i + 1 at index i; 1 is the catalog and 2 the page tree. */
    public final ArrayList<byte[]> objects = new ArrayList<>();
    public PdfDocument document;

    public ItemClickListener(OutputStream out) {
        this.out = out;
        // Objects 1 and 2 are reserved for the catalog and page tree, which finish() fills in once
        // every page is known, so the first addObject returns 3.
        objects.add(null);
        objects.add(null);
    }

    /** Adds an object and returns its number. */
    public int addObject(byte[] body) {
        objects.add(body);
        // Index i holds object i + 1, so the list size after adding is the new object's number.
        return objects.size();
    }

    public int addObject(String body) {
        return addObject(body.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A stream object with the given dictionary entries. */
    public int addStream(String dictionary, byte[] data) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // /Length counts only the raw data bytes between the stream and endstream lines.
        byte[] head = ("<< " + dictionary + " /Length " + data.length + " >>\nstream\n").getBytes(StandardCharsets.ISO_8859_1);
        body.write(head, 0, head.length);
        body.write(data, 0, data.length);
        byte[] tail = "\nendstream".getBytes(StandardCharsets.ISO_8859_1);
        body.write(tail, 0, tail.length);
        return addObject(body.toByteArray());
    }

    /** A finished page's content becomes its content stream and page object. */
    public void closePage(ListMenuPresenter page) {
        // finish() calls this for every page, so a page closed earlier keeps its object and gets
        // no second one.
        if (page.pageObject != 0) {
            return;
        }
        int contents = addStream("", page.contents.toByteArray());
        StringBuilder resources = new StringBuilder("<< ");
        // /F1 is listed only once a PdfDocument has registered itself as writer.document.
        if (document != null) {
            resources.append("/Font << /F1 ").append(document.fontObject).append(" 0 R >> ");
        }
        if (!page.images.isEmpty()) {
            resources.append("/XObject << ");
            for (Object image : page.images) {
                // Each image is named /Im plus its object number, the same name PdfImage.draw uses
                // with Do.
                int number = ((PdfImage) image).imageObject;
                resources.append("/Im").append(number).append(' ').append(number).append(" 0 R ");
            }
            resources.append(">> ");
        }
        resources.append(">>");
        page.pageObject = addObject("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + page.pageWidth + " " + page.pageHeight
                + "] /Resources " + resources + " /Contents " + contents + " 0 R >>");
    }

    public void finish() throws IOException {
        StringBuilder kids = new StringBuilder();
        for (Object page : pages) {
            closePage((ListMenuPresenter) page);
            kids.append(((ListMenuPresenter) page).pageObject).append(" 0 R ");
        }
        objects.set(0, "<< /Type /Catalog /Pages 2 0 R >>".getBytes(StandardCharsets.ISO_8859_1));
        objects.set(1, ("<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>").getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        write(file, "%PDF-1.4\n");
        long[] offsets = new long[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            // file.size() before the header is the object's byte offset; ISO-8859-1 gives one byte
            // per char, so sizes count bytes.
            offsets[i] = file.size();
            write(file, (i + 1) + " 0 obj\n");
            byte[] body = objects.get(i);
            file.write(body, 0, body.length);
            write(file, "\nendobj\n");
        }
        int xref = file.size();
        // The table starts at object 0, the free head entry with generation 65535, hence
        // objects.size() + 1 entries.
        write(file, "xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (long offset : offsets) {
            // Offsets are zero-padded to ten digits so every entry keeps its fixed width;
            // Locale.US keeps the digits ASCII.
            write(file, String.format(java.util.Locale.US, "%010d 00000 n \n", offset));
        }
        // startxref is the byte offset of the xref keyword, taken before it was written.
        write(file, "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        file.writeTo(out);
        out.close();
    }

    private static void write(ByteArrayOutputStream file, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        file.write(bytes, 0, bytes.length);
    }
}
