package app.location;

/**
 * One street address of a business premises.
 */
public final class StreetAddress {
    public String street;
    public Integer houseNumber;
    public String houseNumberAdditional;
    public Integer thePostalCode;
    public String town;
    public String municipality;
}
