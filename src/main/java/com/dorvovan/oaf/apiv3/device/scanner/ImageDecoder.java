/*
 * open takes the symbologies to look for, and decode turns image bytes of a given width and height
 * into text.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import java.util.Set;

public interface ImageDecoder {
    void close();
    String decode(byte[] imageData, int width, int height);
    void open(Set<SymbolEnum> symbolEnums);
}
