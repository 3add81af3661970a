/*
 * Data types for Montenegrin fiscalisation messages: requests to register an ENU, report a cash
 * deposit or fiscalise an invoice, plus the responses that come back. Each request gets its own
 * Header with a fresh UUID and timestamp when it is built. A response starts with an empty header
 * and no errors; callers fill the date with setDatumVrijeme and add errors with addGreska, then
 * check error(), getGreska() or getErrorCode(). InvoiceME gathers nested types for items, tax
 * groups, seller, buyer, currency and payments, and several of them are built straight from
 * application entities. SellerType and BuyerType check the party data as they are built and throw
 * BusinessError when it is incomplete.
 */
package eu.ralsaren.obvimex.me;

import eu.ralsaren.obvimex.hr.Format;
import eu.ralsaren.pantheonra.businesslogic.BDecimal;
import eu.ralsaren.pantheonra.businesslogic.BusinessError;
import eu.ralsaren.pantheonra.config.Config;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoiceTax;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.enums.EnuType;
import eu.ralsaren.pantheonra.util.validation.TaxValidator;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import si.a1.blagajna.R;

public class FiskalME {

    /**
     * Base for all response types: holds the header, the list of errors, and the raw request and
     * response text for diagnostics.
     */
    public abstract static class Response {

        public interface MEResponseErrorCodes {
            int INITIAL_CASH_DEPOSIT_NOT_FISCALISED = 58;
        }

        /**
         * Starts with a null message id and date, unlike requests; only the date gets filled,
         * through setDatumVrijeme.
         */
        public Header zaglavlje = new Header(null, null);
        public Greska[] greske;
        public String rawRequest;
        public String rawResponse;
        /**
         * True only after at least one error has been added; a null or empty array both mean
         * success.
         */
        public boolean error() {
            return greske != null && greske.length > 0;
        }

        Response() {
        }

        /**
         * Trims both strings but keeps nulls as null. The array grows by one on each call and
         * keeps insertion order, so the first error added stays at index 0, which is the one
         * getGreska returns.
         */
        public void addGreska(String sifraGreske, String porukaGreske) {
            Greska greska = new Greska(sifraGreske == null ? null: sifraGreske.trim(), porukaGreske != null ? porukaGreske.trim() : null);
            if (greske == null) {
                greske = new Greska[] {greska};
            } else {
                greske = Arrays.copyOf(greske, greske.length + 1);
                greske[greske.length - 1] = greska;
            }
        }

        /**
         * Parses the response timestamp string with Format.asFiskalMEDate into the header; until
         * this is called the header date stays null.
         */
        public void setDatumVrijeme(String datumVrijeme) {
            this.zaglavlje.datumVrijeme = Format.asFiskalMEDate(datumVrijeme);
        }

        public Greska getGreska() {
            if (greske != null && greske.length > 0) {
                return greske[0];
            } else {
                return null;
            }
        }

        /**
         * Returns the numeric error code from the raw response XML, or -1 when no error is
         * recorded, no "code" start tag exists, the element is empty, or the XML cannot be parsed.
         * Example: for "<code>58</code>" the loop stops right after next() moves past the start
         * tag, the event is TEXT "58", and 58 is returned. Text that is not a plain integer, such
         * as " 58", makes Integer.valueOf throw NumberFormatException, which is not caught here.
         */
        public int getErrorCode() {
            if (greske != null && greske.length > 0) {
                // try to parse code from raw response as integer
                try {
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    XmlPullParser myparser = xmlFactoryObject.newPullParser();
                    myparser.setInput(new StringReader(rawResponse));
                    int event = myparser.getEventType();
                    // Used as a flag: 0 while searching, 1 once the "code" start tag has been
                    // seen, which ends the loop after one more next().
                    int foundCode = 0;
                    while (event != XmlPullParser.END_DOCUMENT && !(foundCode == 1)) {
                        String name = myparser.getName();
                        // The START_TAG check comes first so name.equals is only reached on tags;
                        // getName returns null for text and document events.
                        if (event == XmlPullParser.START_TAG && name.equals("code")) {
                            foundCode = 1;
                        }
                        event = myparser.next();
                    }
                    // After the loop the parser sits on the event just after the code start tag;
                    // any other event, such as END_TAG for an empty element, falls through to -1.
                    if (event == XmlPullParser.TEXT) {
                        return Integer.valueOf(myparser.getText());
                    }
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                }
            }
            return -1;
         }

        @Override
        public String toString() {
            // Output is the header text followed by " G(code, message)" for each error in order,
            // e.g. "Z(...) G(11, Bad request)".
            String gs = "";
            if (greske != null) {
                for (Greska g : greske) {
                    gs += " G(" + g.sifraGreske + ", " + g.porukaGreske +")";
                }
            }
            return zaglavlje.toString()+gs;
        }
    }

    /**
     * Message header; the no-argument constructor is the one requests use, the two-argument one
     * lets responses start empty.
     */
    public static class Header {
        public String idPoruke;
        public Date datumVrijeme;

        Header() {
            // A new random UUID per header, so every request object carries a distinct message id.
            this.idPoruke = UUID.randomUUID().toString();
            // Timestamp of when the request object was built, not of when it is sent.
            this.datumVrijeme = new Date();
        }

        Header(String idPoruke, Date datumVrijeme) {
            this.idPoruke = idPoruke;
            this.datumVrijeme = datumVrijeme;
        }

        @Override
        public String toString() {
            return "Z(idPoruke=" + idPoruke +", datumVrijeme=" + datumVrijeme + ")";
        }
    }

    public static class Greska {
        public String sifraGreske;
        public String porukaGreske;
        Greska(String sifraGreske, String porukaGreske) {
            this.sifraGreske = sifraGreske;
            this.porukaGreske = porukaGreske;
        }
    }

    /**
     * Every subclass instance gets its own Header when it is built, so a request reused for a
     * resend keeps the same id and time.
     */
    public static abstract class Request {
        public Header header = new Header();
        Request() {
        }
    }

    /**
     * Plain holder for the fields of an ENU registration; EnuRequest carries it unchanged.
     */
    public static class Enu {
        public String pib;
        public String businessPremiseCode;
        public String enu_number;
        public String softwareCode;
        public String softwareMaintainer;
        public Date validFrom;
        public Date validTo;
        public EnuType type;

        public Enu(String pib, String businessPremiseCode, String enu_number, String softwareCode, String softwareMaintainer, Date validFrom, Date validTo, EnuType type) {
            this.pib = pib;
            this.businessPremiseCode = businessPremiseCode;
            this.enu_number = enu_number;
            this.softwareCode = softwareCode;
            this.softwareMaintainer = softwareMaintainer;
            this.validFrom = validFrom;
            this.validTo = validTo;
            this.type = type;
        }
    }

    public static class EnuRequest extends Request {
        public Enu enu;
        public EnuRequest(Enu enu) {
            this.enu = enu;
        }
    }

    public static class CashDepositRequest extends Request {
        public CashDeposit cashDeposit;
        /**
         * Leaves cashDeposit null; the caller must assign it before the request is used.
         */
        public CashDepositRequest() {

        }
        public CashDepositRequest(CashDeposit cashDeposit) {
            this.cashDeposit = cashDeposit;
        }
    }

    public static class InvoiceRequest extends Request {
        public InvoiceME invoice;
        public InvoiceRequest(InvoiceME invoice) {
            this.invoice = invoice;
        }
    }

    /**
     * Adds the ENU code returned by the service to the common response fields.
     */
    public static class EnuReposnse extends Response {
        public String enuCode;
        @Override
        public String toString() {
            return "ENU odgovor(enuCode=" + enuCode + ", "+super.toString()+")";
        }
    }

    /**
     * Adds the jir value returned for an invoice to the common response fields.
     */
    public static class InvoiceResponse extends Response {
        public String jir;
        @Override
        public String toString() {
            return "Invoice Response(jir=" + jir + ", "+super.toString()+")";
        }
    }

    /**
     * Adds the FCDCcode returned for a cash deposit to the common response fields.
     */
    public static class CashDepositResponse extends Response {
        public String FCDCcode;
        @Override
        public String toString() {
            return "CashDeposit odgovor(FCDC code=" + FCDCcode + ", "+super.toString()+")";
        }
    }

    /**
     * Invoice message filled by the caller field by field. Defaults: order number 0, type CASH,
     * all boolean flags false, and the tax-free, without-VAT, total and to-pay amounts zero;
     * TotVATAmt, MarkUpAmt and GoodsExAmt start as null.
     */
    public static class InvoiceME {
        public EnumsME.InvSType InvType;
        public BDecimal MarkUpAmt;
        public String OperatorCode;
        public BadDebtInvType BadDebtInv;
        public ArrayList<FeeType> Fees; // Poreske stavke koje nisu predstavljene kao elementi artikala
        public Date IssueDateTime;
        public String InvNum;
        public String BusinUnitCode;
        public String TCRCode;
        public String SoftCode;
        public SupplyDateOrPeriodType SupplyDateOrPeriod;
        public SumInvIICRefType[] SumInvIICRefs; // IIC originalnih racuna
        public Integer InvOrdNum = 0; // Redni broj racuna
        public EnumsME.SubseqDelivTypeSType SubseqDelivType;
        public CorrectiveInvType CorrectiveInv;
        public EnumsME.SelfIssSType TypeOfSelfIss;
        public EnumsME.InvoiceSType TypeOfInv = EnumsME.InvoiceSType.CASH;
        public SellerType Seller;
        public BuyerType Buyer;
        public CurrencyType Currency;
        public String Note;
        public ArrayList<InvoiceItemType> Items;
        public ArrayList<SameTaxType> SameTaxes;
        public Boolean IsSimplifiedInv = false;
        public Boolean IsIssuerInVAT = false;
        public String BankAccNum;
        public String ParagonBlockNum;
        public String IIC;
        public String IICSignature;
        public BDecimal TaxFreeAmt = BDecimal.ZERO;
        public BDecimal TotVATAmt;
        public BDecimal TotPriceWoVAT = BDecimal.ZERO;
        public BDecimal TotPrice = BDecimal.ZERO;
        public BDecimal TotPriceToPay = BDecimal.ZERO;
        public Boolean IsReverseCharge = false;
        public BDecimal GoodsExAmt;

        public Date PayDeadline;
        public String TaxPeriod;
        public PayMethodType[] PayMethods;

    }

    public static class BadDebtInvType {
        public String IICRef;
        public Date IssueDateTime;

        public BadDebtInvType(String ikofReference, Date issueDateTime) {
            this.IICRef = ikofReference;
            this.IssueDateTime = issueDateTime;
        }
    }

    /*
    <xs:complexType name="FeeType">
		<xs:sequence>
			<xs:element name="Type" type="iic:FeeTypeSType" />
			<xs:element name="Amt" type="iic:AmtSType" />
		</xs:sequence>
	</xs:complexType>
     */
    public static class FeeType {
        public EnumsME.FeeTypeSType Type;
        public BDecimal Amt;

        public FeeType(EnumsME.FeeTypeSType type, BDecimal amt) {
            this.Type = type;
            this.Amt = amt;
        }
    }

    /**
     * One VAT group of the invoice. ExemptFromVAT is never set by the constructor, so it stays
     * null unless assigned later.
     */
    public static class SameTaxType {
        public EnumsME.ExemptFromVATSType ExemptFromVAT;
        public Integer NumOfItems;
        public BDecimal PriceBefVAT;
        public BDecimal VATRate;
        public BDecimal VATAmt;

        /**
         * NumOfItems comes from the caller; base and tax amounts are copied from the InvoiceTax,
         * and the rate is read from the Tax found by tax_id.
         */
        public SameTaxType(InvoiceTax iTax, Integer i) {
            this.NumOfItems = i;
            this.PriceBefVAT = iTax.base_amount;
            Tax tax = Tax.get(iTax.tax_id.longValue());
            // Factor to percent: 0.21 becomes 21.
            this.VATRate = tax.factor.multiply(BDecimal.HUNDRED);
            this.VATAmt = iTax.tax_amount;
        }
    }

    /**
     * One invoice line, built from an InvoiceItem; IN and RR are always false.
     */
    public static class InvoiceItemType {
        public EnumsME.ExemptFromVATSType EX;
        public String N;
        public String C; // Šifra proizvoda - bar code
        public Boolean IN = false;
        public String U; //Jedinica mjere
        public Double Q;
        public BDecimal UPA; // Jedinicna cijena BAC UPA = PB + porez
        public BDecimal UPB; // Jedinicna cijena PRE UPB = UPA pre popusta
        public BDecimal R; // Procentna stopa rabata bez znaka %
        public BDecimal VR; // Procentna stopa poreza bez znaka %
        public Boolean RR = false; // Indikator primjene stope poreza umjesto odredjenog poreza
        public BDecimal PA; // Ukupna cijena artikla BAC PA = UPA * Q
        public BDecimal VA;
        public BDecimal PB;

        /**
         * Pulls the VAT contained in a gross amount: PA * (1 - 1/(1 + VR/100)). Example: PA 121
         * and VR 21 give 1/1.21 ≈ 0.8264, then 1 - 0.8264 = 0.1736, and 0.1736 * 121 = 21.
         */
        private BDecimal calculateItemTax(BDecimal PA, BDecimal VR) {
            return PA.multiply(BDecimal.ONE.subtract(BDecimal.ONE.divC(BDecimal.ONE.add(VR.divC(BDecimal.HUNDRED))))).roundI();
        }

        private BDecimal calculateItemTax(InvoiceItem iItem) {
            BDecimal quantity = iItem.quantity == null? BDecimal.ZERO: iItem.quantity;
            BDecimal fee = iItem.original_price_fee == null? BDecimal.ZERO: iItem.original_price_fee;
            BDecimal commission = iItem.original_price_commission == null? BDecimal.ZERO: iItem.original_price_commission;
            BDecimal taxFactor = new BDecimal(iItem.tax_factor);
            BDecimal itemBase = iItem.total_price_with_tax.subtract(
                    quantity.multiply(
                            fee.add(commission)
                    )
            ).divC(
                    BDecimal.ONE.add(taxFactor)
            );
            BDecimal itemTax = itemBase.multiply(taxFactor).round2();
            return itemTax;
        }

        /**
         * The order matters: UPA is rounded first, PA is computed from the rounded UPA, VA comes
         * from PA, and PB is PA minus VA, so PB + VA always equals PA. Example: UPA 12.10,
         * quantity 10, VR 21 give PA 121, VA 21, PB 100. quantity, price_with_tax, original_price
         * and discount_factor must be non-null here.
         */
        public InvoiceItemType(InvoiceItem iItem) {
            this.N = iItem.product_name;
            // The product is loaded by id only to take its UPC code for C.
            Product product = Product.get(iItem.product_id.longValue());
            this.C = product.upc_code;
            this.IN = false;
            this.U = iItem.measure_ref;
            this.Q = iItem.quantity.doubleValue();
            this.UPA = iItem.price_with_tax.roundI();
            this.UPB = iItem.original_price.roundI();
            // Discount factor to percent: 0.1 becomes 10.
            this.R = iItem.discount_factor.multiply(BDecimal.HUNDRED).round2();
            this.RR = false;
            this.VR = new BDecimal(iItem.tax_factor).multiply(BDecimal.HUNDRED).round2();
            this.PA = this.UPA.multiply(iItem.quantity).roundI();
            this.VA = calculateItemTax(this.PA, this.VR);
            this.PB = this.PA.subtract(this.VA).roundI();
        }
    }

    /*<xs:complexType name="SumInvIICRefType">
        <xs:sequence>
            <xs:element name="IIC" type="iic:IICSType"/>
            <xs:element name="IssueDateTime" type="iic:IssueDateTimeSType"/>
        </xs:sequence>
    </xs:complexType>*/

    public static class SumInvIICRefType {
        public String IIC;
        public Date IssueDateTime;
    }

    /**
     * Korektivne fakture
     */
    public static class CorrectiveInvType {

        /**
         * Every corrective reference defaults to the CORRECTIVE type; only the referenced IIC and
         * its issue time are passed in.
         */
        public EnumsME.CorrectiveInvTypeSType Type = EnumsME.CorrectiveInvTypeSType.CORRECTIVE;
        public String IICRef;
        public Date IssueDateTime;

        public CorrectiveInvType(String IICRef, Date issueDateTime) {
            this.IICRef = IICRef;
            this.IssueDateTime = issueDateTime;
        }
    }

    /*
    <xs:complexType name="SellerType">
        <xs:sequence>
            <xs:choice>
                <xs:sequence>
                    <xs:element name="IDType" type="iic:IDTypeSType"/>
                    <xs:element name="IDNum" type="iic:StringNotNullType"/>
                    <xs:element name="Name" type="iic:StringNotNullType" minOccurs="0"/>
                </xs:sequence>
                <xs:sequence>
                    <xs:element name="IDType" type="iic:IDTypeForeignSType"/>
                    <xs:element name="IDNum" type="iic:StringNotNullType"/>
                    <xs:element name="Name" type="iic:StringNotNullType"/>
                    <xs:element name="Address" type="iic:StringNotNullType"/>
                    <xs:element name="Town" type="iic:StringNotNullType"/>
                    <xs:element name="Country" type="iic:StringNotNullType"/>
                </xs:sequence>
            </xs:choice>
        </xs:sequence>
    </xs:complexType>
     */
    public static class SellerType {
        /**
         * Starts as TIN and changes to TAX only for a seller outside Montenegro.
         */
        public EnumsME.IDTypeSType IDType = EnumsME.IDTypeSType.TIN;
        public String IDNum;
        public String Name;
        public String Address;
        public String Town;
        public String Country_2;

        /**
         * A null country fails at once. A Montenegrin seller keeps only id and name, with Address,
         * Town and Country_2 left null. For any other country, address, town and a two-letter
         * country code are all required, each checked in turn, and the first one missing throws
         * its own BusinessError.
         */
        public SellerType(String oib, String name, String address, String town, Country country) throws BusinessError {
            this.IDNum = oib;
            this.Name = name;
            if (country == null) {
                throw new BusinessError(R.string.error_missing_seller_country_info);
            }
            // The country entity is looked up by the enum's name even for Montenegro, but its code
            // is only read on the foreign branch.
            eu.ralsaren.pantheonra.entity.Country countryForeign = eu.ralsaren.pantheonra.entity.Country.getByName(country.getName());
            if (country != Country.MONTENEGRO) {
                this.IDType = EnumsME.IDTypeSType.TAX;
                if (Format.isEmpty(address)) {
                    throw new BusinessError(R.string.error_missing_seller_address_info);
                }
                this.Address = address;
                if (Format.isEmpty(town)) {
                    throw new BusinessError(R.string.error_missing_seller_town_info);
                }
                this.Town = town;
                if (Format.isEmpty(countryForeign.acCountryCode2)) {
                    throw new BusinessError(R.string.error_missing_seller_country_info);
                }
                this.Country_2 = countryForeign.acCountryCode2;
            }
        }
    }

    /*
    <xs:complexType name="BuyerType">
        <xs:sequence>
            <xs:choice>
                <xs:sequence>
                    <xs:element name="IDType" type="iic:IDTypeSType"/>
                    <xs:element name="IDNum" type="iic:StringNotNullType"/>
                    <xs:element name="Name" type="iic:StringNotNullType" minOccurs="0"/>
                </xs:sequence>
                <xs:sequence>
                    <xs:element name="IDType" type="iic:IDTypeForeignSType"/>
                    <xs:element name="IDNum" type="iic:StringNotNullType"/>
                    <xs:element name="Name" type="iic:StringNotNullType"/>
                    <xs:element name="Address" type="iic:StringNotNullType"/>
                    <xs:element name="Town" type="iic:StringNotNullType"/>
                    <xs:element name="Country" type="iic:StringNotNullType"/>
                </xs:sequence>
            </xs:choice>
        </xs:sequence>
    </xs:complexType>
     */
    public static class BuyerType {
        /**
         * Always replaced by TAX in the constructor.
         */
        public EnumsME.IDTypeSType IDType = EnumsME.IDTypeSType.TIN;
        public String IDNum;
        public String Name;
        public String Address;
        public String Town;
        public String Country_2;

        /**
         * Checks run in this order: a VAT-registered partner with an id that fails validation is
         * rejected, then country, street with number, town and two-letter country code are
         * required. The first check that fails throws its BusinessError.
         */
        public BuyerType(Partner partner) throws BusinessError {
            // The validator follows the configured country, not the partner's own country.
            TaxValidator taxValidator = new TaxValidator(Config.getCountry());
            if (partner.is_vat && !taxValidator.validate(partner.oib)) {
                throw new BusinessError(R.string.error_missing_buyer_oib);
            }
            // A partner that is not VAT-registered and whose id fails validation gets the
            // placeholder id instead of its own value.
            if (!partner.is_vat && !taxValidator.validate(partner.oib)) {
                IDNum = "00000000";
            } else {
                IDNum = partner.oib;
            }
            Name = partner.name;
            if (partner.anCountryId == null) {
                throw new BusinessError(R.string.error_missing_buyer_country_info);
            }
            eu.ralsaren.pantheonra.entity.Country country = eu.ralsaren.pantheonra.entity.Country.get(partner.anCountryId.longValue());
            this.IDType = EnumsME.IDTypeSType.TAX;
            if (Format.isEmpty(partner.street) || Format.isEmpty(partner.street_num)) {
                throw new BusinessError(R.string.error_missing_buyer_address_info);
            }
            if (Format.isEmpty(partner.town)) {
                throw new BusinessError(R.string.error_missing_buyer_town_info);
            }
            if (Format.isEmpty(country.acCountryCode2)) {
                throw new BusinessError(R.string.error_missing_buyer_country_info);
            }
            // Street and number are joined with one space, e.g. "Main 5".
            this.Address = partner.street+" "+partner.street_num;
            this.Town = partner.town;
            this.Country_2 = country.acCountryCode2;
            // Repeats the earlier choice: when this holds, IDNum already equals partner.oib from
            // the else branch above, so the result is the same.
            if (partner.is_vat || taxValidator.validate(partner.oib)) {
                this.IDNum = partner.oib;
            }
        }
    }

    public static class VoucherType {
        public String Num;

        public VoucherType(String num) {
            this.Num = num;
        }
    }

    /*
    <xs:complexType name="PayMethodType">
        <xs:sequence>
            <xs:choice>
                <xs:sequence>
                    <xs:element name="PaymentMethodType" type="iic:PaymentMethodTypeSType"/>
                    <xs:element name="Amt" type="iic:AmtSType"/>
                    <xs:element name="CompCard" type="iic:StringNotNullType" minOccurs="0"/>
                </xs:sequence>
            </xs:choice>
        </xs:sequence>
    </xs:complexType>*/
    public static class PayMethodType {

        /**
         * Vouchers, amount and card number are taken as given; no checks are made here.
         */
        public VoucherType[] Vouchers;
        public EnumsME.PaymentMethodTypeSType type;
        public BDecimal Amt = BDecimal.ZERO;
        public String CompCard;

        public PayMethodType(VoucherType[] vouchers, EnumsME.PaymentMethodTypeSType type, BDecimal amount, String cardNum) {
            this.Vouchers = vouchers;
            this.type = type;
            this.Amt = amount;
            this.CompCard = cardNum;
        }
    }

    public static class CurrencyType {
        /**
         * The zero default is always overwritten by the constructor, which may also set it to
         * null.
         */
        public Double ExRate = 0.0;
        public EnumsME.CurrencyCodeSType Code;

        public CurrencyType(EnumsME.CurrencyCodeSType code, Double exRate) {
            this.Code = code;
            this.ExRate = exRate;
        }
    }

    public static class SupplyDateOrPeriodType {
        /**
         * Package-private, so only code in this package can read the start and end of the supply
         * period.
         */
        Date start;
        Date end;

        public SupplyDateOrPeriodType(Date start, Date end) {
            this.start = start;
            this.end = end;
        }
    }
}
