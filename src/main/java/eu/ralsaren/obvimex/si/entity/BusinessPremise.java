/*
 * Holds a business premise as public fields named like the JSON keys they become, with nested
 * types for its identifier, address, property and software suppliers. The validity date is the one
 * field kept as text. It is read and written only through its getter and setter, which share one
 * formatter.
 */
package eu.ralsaren.obvimex.si.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.json.JsonMapper;

/**
 * POJO for a business premise, serializable to JSON
 */
@SuppressWarnings({"CanBeFinal", "FieldMayBeFinal", "nls"})
public class BusinessPremise {
    public BPIdentifier BPIdentifier;
    public String BusinessPremiseID;
    public int TaxNumber;
    public String SpecialNotes;
    // Kept as yyyy-MM-dd text, so a Date set at 14:30 keeps only its day.
    private String ValidityDate;
    public ClosingTagEnum ClosingTag;
    public ArrayList<SoftwareSupplier> SoftwareSupplier;

    // The result is midnight of that day in the default time zone; text that does not match the
    // pattern raises ParseException.
    public Date getValidityDate() throws ParseException {
        return dateFormat.parse(this.ValidityDate);
    }

    public void setValidityDate(Date validityDate) {
        this.ValidityDate = dateFormat.format(validityDate);
    }

    public String toJson() {
        return new JsonMapper().toJson(this);
    }

    public static enum PremiseTypeEnum {

        A,

        B,

        C;
    }

    public static enum ClosingTagEnum {
        Z
    }

    public static class SoftwareSupplier {

        public int TaxNumber;
        public String NameForeign;
    }

    public static class Address {

        public String Street;
        public String HouseNumber;
        public String HouseNumberAdditional;
        public String Community;
        public String City;
        public String PostalCode;
    }

    public static class PropertyID {

        public int CadastralNumber;
        public int BuildingNumber;
        public int BuildingSectionNumber;
    }

    public static class RealEstateBP {

        public BusinessPremise.Address Address;
        public BusinessPremise.PropertyID PropertyID;
    }

    public static class BPIdentifier {
        public PremiseTypeEnum PremiseType;
        public RealEstateBP RealEstateBP;
    }

    private static final String DURS_DATE_FORMAT = "yyyy-MM-dd";
    // One formatter, created once, serves both the getter and the setter of every instance.
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(DURS_DATE_FORMAT, Locale.US);
}
