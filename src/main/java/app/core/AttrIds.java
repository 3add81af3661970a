/*
 * Holds two constant pairs of attribute ids as shared int arrays.
 */
package app.core;

public abstract class AttrIds {
    public static final int[] PRIMARY_ATTRS = { 2130969240, 2130969241 };
    public static final int[] SECONDARY_ATTRS = { 2130969026, 2130969027 };
}
