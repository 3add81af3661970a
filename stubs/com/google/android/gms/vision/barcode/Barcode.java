/*
 * Stand-in for Google Play services' vision Barcode (not served by the registries here): a detected
 * code's text, the only member the program reads.
 */
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String displayValue;
}
