package eu.ralsaren.obvimex.si.entity;

/**
 * POJO for a reference to a sales book invoice
 */
@SuppressWarnings({"CanBeFinal", "WeakerAccess", "FieldMayBeFinal", "nls"})
public class ReferenceSalesBook {
    public ReferenceSalesBookIdentifier ReferenceSalesBookIdentifier;

    // Plain text, with no parsing accessors, unlike the issue date in SalesBookInvoice.
    public String ReferenceSalesBookIssueDate;

    public static class ReferenceSalesBookIdentifier {
        public String SerialNumber;
        public String SetNumber;
        public String InvoiceNumber;
    }


}
