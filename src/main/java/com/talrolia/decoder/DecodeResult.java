/*
 * Empty holder passed into the native DecodeImage call.
 */
package com.talrolia.decoder;

public final class DecodeResult {
}
