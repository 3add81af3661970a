/*
 * Invoice data held in public fields named like the keys of the request it goes into, with a
 * nested identifier made of premise, device and invoice number.
 */
package eu.ralsaren.obvimex.si.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings({"CanBeFinal", "FieldMayBeFinal", "nls"})
public class Invoice {
    public InvoiceIdentifier InvoiceIdentifier;
    public static enum NumberingStructureEnum { C, B }
    public NumberingStructureEnum NumberingStructure;
    public Date IssueDateTime;
    public int OperatorTaxNumber;
    public int TaxNumber;
    public ArrayList<TaxesPerSeller> TaxesPerSeller;
    public BigDecimal InvoiceAmount;
    public BigDecimal PaymentAmount;
    public BigDecimal ReturnsAmount;
    // The boxed Boolean and Integer fields may stay null, unlike the int tax numbers, which
    // default to 0.
    public Boolean SubsequentSubmit;
    public String ProtectedID;
    public String CustomerVATNumber;
    public Integer ForeignOperator;
    public ArrayList<ReferenceInvoice> ReferenceInvoice;
    public ArrayList<ReferenceSalesBook> ReferenceSalesBook;
    public String SpecialNotes;

    public static class InvoiceIdentifier {
        public String BusinessPremiseID;
        public String ElectronicDeviceID;
        public String InvoiceNumber;
    }
}
