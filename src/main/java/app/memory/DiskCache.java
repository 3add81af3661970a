/*
 * Defines a file store keyed by CacheKey, which can look up the File for a key or write a
 * PrinterSession under a key.
 */
package app.memory;

import java.io.File;

import app.codec.CacheKey;
import app.print.PrinterSession;

public interface DiskCache {

    File getFile(CacheKey key);

    void write(CacheKey key, PrinterSession session);
}
