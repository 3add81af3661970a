package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ZBar barcode library (net.sourceforge.zbar), which no registry serves for the JVM:
 * the members the program calls. It finds no symbol in an image, as a scan of a blank image would.
 */
public class ImageScanner {
    private final List<Symbol> results = new ArrayList<>();

    public void setConfig(int symbology, int config, int value) {
    }

    /** The number of symbols found. */
    public int scanImage(Image image) {
        results.clear();
        return results.size();
    }

    public List<Symbol> getResults() {
        return results;
    }

    public void destroy() {
        results.clear();
    }
}
