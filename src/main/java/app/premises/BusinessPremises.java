package app.premises;

import java.util.Date;

/**
 * A Croatian business premises as registered with the tax authority: the company's tax number,
 * the premises code, its address (an AddressHolder), working hours, the date from which the data
 * apply, the software supplier's tax number and, when the premises close, the closing tag.
 */
public final class BusinessPremises {
    public String taxNumber;
    public String premisesCode;
    public String workingHours;
    public Date validityDate;
    public String supplierTaxNumber;
    public Object address;
    public String closingTag;
}
