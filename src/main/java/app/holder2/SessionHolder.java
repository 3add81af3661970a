/*
 * Holds one mutable AddressingHeaders reference, which is null until a caller assigns it.
 */
package app.holder2;

import addressing.AddressingHeaders;

public final class SessionHolder {
    public AddressingHeaders session;
}
