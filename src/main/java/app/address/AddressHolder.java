package app.address;

import app.location.StreetAddress;

/**
 * The address data of a business premises: either street addresses or a free-text description of
 * another kind of premises.
 */
public final class AddressHolder {
    public final int kind;
    public final boolean flag;
    public StreetAddress[] streetAddresses;
    public String otherAddressDescription;

    public AddressHolder(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }
}
