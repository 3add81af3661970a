package app.protocol;

/**
 * One payment line of a Serbian fiscal invoice.
 */
public final class PaymentItem {
}
