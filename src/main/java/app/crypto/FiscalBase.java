/*
 * Builds the XML text for fiscal requests by appending elements to a StringBuilder the caller
 * owns, and loads the signing certificate and private key from a PKCS12 keystore that subclasses
 * supply. buildPremisesRequest produces a complete premises request and calls appendHeader first.
 * appendInvoice and appendTaxes write fragments with no enclosing request element, and
 * wrapInSoapEnvelope wraps a finished body for sending. The certificate and key are cached in
 * static fields shared by every instance, so after the first successful load later calls skip the
 * keystore until reset clears both. createSender picks the sender implementation from the
 * configured country and hands it this settings object.
 */
package app.crypto;

import app.bill.layout.PrintHelper;
import app.config.FiscalConfig;
import app.device2.FiskalSoapClient;
import app.enums.Country2;
import app.fiscal3.DrawableHelper;
import app.protocol.FiskalServiceRs;

import eu.ralsaren.pantheonra.monitor.Log;

import app.address.AddressHolder;
import app.location.StreetAddress;
import app.premises.BusinessPremises;

import si.a1.blagajna.R;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;

abstract public class FiscalBase {
    // XML entity references: "&#xD;", "&gt;", "&lt;", "&amp;"
    public static final byte[] entityBytesA = new byte[]{38, 35, 120, 68, 59};
    public static final byte[] entityBytesB = new byte[]{38, 103, 116, 59};
    public static final byte[] entityBytesC = new byte[]{38, 108, 116, 59};
    public static final byte[] entityBytesD = new byte[]{38, 97, 109, 112, 59};
    /**
     * Shared by all instances and subclasses. It is set by the first successful loadCertificate
     * and cleared by reset.
     */
    public static X509Certificate cachedCertificate;
    /**
     * Set by the first successful loadPrivateKey. Like the certificate, it stays in place through
     * any change of keystore until reset is called.
     */
    public static PrivateKey cachedPrivateKey;

    /**
     * Removes the body's XML declaration so the result has a single declaration, at the very
     * start. Only the two exact forms shown are removed. For example, "<?xml version=\"1.0\"
     * encoding=\"UTF-8\"?><a/>" becomes the envelope with <a/> inside soapenv:Body, but a
     * declaration written with single quotes is kept and ends up inside Body. A null body throws
     * NullPointerException from replace.
     */
    public static String wrapInSoapEnvelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Header/><soapenv:Body>" + body.replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "").replace("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>", "") + "</soapenv:Body></soapenv:Envelope>";
    }

    /**
     * Appends one tns:Racun element; elements appear in the order of the appends below, and
     * optional elements are skipped rather than written empty. Text goes through
     * XmlUtil.escapeText, amounts through amountFormat and the date through premisesDateFormat.
     * Booleans and numbers are appended as Java prints them, e.g. true or 42. invoiceNumber and
     * cashPayment are dereferenced unconditionally, so both must be non-null.
     */
    public static void appendInvoice(StringBuilder xmlBuilder, InvoiceData invoice) {
        xmlBuilder.append("<tns:Racun>");
        xmlBuilder.append("<tns:Oib>");
        xmlBuilder.append(XmlUtil.escapeText(invoice.oib));
        xmlBuilder.append("</tns:Oib>");
        xmlBuilder.append("<tns:USustPdv>");
        xmlBuilder.append(invoice.isCash);
        xmlBuilder.append("</tns:USustPdv>");
        xmlBuilder.append("<tns:DatVrijeme>");
        xmlBuilder.append(XmlUtil.premisesDateFormat.format(invoice.dateTime));
        xmlBuilder.append("</tns:DatVrijeme>");
        xmlBuilder.append("<tns:OznSlijed>");
        // Maps sequenceNumber to text: 1 gives NIVO_PROSTOR, 2 gives NIVO_NAPLATNI_UREDJAJ, and
        // any other value, e.g. 0, writes the literal text null.
        xmlBuilder.append(invoice.sequenceNumber != 1 ? invoice.sequenceNumber != 2 ? "null" : "NIVO_NAPLATNI_UREDJAJ" : "NIVO_PROSTOR");
        xmlBuilder.append("</tns:OznSlijed>");
        // BrRac holds the three parts of the reference: timestamp in BrOznRac, premisesCode in
        // OznPosPr and sequenceNumber in OznNapUr. For example, reference 42/P1/3 gives 42, P1 and
        // 3.
        InvoiceReference invoiceReference = invoice.invoiceNumber;
        xmlBuilder.append("<tns:BrRac>");
        xmlBuilder.append("<tns:BrOznRac>");
        xmlBuilder.append(invoiceReference.timestamp);
        xmlBuilder.append("</tns:BrOznRac>");
        xmlBuilder.append("<tns:OznPosPr>");
        xmlBuilder.append(XmlUtil.escapeText(invoiceReference.premisesCode));
        xmlBuilder.append("</tns:OznPosPr>");
        xmlBuilder.append("<tns:OznNapUr>");
        xmlBuilder.append(invoiceReference.sequenceNumber);
        xmlBuilder.append("</tns:OznNapUr>");
        xmlBuilder.append("</tns:BrRac>");
        // Each tax group is written only when its array has entries, so an invoice that has only
        // standard taxes yields just the tns:Pdv group.
        appendTaxes(xmlBuilder, "tns:Pdv", invoice.standardTaxes);
        appendTaxes(xmlBuilder, "tns:Pnp", invoice.reducedTaxes);
        appendTaxes(xmlBuilder, "tns:OstaliPor", invoice.otherTaxes);
        // A zero or negative totalAmount omits IznosMarza entirely: 0.0 writes nothing, while 12.5
        // writes the formatted amount.
        if (invoice.totalAmount > 0.0) {
            xmlBuilder.append("<tns:IznosMarza>");
            xmlBuilder.append(XmlUtil.amountFormat.format(invoice.totalAmount));
            xmlBuilder.append("</tns:IznosMarza>");
        }
        Fee[] items = invoice.items;
        // The Naknade wrapper appears only when there is at least one fee; a null array and an
        // empty array both write nothing.
        if (items != null && items.length != 0) {
            xmlBuilder.append("<tns:Naknade>");
            for (Fee fee : invoice.items) {
                xmlBuilder.append("<tns:Naknada>");
                xmlBuilder.append("<tns:NazivN>");
                xmlBuilder.append(XmlUtil.escapeText(fee.name));
                xmlBuilder.append("</tns:NazivN>");
                xmlBuilder.append("<tns:IznosN>");
                xmlBuilder.append(XmlUtil.amountFormat.format(fee.amount));
                xmlBuilder.append("</tns:IznosN>");
                xmlBuilder.append("</tns:Naknada>");
            }
            xmlBuilder.append("</tns:Naknade>");
        }
        // Logs invoiceType, the same value that is written to OibOper below. The surrounding
        // colons make an empty or space-padded value visible in the log.
        Log.log(3, "OIB", ":" + invoice.invoiceType + ":");
        xmlBuilder.append("<tns:IznosUkupno>");
        xmlBuilder.append(XmlUtil.amountFormat.format(invoice.paidAmount));
        xmlBuilder.append("</tns:IznosUkupno>");
        xmlBuilder.append("<tns:NacinPlac>");
        // Writes the one-letter code, not the label; for example, KARTICA writes K.
        xmlBuilder.append(invoice.cashPayment.code);
        xmlBuilder.append("</tns:NacinPlac>");
        xmlBuilder.append("<tns:OibOper>");
        xmlBuilder.append(XmlUtil.escapeText(invoice.invoiceType));
        xmlBuilder.append("</tns:OibOper>");
        xmlBuilder.append("<tns:ZastKod>");
        xmlBuilder.append(XmlUtil.escapeText(invoice.currency));
        xmlBuilder.append("</tns:ZastKod>");
        xmlBuilder.append("<tns:NakDost>");
        xmlBuilder.append(invoice.isReverseCharge);
        xmlBuilder.append("</tns:NakDost>");
        // OibPrimateljaRacuna needs all three conditions: a non-blank note, a GOTOVINA or KARTICA
        // payment, and Croatia as the configured country. For example, a note with a CEK payment
        // is dropped.
        if (!XmlUtil.isBlank(invoice.note) && EnumSet.of(PaymentMethod2.GOTOVINA, PaymentMethod2.KARTICA).contains(invoice.cashPayment) && FiscalConfig.getCountry() == Country2.CROATIA) {
            xmlBuilder.append("<tns:OibPrimateljaRacuna>");
            xmlBuilder.append(XmlUtil.escapeText(invoice.note));
            xmlBuilder.append("</tns:OibPrimateljaRacuna>");
        }
        // Written only when cardPayment is set, using its code in the same way as NacinPlac.
        if (invoice.cardPayment != null) {
            xmlBuilder.append("<tns:PromijenjeniNacinPlac>");
            xmlBuilder.append(invoice.cardPayment.code);
            xmlBuilder.append("</tns:PromijenjeniNacinPlac>");
        }
        // Like OibPrimateljaRacuna, this element is limited to Croatia, but it does not depend on
        // the payment method.
        if (!XmlUtil.isBlank(invoice.operatorCode) && FiscalConfig.getCountry() == Country2.CROATIA) {
            xmlBuilder.append("<tns:PromijenjeniOibPrimateljaRacuna>");
            xmlBuilder.append(XmlUtil.escapeText(invoice.operatorCode));
            xmlBuilder.append("</tns:PromijenjeniOibPrimateljaRacuna>");
        }
        // Any non-blank paymentMethod text goes into ParagonBrRac, escaped.
        if (!XmlUtil.isBlank(invoice.paymentMethod)) {
            xmlBuilder.append("<tns:ParagonBrRac>");
            xmlBuilder.append(XmlUtil.escapeText(invoice.paymentMethod));
            xmlBuilder.append("</tns:ParagonBrRac>");
        }
        xmlBuilder.append("</tns:Racun>");
    }

    /**
     * Writes tns:Zaglavlje with the escaped message id and the header date, formatted with the
     * same premisesDateFormat as the invoice date. buildPremisesRequest calls it before writing
     * its payload.
     */
    public static void appendHeader(StringBuilder sb, MessageHeader messageHeader) {

        sb.append("<tns:Zaglavlje>");
        sb.append("<tns:IdPoruke>");
        sb.append(XmlUtil.escapeText(messageHeader.messageId));
        sb.append("</tns:IdPoruke>");
        sb.append("<tns:DatumVrijeme>");
        sb.append(XmlUtil.premisesDateFormat.format(messageHeader.dateTime));
        sb.append("</tns:DatumVrijeme>");
        sb.append("</tns:Zaglavlje>");

    }

    /**
     * Wraps one Porez per line in <elementName>…</elementName> and writes nothing for null or empty input; e.g.
     * "tns:Pdv" with two lines gives one Pdv element holding two Porez.
     */
    public static void appendTaxes(StringBuilder sb, String elementName, TaxLine[] taxLines) {
        if (taxLines != null && taxLines.length != 0) {
            sb.append("<");
            sb.append(elementName);
            sb.append(">");
            for (TaxLine taxLine : taxLines) {
                sb.append("<tns:Porez>");
                sb.append("<tns:Stopa>");
                // Rate, base and amount all pass through the same amountFormat.
                sb.append(XmlUtil.amountFormat.format(taxLine.rate));
                sb.append("</tns:Stopa>");
                sb.append("<tns:Osnovica>");
                sb.append(XmlUtil.amountFormat.format(taxLine.base));
                sb.append("</tns:Osnovica>");
                sb.append("<tns:Iznos>");
                sb.append(XmlUtil.amountFormat.format(taxLine.amount));
                sb.append("</tns:Iznos>");
                sb.append("</tns:Porez>");
            }
            sb.append("</");
            sb.append(elementName);
            sb.append(">");
        }
    }

    /**
     * Forces the next loadCertificate and loadPrivateKey to read the keystore again. This is
     * needed after the keystore file or password changes, because the static caches ignore both.
     */
    public static void reset() {
        cachedCertificate = null;
        cachedPrivateKey = null;
    }

    /**
     * Chooses the implementation from FiscalConfig.getCountry(). Montenegro gets a
     * FiskalSoapClient and Serbia a FiskalServiceRs, each given settings through its field.
     * Croatia and every other value, including null, get a FiscalService built with settings.
     */
    public static FiscalApi createSender(FiscalBase settings) {
        if (FiscalConfig.getCountry() == Country2.CROATIA) {
            return new FiscalService(settings);
        } else if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            FiskalSoapClient soapClient = new FiskalSoapClient();
            soapClient.settings = settings;
            return soapClient;
        } else if (FiscalConfig.getCountry() == Country2.SERBIA) {
            FiskalServiceRs fiskalServiceRs = new FiskalServiceRs();
            fiskalServiceRs.settings = settings;
            return fiskalServiceRs;
        } else {
            return new FiscalService(settings);
        }
    }

    public abstract boolean isDemoMode();

    /**
     * The same password unlocks the keystore and, in loadPrivateKey, the key entry. A null value
     * makes both loads fail with FiscalException.
     */
    public abstract String getKeystorePassword();

    public abstract String getSignerId();

    /**
     * Called on every certificate or key load, even when the cached value is returned. The loaders
     * close the stream themselves, so each call needs to return a fresh stream.
     */
    public abstract FileInputStream openKeystore();

    public abstract int getVersion();

    /**
     * Builds a complete PoslovniProstorZahtjev document without an XML declaration or SOAP
     * envelope, suitable for wrapInSoapEnvelope. changeRequest.header must be a MessageHeader and
     * payload a BusinessPremises, or the casts throw ClassCastException.
     */
    public static String buildPremisesRequest(ChangeRequest changeRequest) {
        StringBuilder sb = new StringBuilder("<tns:PoslovniProstorZahtjev xmlns:tns=\"http://www.apis-it.hr/fin/2012/types/f73\" Id=\"Bubamara\">");
        appendHeader(sb, (MessageHeader) changeRequest.header);
        BusinessPremises businessPremises = (BusinessPremises) changeRequest.payload;
        sb.append("<tns:PoslovniProstor>");
        sb.append("<tns:Oib>");
        sb.append(XmlUtil.escapeText((String) businessPremises.taxNumber));
        sb.append("</tns:Oib>");
        sb.append("<tns:OznPoslProstora>");
        sb.append(XmlUtil.escapeText((String) businessPremises.premisesCode));
        sb.append("</tns:OznPoslProstora>");
        AddressHolder printInfo = (AddressHolder) businessPremises.address;
        // AdresniPodatak is always written, even when it ends up empty because there are no street
        // addresses and no other description.
        sb.append("<tns:AdresniPodatak>");
        StreetAddress[] adresaArr = printInfo.streetAddresses;
        // Each street address becomes one Adresa, and every part inside it is optional: blank
        // strings and null numbers are omitted. For example, an address with only a town gives an
        // Adresa holding just Naselje.
        if (adresaArr != null && adresaArr.length > 0) {
            for (StreetAddress adresa : adresaArr) {
                sb.append("<tns:Adresa>");
                if (!XmlUtil.isBlank((String) adresa.street)) {
                    sb.append("<tns:Ulica>");
                    sb.append(XmlUtil.escapeText((String) adresa.street));
                    sb.append("</tns:Ulica>");
                }
                // houseNumber and thePostalCode are boxed, so null means absent, while 0 is still
                // written.
                if (((Integer) adresa.houseNumber) != null) {
                    sb.append("<tns:KucniBroj>");
                    sb.append((Integer) adresa.houseNumber);
                    sb.append("</tns:KucniBroj>");
                }
                if (!XmlUtil.isBlank((String) adresa.houseNumberAdditional)) {
                    sb.append("<tns:KucniBrojDodatak>");
                    sb.append(XmlUtil.escapeText((String) adresa.houseNumberAdditional));
                    sb.append("</tns:KucniBrojDodatak>");
                }
                if (((Integer) adresa.thePostalCode) != null) {
                    sb.append("<tns:BrojPoste>");
                    sb.append((Integer) adresa.thePostalCode);
                    sb.append("</tns:BrojPoste>");
                }
                if (!XmlUtil.isBlank((String) adresa.town)) {
                    sb.append("<tns:Naselje>");
                    sb.append(XmlUtil.escapeText((String) adresa.town));
                    sb.append("</tns:Naselje>");
                }
                if (!XmlUtil.isBlank((String) adresa.municipality)) {
                    sb.append("<tns:Opcina>");
                    sb.append(XmlUtil.escapeText((String) adresa.municipality));
                    sb.append("</tns:Opcina>");
                }
                sb.append("</tns:Adresa>");
            }
        }
        if (!XmlUtil.isBlank((String) printInfo.otherAddressDescription)) {
            sb.append("<tns:OstaliTipoviPP>");
            sb.append(XmlUtil.escapeText((String) printInfo.otherAddressDescription));
            sb.append("</tns:OstaliTipoviPP>");
        }
        sb.append("</tns:AdresniPodatak>");
        // RadnoVrijeme and DatumPocetkaPrimjene are written unconditionally. validityDate uses
        // dotDateFormat, not the premisesDateFormat used for the header date.
        sb.append("<tns:RadnoVrijeme>");
        sb.append(XmlUtil.escapeText((String) businessPremises.workingHours));
        sb.append("</tns:RadnoVrijeme>");
        sb.append("<tns:DatumPocetkaPrimjene>");
        sb.append(XmlUtil.dotDateFormat.format((Date) businessPremises.validityDate));
        sb.append("</tns:DatumPocetkaPrimjene>");
        // The last two elements are written only when their text is non-blank; supplierTaxNumber
        // is the value that fills SpecNamj.
        if (!XmlUtil.isBlank((String) businessPremises.closingTag)) {
            sb.append("<tns:OznakaZatvaranja>");
            sb.append(XmlUtil.escapeText((String) businessPremises.closingTag));
            sb.append("</tns:OznakaZatvaranja>");
        }
        if (!XmlUtil.isBlank((String) businessPremises.supplierTaxNumber)) {
            sb.append("<tns:SpecNamj>");
            sb.append(XmlUtil.escapeText((String) businessPremises.supplierTaxNumber));
            sb.append("</tns:SpecNamj>");
        }
        sb.append("</tns:PoslovniProstor>");
        sb.append("</tns:PoslovniProstorZahtjev>");
        return sb.toString();
    }

    /**
     * Uses the subclass password; the first successful call caches the certificate for all
     * instances.
     */
    public X509Certificate getCertificate() throws FiscalException {
        return loadCertificate(getKeystorePassword());
    }

    /**
     * The stream is opened before the cache check and closed on both paths; with a cached
     * certificate the password is not used at all. Otherwise the PKCS12 keystore is loaded,
     * aliases are scanned in the order the keystore gives them, and the first key entry whose
     * certificate is an X509Certificate is cached and returned.
     */
    public X509Certificate loadCertificate(String keystorePassword) throws FiscalException {
        FileInputStream keystoreInputStream = openKeystore();
        if (cachedCertificate == null) {
            try {
                KeyStore keystore = KeyStore.getInstance("PKCS12");
                Log.log(3, "FiskalParems", " before load keystore");
                keystore.load(keystoreInputStream, keystorePassword.toCharArray());
                Log.log(3, "FiskalParems", " after load keystore");
                Enumeration<String> keystoreAliases = keystore.aliases();
                // Non-key aliases, such as trusted-certificate entries, and key entries with other
                // certificate types are logged and skipped.
                while (keystoreAliases.hasMoreElements()) {
                    String keyAlias = keystoreAliases.nextElement();
                    if (keystore.isKeyEntry(keyAlias)) {
                        Certificate certificate = keystore.getCertificate(keyAlias);
                        if (certificate instanceof X509Certificate) {
                            Log.log(3, "FiskalParams", "X509Certificate found in alias=" + keyAlias);
                            X509Certificate x509Certificate = (X509Certificate) certificate;
                            cachedCertificate = x509Certificate;
                            return x509Certificate;
                        }
                        Log.log(3, "FiskalParams", "Not a X509Certificate in alias=" + keyAlias);
                    } else {
                        Log.log(3, "FiskalParams", "No key in alias=" + keyAlias);
                    }
                }
                // Thrown inside the try, so it is caught below and reaches the caller as a
                // FiscalException, like any other failure such as a wrong password or an
                // unreadable file.
                throw new KeyStoreException("Private key not found!");
            } catch (Exception ex) {
                throw new FiscalException(ex, R.string.error_keystore_open);
            } finally {
                // Runs on success and on failure; a close error is ignored, so it never replaces
                // the result or the FiscalException.
                closeQuietly(keystoreInputStream);
            }
        }
        // Cached path: the freshly opened stream is closed unread.
        closeQuietly(keystoreInputStream);
        return cachedCertificate;
    }

    /**
     * Mirrors loadCertificate, but takes the first key entry of any kind and reads its key with
     * the keystore password. It does not check that this is the alias loadCertificate chose, so
     * the two match when the keystore holds a single key entry with an X509 certificate.
     */
    public PrivateKey loadPrivateKey() throws FiscalException {
        String keystorePassword = getKeystorePassword();
        FileInputStream keystore = openKeystore();
        if (cachedPrivateKey == null) {
            try {
                KeyStore keystoreInstance = KeyStore.getInstance("PKCS12");
                keystoreInstance.load(keystore, keystorePassword.toCharArray());
                Enumeration<String> keystoreAliases = keystoreInstance.aliases();
                while (keystoreAliases.hasMoreElements()) {
                    String keyAlias = keystoreAliases.nextElement();
                    if (keystoreInstance.isKeyEntry(keyAlias)) {
                        Log.log(3, "FiskalParams", "Found key in alias=" + keyAlias);
                        // A key that is not a PrivateKey fails this cast, and the
                        // ClassCastException is wrapped into FiscalException like the other
                        // failures.
                        PrivateKey privateKey = (PrivateKey) keystoreInstance.getKey(keyAlias, keystorePassword.toCharArray());
                        cachedPrivateKey = privateKey;
                        return privateKey;
                    }
                    Log.log(3, "FiskalParams", "Not key in alias=" + keyAlias);
                }
                throw new Exception("Private key not found");
            } catch (Exception ex) {
                throw new FiscalException(ex, R.string.error_keystore_open);
            } finally {
                closeQuietly(keystore);
            }
        }
        closeQuietly(keystore);
        return cachedPrivateKey;
    }

    /**
     * A null stream is skipped, and an IOException from close is swallowed.
     */
    private static void closeQuietly(FileInputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }
}
