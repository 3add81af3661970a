package app.protocol;

/**
 * One product line of a Serbian fiscal invoice.
 */
public final class ProductItem {
}
