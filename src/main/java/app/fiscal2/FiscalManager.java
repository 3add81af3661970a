/*
 * Fiscalizes invoices, cash deposits and business premises with the tax service of the configured
 * country, and computes the protective codes, verification links and check-digit codes that go
 * with them. The constructor picks a country-specific FiscalBase provider and resolves companyOib.
 * The send methods then branch on FiscalConfig.getCountry() and either build InvoiceData,
 * InvoiceRequest2 or a MessageHeader for a FiscalApi sender created from a provider, or build
 * obvimex entities and send them through an ObvimexClient that createSoapClient assembles from two
 * keystores. Sent requests and their responses are handed to DbSession.runInBackground for logging
 * before the response is checked, so a rejected request is still recorded. Most input problems go
 * to ErrorReporter.show and the method returns early, while transport, key and signature failures
 * go to CrashReporter and are rethrown as FiscalException or SoapClientException.
 */
package app.fiscal2;

import app.address.AddressHolder;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.crypto.BusinessPremisesResponse;
import app.crypto.ChangeRequest;
import app.crypto.Fee;
import app.crypto.FiscalApi;
import app.crypto.FiscalBase;
import app.crypto.FiscalException;
import app.crypto.FiscalMessage;
import app.crypto.InvoiceData;
import app.crypto.InvoiceReference;
import app.device2.InvoiceResponse;
import app.crypto.ItemSurcharge;
import app.crypto.MessageHeader;
import app.crypto.PaymentMethod2;
import app.crypto.SoapClientException;
import app.crypto.TaxLine;
import app.crypto.XmlUtil;
import app.database.DbSession;
import app.device2.CodeResponse;
import app.device2.InvoiceRequest2;
import app.device2.ItemLine;
import app.device2.PaymentDetails;
import app.device2.PaymentKind;
import app.device2.ResponseHeader;
import app.device2.ResponseWrapper;
import app.device2.SessionInfo;
import app.device2.TaxSummary;
import app.device2.TaxpayerInfo;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.PaymentMethod3;
import app.enums.TaxType;
import app.fonts.UiTaskRunnable;
import app.holder.ErrorReporter;
import app.home.callbacks.PasswordResetTask;
import app.location.StreetAddress;
import app.premises.BusinessPremises;
import app.protocol.DiffHelper;
import app.protocol.MessageUtils;
import app.protocol.PaymentItem;
import app.protocol.ProductItem;
import app.receiver.DispatchTask;
import app.receiver.FinishInvoiceViewModel;
import app.print.PrinterSession;
import util.SoapPropertyHelper;
import app.solver.JwtBuilder;
import app.solver.StringUtil;
import app.text.StringUtils;
import app.util.FormatUtils;
import app.vat.VatValidator;
import prirazo.CrashReporter;
import obvimex.ObvimexClient;
import obvimex.RequestFactory;

import android.text.TextUtils;
import android.util.SparseArray;

import eu.ralsaren.obvimex.si.entity.BusinessPremise;
import eu.ralsaren.obvimex.si.entity.BusinessPremiseRequest;
import eu.ralsaren.obvimex.si.entity.ObvimexResponse;
import eu.ralsaren.obvimex.si.entity.Header;
import eu.ralsaren.obvimex.si.entity.InvoiceRequest;
import eu.ralsaren.obvimex.si.entity.ReferenceInvoice;
import eu.ralsaren.obvimex.si.entity.ReferenceSalesBook;
import eu.ralsaren.obvimex.si.entity.ResponseError;
import eu.ralsaren.obvimex.si.entity.SalesBookInvoice;
import eu.ralsaren.obvimex.si.entity.SalesBookInvoiceRequest;
import eu.ralsaren.obvimex.si.entity.TaxesPerSeller;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.Country;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceTax;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import si.a1.blagajna.R;

/**
 * Instances carry the country-specific provider and the company tax number resolved at
 * construction, and the instance methods sign and send with these. The static methods take what
 * they need from FiscalConfig, ConfigStore and the entities passed in, so they can run without a
 * constructed manager.
 */
public final class FiscalManager {

    private static final Date sep12_baseline = new Date(1541886300161l); //Nov 10 2018

    /**
     * Mode value passed to every FiskalLogWriter entry that echo writes, for each of the three
     * countries it handles.
     */
    public static final int DEFAULT_MODE = 0;
    /**
     * Log tag shared by the keystore, zip code, cadastral data, street number and password
     * warnings and errors in this class.
     */
    private static final String CERT_TAG = "Fiskal";

    /**
     * Matches leading digits, optional whitespace and any remainder. For "12 a" group 1 is "12"
     * and group 2 is "a"; for "12B" they are "12" and "B"; "B12" does not match, so both street
     * parsers return null for it.
     */
    public final Pattern streetNumberPattern = Pattern.compile("^(\\d+)\\s*(.*)$");
    /**
     * Read once at construction. The constructor, validatePassword and isFiscalEnabled branch on
     * this field, while the other methods call FiscalConfig.getCountry() again on each call, so
     * they follow a later configuration change and this field does not.
     */
    public final Country2 country = FiscalConfig.getCountry();
    /**
     * Stays null when the country is none of the four handled ones. isFiscalEnabled returns false
     * for such a country before touching it, so the constructor finishes without dereferencing it.
     */
    public FiscalBase provider;
    /**
     * Sent as the seller tax number. The obvimex paths pass it through Integer.parseInt, so there
     * it must be all digits and fit in an int, otherwise NumberFormatException ends the call.
     */
    public String companyOib;

    /**
     * Sets provider before anything else, because isFiscalEnabled and validatePassword both use
     * it. companyOib then starts as the company_oib setting and is replaced only after the
     * keystore check and the password check below both pass.
     */
    public FiscalManager() {
        // Croatia, Slovenia and Serbia all use CroatiaFiscalEnvironment with different constructor
        // arguments; only Montenegro has its own environment class.
        if (country == Country2.CROATIA) {
            provider = new CroatiaFiscalEnvironment(0);
        } else if (country == Country2.SLOVENIA) {
            provider = new CroatiaFiscalEnvironment(2);
        } else if (country == Country2.MONTENEGRO) {
            provider = new MontenegroFiscalEnvironment();
        } else if (country == Country2.SERBIA) {
            provider = new CroatiaFiscalEnvironment(1);
        }
        companyOib = ConfigStore.getString("company_oib");
        if (isFiscalEnabled()) {
            String pass = ConfigStore.getString("fiskal_password");
            boolean validPasswd = validatePassword(pass);
            // The alternate VAT number replaces the company number only outside demo mode and only
            // when the stored password validates. An empty alternate falls back to company_oib, so
            // companyOib always ends as one of these two settings.
            if (validPasswd && !provider.isDemoMode()) {
                companyOib = ConfigStore.getString("fiskal_alternate_vat");
                if (TextUtils.isEmpty(companyOib)) {
                    companyOib = ConfigStore.getString("company_oib");
                }
            }
        }
    }

    /**
     * Checks an invoice before it is issued and reports only the first problem it finds through
     * ErrorReporter; it returns nothing either way. The order is: invoice, company unit, unit
     * state, total, payment types, user, and then the user's OIB, which is checked only when
     * fiscalization is enabled.
     */
    public static void validateInvoice(Invoice invoice) {
        if (invoice == null) {
            ErrorReporter.show(R.string.error_invoice_not_found);
            return;
        }
        // A missing unit is taken from FiscalConfig.getCompanyUnit and written into the invoice
        // object. Nothing is saved here, so the change lasts only as long as the caller keeps this
        // instance or saves it.
        if (invoice.company_unit_id == null) {
            Entity entity = FiscalConfig.getCompanyUnit();
            if (entity == null) {
                ErrorReporter.show(R.string.error_invoice_missing_company_unit);
                return;
            }
            invoice.company_unit_id = entity.id;
        }
        // The unit state and the user's OIB are checked only when obvimex is active. A unit
        // that doesn't exist passes the active check.
        if (FiscalConfig.isFiscalEnabled()) {
            CompanyUnit unit = CompanyUnit.get(invoice.company_unit_id);
            if (unit != null && !unit.is_active) {
                ErrorReporter.show(R.string.error_invoice_company_unit_not_active);
                return;
            }
        }
        if (invoice.total_amount_with_tax == null) {
            ErrorReporter.show(R.string.error_invoice_missing_total);
            return;
        }
        // An invoice needs at least one payment type. getDefaultPaymentType and the Montenegro
        // payment lines are built from this list later.
        if (invoice.getPaymentTypes().size() == 0) {
            ErrorReporter.show(R.string.error_invoice_missing_payment_type);
            return;
        }
        // The user is looked up by the invoice's user_id, not taken from the session. This differs
        // from validateCurrentUser.
        User user = User.get(invoice.user_id);
        if (user == null) {
            ErrorReporter.show(R.string.error_invoice_missing_user);
            return;
        }
        // A blank OIB and an OIB that VatValidator rejects for the configured country get
        // different messages. Because these are the last checks, neither needs an early return.
        if (FiscalConfig.isFiscalEnabled()) {
            VatValidator vatValidator = new VatValidator(FiscalConfig.getCountry());
            if (XmlUtil.isBlank(user.oib)) {
                ErrorReporter.show(R.string.error_invoice_missing_user_oib);
            } else if (!vatValidator.isValid(user.oib)) {
                ErrorReporter.show(R.string.error_invoice_invalid_user_oib);
            }
        }
    }

    /**
     * Runs the same unit and user checks as validateInvoice, but against the configured company
     * unit and the user from PrinterSession.getOrLoadUser, so it needs no invoice.
     */
    public static void validateCurrentUser() {
        CompanyUnit unit = FiscalConfig.getCompanyUnit();
        if (unit == null) {
            ErrorReporter.show(R.string.error_invoice_missing_company_unit);
            return;
        }
        // A missing unit is reported in any mode, but an inactive unit is reported only when
        // fiscalization is enabled.
        if (FiscalConfig.isFiscalEnabled() && !unit.is_active) {
            ErrorReporter.show(R.string.error_invoice_company_unit_not_active);
            return;
        }
        // Returns early without a user, so the OIB check below always has a non-null user.
        User user = PrinterSession.getOrLoadUser();
        if (user == null) {
            ErrorReporter.show(R.string.error_invoice_missing_user);
            return;
        }
        if (FiscalConfig.isFiscalEnabled()) {
            VatValidator vatValidator = new VatValidator(FiscalConfig.getCountry());
            if (XmlUtil.isBlank(user.oib)) {
                ErrorReporter.show(R.string.error_invoice_missing_user_oib);
            } else if (!vatValidator.isValid(user.oib)) {
                ErrorReporter.show(R.string.error_invoice_invalid_user_oib);
            }
        }
    }

    /**
     * Fiscalizes one stored invoice and returns the identifier the service assigns: the JIR from
     * the FiscalApi paths or the obvimex UniqueInvoiceID. It returns null when a check fails, on
     * the Serbian path, or when the Montenegro path returns null. Checks stop at the first
     * failure. Unlike validateInvoice, a missing company unit is not filled in, and the user OIB
     * is checked whatever the fiscal mode. The whole body sits inside a catch of Throwable, and
     * sneakyThrow rethrows checked exceptions unchanged.
     */
    public final String fiscalizeInvoice(long invoiceId) {
        try {
            Invoice invoice = Invoice.get(invoiceId);
            if (invoice == null) {
                ErrorReporter.show(R.string.error_invoice_not_found);
                return null;
            }
            if (invoice.company_unit_id == null) {
                ErrorReporter.show(R.string.error_invoice_missing_company_unit);
                return null;
            }
            // A unit id that finds no row passes this check; only a unit that exists and is
            // inactive is rejected.
            CompanyUnit unit = CompanyUnit.get(invoice.company_unit_id);
            if (unit != null && !unit.is_active) {
                ErrorReporter.show(R.string.error_invoice_company_unit_not_active);
                return null;
            }
            if (invoice.total_amount_with_tax == null) {
                ErrorReporter.show(R.string.error_invoice_missing_total);
                return null;
            }
            // The validator is built for the configured country, so the same OIB can pass in one
            // country and fail in another.
            User user = User.get(invoice.user_id);
            VatValidator vatValidator = new VatValidator(FiscalConfig.getCountry());
            if (user != null) {
                if (XmlUtil.isBlank(user.oib)) {
                    ErrorReporter.show(R.string.error_invoice_missing_user_oib);
                    return null;
                }
                if (!vatValidator.isValid(user.oib)) {
                    ErrorReporter.show(R.string.error_invoice_invalid_user_oib);
                    return null;
                }
            } else {
                ErrorReporter.show(R.string.error_invoice_missing_user);
                return null;
            }
            // The numbering counter supplies the premise reference, device number and sequence
            // number that every country path uses to identify the invoice.
            InvoiceNumbering invoiceNumbering = invoice.getInvoiceNumber();
            if (invoiceNumbering == null) {
                ErrorReporter.show(R.string.error_invoice_missing_number);
                return null;
            }
            final NumberCounter counter = invoiceNumbering.counter;
            final String businessPremiseId = counter.companyUnitRef;

            // The Croatian path builds InvoiceData with the invoice's default payment type and the
            // partner OIB as merchant, sends it as a ChangeRequest, and logs request and response
            // under type 1 before checkResultErrors can throw. Runtime failures from the sender
            // become FiscalException.
            if (FiscalConfig.getCountry() == Country2.CROATIA) {
                InvoiceData requestData = buildInvoiceRequest(invoice, invoiceNumbering, user, null, null);
                try {
                    FiscalApi fiscalApi = FiscalBase.createSender(provider);
                    ChangeRequest request = new ChangeRequest(1);
                    request.payload = requestData;
                    InvoiceResponse result = fiscalApi.sendChange(request);
                    DbSession.runInBackground(new UiTaskRunnable(request, result, invoice.id, 1));
                    checkResultErrors(result);
                    return result.jir;
                } catch (RuntimeException e) {
                    CrashReporter.reportException(e);
                    throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
                }
            }

            // Only Slovenia falls through to the obvimex code below. Montenegro returns its own
            // result, Serbia sends and returns null, and any other country throws
            // CloudJsonException.
            if (FiscalConfig.getCountry() != Country2.SLOVENIA) {
                if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                    return fiscalizeMontenegroInvoice(invoice, user);
                }
                if (FiscalConfig.getCountry() == Country2.SERBIA) {
                    fiscalizeSerbiaInvoice(invoice, invoiceNumbering, user, false);
                    return null;
                }
                throw new CloudJsonException("The country" + FiscalConfig.getCountry() + " is does not support obvimex");
            }

            // On the Slovenian path, an invoice that has both a VKR date and a VKR number is
            // reported as a sales-book invoice, with its set and serial numbers. Every other
            // invoice goes through the regular invoice request further down.
            Date vkrDate = invoice.adVKRInvoiceDate;
            if (vkrDate != null && invoice.acVKRInvoiceNumber != null) {
                SalesBookInvoice requestData = new SalesBookInvoice();
                // Integer.parseInt throws NumberFormatException for a non-numeric companyOib. The
                // outer catch rethrows it as it is.
                requestData.TaxNumber = Integer.parseInt(companyOib);
                requestData.setIssueDate(invoice.adVKRInvoiceDate);

                requestData.SalesBookIdentifier = new SalesBookInvoice.SalesBookIdentifier();
                requestData.SalesBookIdentifier.InvoiceNumber = invoice.acVKRInvoiceNumber;
                requestData.SalesBookIdentifier.SetNumber = invoice.acVKRSetNumber;
                requestData.SalesBookIdentifier.SerialNumber = invoice.acVKRSerialNumber;

                requestData.BusinessPremiseID = businessPremiseId;

                // InvoiceAmount is the gross total rounded to cents. PaymentAmount below is
                // derived from it when an insurance share exists.
                requestData.InvoiceAmount = invoice.total_amount_with_tax.roundToCents();

                // A positive insurance amount with a positive factor is reported as returns and
                // taken off the payment. For a total of 100.00 with insurance 30.00, ReturnsAmount
                // is 30.00 and PaymentAmount is 70.00. Otherwise PaymentAmount equals the rounded
                // total.
                InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();
                if (vetInsurance != null && vetInsurance.insurance_factor.isGreaterThan(MoneyAmount.ZERO) && vetInsurance.insurance_amount.isGreaterThan(MoneyAmount.ZERO)) {
                    requestData.ReturnsAmount = vetInsurance.insurance_amount.roundToCents();
                    requestData.PaymentAmount = requestData.InvoiceAmount.subtract(requestData.ReturnsAmount);
                } else {
                    requestData.PaymentAmount = invoice.total_amount_with_tax.roundToCents();
                }

                requestData.TaxesPerSeller = buildTaxesPerSeller(invoice);

                // The invoice subject wins over the partner. When a subject exists but has no
                // vat_number, no customer VAT number is sent and the partner is not consulted.
                MoveSubject subject = invoice.getInvoiceSubject();
                if (subject != null) {
                    if (subject.vat_number != null) {
                        requestData.CustomerVATNumber = subject.vat_number;
                    }
                } else {
                    if (invoice.partner_id != null) {
                        Partner partner = Partner.get(invoice.partner_id);
                        if (partner != null && partner.oib != null) {
                            requestData.CustomerVATNumber = partner.oib;
                        }
                    }
                }

                // to je storno
                if (invoice.is_canceled && (invoice.total_amount_with_tax.isNegative() || invoice.total_amount_with_tax.isZero())) {
                    // The reference to the cancelled invoice follows its own kind: a sales-book
                    // reference when it has a VKR number, a regular invoice reference otherwise.
                    // No reference is sent when the original cannot be loaded.
                    Invoice canceledInvoice = invoice.getReferencedOriginalInvoice();
                    if (canceledInvoice != null && canceledInvoice.acVKRInvoiceNumber != null) {
                        requestData.ReferenceSalesBook = new ArrayList<>();
                        requestData.ReferenceSalesBook.add(buildReferenceSalesBook(canceledInvoice));
                    } else if (canceledInvoice != null) {
                        requestData.ReferenceInvoice = new ArrayList<>();
                        requestData.ReferenceInvoice.add(buildReferenceInvoice(canceledInvoice));
                    }

                    // On a cancellation the insurance amount is negative, so the same formula
                    // gives a negative split. A total of −100.00 with insurance −30.00 gives
                    // ReturnsAmount −30.00 and PaymentAmount −70.00.
                    if (vetInsurance != null && vetInsurance.insurance_factor.isGreaterThan(MoneyAmount.ZERO) && vetInsurance.insurance_amount.isLessThan(MoneyAmount.ZERO)) {
                        requestData.ReturnsAmount = vetInsurance.insurance_amount.roundToCents();
                        requestData.PaymentAmount = requestData.InvoiceAmount.subtract(requestData.ReturnsAmount);
                    }
                }

                try {
                    // Each request gets a fresh header from createHeader and a client built anew
                    // from the keystores, so nothing is reused between calls.
                    SalesBookInvoiceRequest soapReq = new SalesBookInvoiceRequest(requestData, createHeader());
                    ObvimexClient obvimexClient = createSoapClient();
                    ObvimexResponse response = obvimexClient.sendSalesBookInvoice(soapReq);

                    // The error code and message are pulled out only for the log entry. The logger
                    // receives them whether or not the call failed.
                    String err_code = null;
                    String err_message = null;
                    if (response.Error != null) {
                        if (response.Error.ErrorCode != null) {
                            err_code = response.Error.ErrorCode;
                        }
                        if (response.Error.ErrorMessage != null) {
                            err_message = response.Error.ErrorMessage;
                        }
                    }

                    // Logged under type 'R'. checkedRegister uses 'P', fiscalizeCashDeposit uses
                    // 'C' and invokeMontenegroReceipt uses 'D' with the same logger.
                    DbSession.runInBackground(new FiskalResponseLogger('R', response.rawRequest, response.rawResponse,
                            soapReq.Header.MessageID, soapReq.Header.DateTime,
                            response.Header.MessageID, response.Header.DateTime,
                            invoice.id, invoice.zki_code, response.UniqueInvoiceID, err_code, err_message));

                    // Throws only when the response carries both an error code and a message. A
                    // code without a message is reported through ErrorReporter, and the method
                    // goes on to the return below.
                    checkResponseError(response);

                    // Stores the service id on the in-memory invoice and returns it. Saving the
                    // invoice is left to the caller.
                    return invoice.jir_code = response.UniqueInvoiceID;
                } catch (UnrecoverableKeyException | KeyStoreException | SignatureException | InvalidKeyException e) {
                    CrashReporter.reportException(e);
                    throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
                } catch (IOException e) {
                    // I/O failures on this path become SoapClientException, while the key and
                    // signature failures above become FiscalException.
                    CrashReporter.reportException(e);
                    throw new SoapClientException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
                }
            }

            // A regular Slovenian invoice uses numbering structure B, which is identified by
            // premise, device and sequence number, all taken from the counter as strings.
            eu.ralsaren.obvimex.si.entity.Invoice requestData = new eu.ralsaren.obvimex.si.entity.Invoice();
            requestData.TaxNumber = Integer.parseInt(companyOib);
            requestData.IssueDateTime = invoice.invoice_uts;
            requestData.NumberingStructure = eu.ralsaren.obvimex.si.entity.Invoice.NumberingStructureEnum.B;

            requestData.InvoiceIdentifier = new eu.ralsaren.obvimex.si.entity.Invoice.InvoiceIdentifier();
            requestData.InvoiceIdentifier.BusinessPremiseID = businessPremiseId;
            requestData.InvoiceIdentifier.ElectronicDeviceID = String.valueOf(counter.deviceNumber);
            requestData.InvoiceIdentifier.InvoiceNumber = String.valueOf(counter.number);

            // The total, insurance and tax fields are built exactly as on the sales-book path
            // above, so a change to one path usually has to be made in both.
            requestData.InvoiceAmount = invoice.total_amount_with_tax.roundToCents();

            InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();
            if (vetInsurance != null && vetInsurance.insurance_factor.isGreaterThan(MoneyAmount.ZERO) && vetInsurance.insurance_amount.isGreaterThan(MoneyAmount.ZERO)) {
                requestData.ReturnsAmount = vetInsurance.insurance_amount.roundToCents();
                requestData.PaymentAmount = requestData.InvoiceAmount.subtract(requestData.ReturnsAmount);
            } else {
                requestData.PaymentAmount = invoice.total_amount_with_tax.roundToCents();
            }

            requestData.TaxesPerSeller = buildTaxesPerSeller(invoice);

            // A numeric operator OIB is sent as OperatorTaxNumber. A non-numeric one leaves that
            // field unset and marks ForeignOperator as 1 instead.
            try {
                requestData.OperatorTaxNumber = Integer.parseInt(user.oib);
            } catch (NumberFormatException e) {
                if (user.oib != null) {
                    requestData.ForeignOperator = 1;
                }
            }

            // The request is sent only when the invoice already has a ZKI, which goes out as
            // ProtectedID. Without one, error_zki is reported and null is returned without
            // contacting the service.
            String zkiString = invoice.zki_code;
            if (zkiString != null && zkiString.length() > 0) {
                requestData.ProtectedID = invoice.zki_code;

                // A paid invoice is flagged SubsequentSubmit.
                if (invoice.is_paid) {
                    requestData.SubsequentSubmit = true;
                }

                MoveSubject subject = invoice.getInvoiceSubject();
                if (subject != null) {
                    if (subject.vat_number != null) {
                        requestData.CustomerVATNumber = subject.vat_number;
                    }
                } else {
                    if (invoice.partner_id != null) {
                        Partner partner = Partner.get(invoice.partner_id);
                        if (partner != null && partner.oib != null) {
                            requestData.CustomerVATNumber = partner.oib;
                        }
                    }
                }

                // to je storno
                if (invoice.is_canceled && (invoice.total_amount_with_tax.isNegative() || invoice.total_amount_with_tax.isZero())) {
                    // Same reference choice as on the sales-book path: a sales-book reference for
                    // an original with a VKR number, an invoice reference otherwise.
                    Invoice canceledInvoice = invoice.getReferencedOriginalInvoice();

                    if (canceledInvoice != null && canceledInvoice.acVKRInvoiceNumber != null) {
                        requestData.ReferenceSalesBook = new ArrayList<>();
                        requestData.ReferenceSalesBook.add(buildReferenceSalesBook(canceledInvoice));

                    } else if (canceledInvoice != null) {
                        requestData.ReferenceInvoice = new ArrayList<>();
                        requestData.ReferenceInvoice.add(buildReferenceInvoice(canceledInvoice));
                    }

                    if (vetInsurance != null && vetInsurance.insurance_factor.isGreaterThan(MoneyAmount.ZERO) && vetInsurance.insurance_amount.isLessThan(MoneyAmount.ZERO)) {
                        requestData.ReturnsAmount = vetInsurance.insurance_amount.roundToCents();
                        requestData.PaymentAmount = requestData.InvoiceAmount.subtract(requestData.ReturnsAmount);
                    }
                }

                try {
                    // The request and client are built and logged exactly as for sales-book
                    // invoices, under the same 'R' log type.
                    InvoiceRequest soapReq = new InvoiceRequest(requestData, createHeader());
                    ObvimexClient obvimexClient = createSoapClient();
                    ObvimexResponse response = obvimexClient.sendInvoice(soapReq);

                    String err_code = null;
                    String err_message = null;
                    if (response.Error != null) {
                        if (response.Error.ErrorCode != null) {
                            err_code = response.Error.ErrorCode;
                        }
                        if (response.Error.ErrorMessage != null) {
                            err_message = response.Error.ErrorMessage;
                        }
                    }

                    DbSession.runInBackground(new FiskalResponseLogger('R', response.rawRequest, response.rawResponse,
                            soapReq.Header.MessageID, soapReq.Header.DateTime,
                            response.Header.MessageID, response.Header.DateTime,
                            invoice.id, invoice.zki_code, response.UniqueInvoiceID, err_code, err_message));

                    checkResponseError(response);

                    // The returned id is also written to invoice.jir_code on this instance only.
                    return invoice.jir_code = response.UniqueInvoiceID;
                } catch (UnrecoverableKeyException | KeyStoreException | SignatureException | InvalidKeyException e) {
                    CrashReporter.reportException(e);
                    throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
                } catch (IOException e) {
                    CrashReporter.reportException(e);
                    throw new SoapClientException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
                }
            } else {
                ErrorReporter.show(R.string.error_zki);
                return null;
            }
        } catch (Throwable t) {
            // Rethrows any failure unchanged, including checked ones this method does not declare.
            // The throw keyword only marks the branch as ending for the compiler.
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns null for a sales-book invoice, which has a VKR number. Otherwise it identifies the
     * original by issue time, premise, device and sequence number. getInvoiceNumber is called once
     * for each field, so the original must have numbering.
     */
    public static ReferenceInvoice buildReferenceInvoice(Invoice canceledInvoice) {
        if (canceledInvoice.acVKRInvoiceNumber != null) {
            return null;
        }

        ReferenceInvoice referenceInvoice = new ReferenceInvoice();
        referenceInvoice.ReferenceInvoiceIssueDateTime = canceledInvoice.invoice_uts;

        referenceInvoice.ReferenceInvoiceIdentifier = new ReferenceInvoice.ReferenceInvoiceIdentifier();
        referenceInvoice.ReferenceInvoiceIdentifier.BusinessPremiseID = canceledInvoice.getInvoiceNumber().counter.companyUnitRef;
        referenceInvoice.ReferenceInvoiceIdentifier.ElectronicDeviceID = String.valueOf(canceledInvoice.getInvoiceNumber().counter.deviceNumber);
        referenceInvoice.ReferenceInvoiceIdentifier.InvoiceNumber = String.valueOf(canceledInvoice.getInvoiceNumber().counter.number);

        return referenceInvoice;
    }

    /**
     * Returns null unless the invoice has a VKR number. The issue date is formatted as yyyy-MM-dd
     * with Locale.US, so the digits stay ASCII whatever the device locale is.
     */
    public static ReferenceSalesBook buildReferenceSalesBook(Invoice invoice) {
        if (invoice.acVKRInvoiceNumber == null) {
            return null;
        }

        ReferenceSalesBook referenceSalesBook = new ReferenceSalesBook();
        referenceSalesBook.ReferenceSalesBookIssueDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(invoice.adVKRInvoiceDate);

        referenceSalesBook.ReferenceSalesBookIdentifier = new ReferenceSalesBook.ReferenceSalesBookIdentifier();
        referenceSalesBook.ReferenceSalesBookIdentifier.InvoiceNumber = invoice.acVKRInvoiceNumber;
        referenceSalesBook.ReferenceSalesBookIdentifier.SerialNumber = invoice.acVKRSerialNumber;
        referenceSalesBook.ReferenceSalesBookIdentifier.SetNumber = invoice.acVKRSetNumber;

        return referenceSalesBook;
    }

    /**
     * Groups the invoice taxes into one TaxesPerSeller entry. It returns null after reporting
     * error_invoice_invalid_tax when any tax row is incomplete, and callers then place that null
     * straight into the request. For example, a 22% PDV tax with base 100 and tax 22 plus a 0% PDV
     * tax with base 50 give one VAT entry of 22.00/100.00/22.00 and ExemptVATTaxableAmount 50.00.
     */
    public static ArrayList buildTaxesPerSeller(Invoice invoice) {
        SparseArray<InvoiceTax> invoiceTaxes = invoice.getInvoiceTaxes();
        ArrayList<TaxesPerSeller> taxes = new ArrayList<>();

        // The single entry is added before it is filled, so the returned list holds exactly one
        // element whenever it is not null.
        TaxesPerSeller taxesPerSeller = new TaxesPerSeller();
        taxes.add(taxesPerSeller);

        MoneyAmount onTaxes = MoneyAmount.ZERO;
        MoneyAmount net = MoneyAmount.ZERO;
        MoneyAmount nonTaxable = MoneyAmount.ZERO;

        // Only invoices in the VAT system are split by tax. For any other invoice, the whole gross
        // total is reported as the VAT-exempt taxable amount.
        if (invoice.is_in_pdv) {
            for (int i = 0; i < invoiceTaxes.size(); i++) {
                InvoiceTax invoiceTax = invoiceTaxes.valueAt(i);
                Tax tax = invoiceTax == null ? null : invoiceTax.getTax();

                if (invoiceTax == null || tax == null || tax.factor == null || invoiceTax.base_amount == null || invoiceTax.tax_amount == null) {
                    ErrorReporter.show(R.string.error_invoice_invalid_tax);
                    return null;
                }

                // Non-zero PDV rates become VAT lines with the rate in percent, so a factor of
                // 0.22 becomes 22.00. The VAT list is created lazily, so it stays null when there
                // are none.
                if (tax.tax_type == TaxType.PDV && !tax.factor.isZero()) {
                    TaxesPerSeller.Vat vat = new TaxesPerSeller.Vat();
                    vat.TaxRate = tax.factor.multiply(MoneyAmount.ONE_HUNDRED).roundToCents();
                    vat.TaxableAmount = invoiceTax.base_amount.roundToCents();
                    vat.TaxAmount = invoiceTax.tax_amount.roundToCents();

                    if (taxesPerSeller.VAT == null) {
                        taxesPerSeller.VAT = new ArrayList<>();
                    }

                    taxesPerSeller.VAT.add(vat);

                } else if (tax.tax_type == TaxType.PDV) {
                    // A zero-rate PDV tax contributes its base to the exempt amount instead of
                    // producing a VAT line.
                    net = net.add(invoiceTax.base_amount);

                } else if (tax.tax_type == TaxType.DDV_NON_TAXABLE) {
                    // DDV_NON_TAXABLE bases are summed into the non-taxable amount.
                    nonTaxable = nonTaxable.add(invoiceTax.base_amount);

                } else {
                    // Every other tax type contributes its tax amount, not its base, to
                    // OtherTaxesAmount.
                    onTaxes = onTaxes.add(invoiceTax.tax_amount);
                }
            }
        } else {
            net = invoice.total_amount_with_tax;
        }

        // Each sum is set only when it is greater than zero, so a cancellation with negative
        // amounts leaves all three fields unset.
        if (onTaxes.isGreaterThan(0)) {
            taxesPerSeller.OtherTaxesAmount = onTaxes.roundToCents();
        }

        if (net.isGreaterThan(0)) {
            taxesPerSeller.ExemptVATTaxableAmount = net.roundToCents();
        }

        if (nonTaxable.isGreaterThan(0)) {
            taxesPerSeller.NontaxableAmount = nonTaxable.roundToCents();
        }

        return taxes;
    }

    /**
     * Sends a connectivity check for Croatia, Slovenia or Serbia and logs the start and stop times
     * through FiskalLogWriter. For any other country, including Montenegro, it does nothing.
     */
    public final void echo() throws CloudJsonException, FiscalException {
        if (FiscalConfig.getCountry() == Country2.CROATIA) {
            // For Croatia the echo uses a fresh Croatian environment, not the provider field, and
            // the exchange is logged before a negative result is turned into CloudJsonException.
            try {
                FiscalApi fiscalApi = FiscalBase.createSender(new CroatiaFiscalEnvironment(0));
                Date start = new Date();
                boolean result = fiscalApi.echoWithResult();
                Date stop = new Date();
                DbSession.runInBackground(new FiskalLogWriter(start, stop, DEFAULT_MODE));
                if (!result) {
                    throw new CloudJsonException(R.string.error_fiskal_echo);
                }
            } catch (RuntimeException e) {
                CrashReporter.reportException(e);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
            }
        } else if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
            try {
                ObvimexClient obvimexClient = createSoapClient();
                // The Slovenian echo posts a JSON echo body through an obvimex client built from
                // the keystores. The endpoint is picked by the client's testMode flag.
                Date start = new Date();
                if (TextUtils.isEmpty(null)) {
                    if (obvimexClient.testMode) {
                        obvimexClient.executeRequest(RequestFactory.buildPostRequest("https://blagajne.fu.gov.si:9003/v1/cash_registers/echo", RequestFactory.echoJson()));
                    } else {
                        obvimexClient.executeRequest(RequestFactory.buildPostRequest("https://blagajne-test.fu.gov.si:9002/v1/cash_registers/echo", RequestFactory.echoJson()));
                    }
                } else {
                    if (obvimexClient.testMode) {
                        obvimexClient.executeRequest(RequestFactory.buildPostRequest("https://blagajne.fu.gov.si:9003/v1/cash_registers/echo", null));
                    } else {
                        obvimexClient.executeRequest(RequestFactory.buildPostRequest("https://blagajne-test.fu.gov.si:9002/v1/cash_registers/echo", null));
                    }
                }
                Date stop = new Date();
                DbSession.runInBackground(new FiskalLogWriter(start, stop, DEFAULT_MODE));
            } catch (Exception e) {
                // Any failure on the Slovenian or Serbian echo becomes a FiscalException with the
                // echo-specific message, and it is not sent to CrashReporter.
                throw new FiscalException(R.string.error_fiskal_echo_arg, e, new Object[]{e.getMessage()});
            }
        } else if (FiscalConfig.getCountry() == Country2.SERBIA) {
            try {
                FiscalApi fiscalApi = FiscalBase.createSender(new CroatiaFiscalEnvironment(1));
                Date start = new Date();
                fiscalApi.echo();
                Date stop = new Date();
                DbSession.runInBackground(new FiskalLogWriter(start, stop, DEFAULT_MODE));
            } catch (Exception e) {
                throw new FiscalException(R.string.error_fiskal_echo_arg, e, new Object[]{e.getMessage()});
            }
        }
    }

    /**
     * Registers a business premises or, with isCancel, closes it, valid from the given date.
     * Croatia sends BusinessPremises through a FiscalApi sender. Every other country, not only
     * Slovenia, goes through the obvimex BusinessPremise request. Missing Croatian data is
     * reported and the method returns without sending anything.
     */
    public final void checkedRegister(CompanyUnit unit, Date date, boolean isCancel) throws CloudJsonException, FiscalException {
        if (FiscalConfig.getCountry() == Country2.CROATIA) {
            BusinessPremises premises = new BusinessPremises();
            premises.taxNumber = companyOib;
            premises.premisesCode = unit.company_unit_ref;
            premises.workingHours = unit.working_hours;
            premises.validityDate = date;
            if (FiscalConfig.getCountry() == null || FiscalConfig.getCountry().ordinal() != 0) {
                premises.supplierTaxNumber = "87965399";
            } else {
                premises.supplierTaxNumber = "27335921579";
            }

            // Tax number, premises code, working hours and date are required before any address is
            // looked at.
            if (XmlUtil.isBlank((String) premises.taxNumber) || XmlUtil.isBlank((String) premises.premisesCode) || XmlUtil.isBlank((String) premises.workingHours) || date == null) {
                ErrorReporter.show(R.string.error_company_unit_missing_data);
                return;
            }

            // A unit may describe itself either by the free-text other-type description or by a
            // street address, never by both. If the description is set and any address field is
            // filled, the unit is rejected.
            if (!XmlUtil.isBlank(unit.other_types_of_unit_desc)
                    && (!XmlUtil.isBlank(unit.street)
                    || !XmlUtil.isBlank(unit.street_num)
                    || !XmlUtil.isBlank(unit.zip_code)
                    || !XmlUtil.isBlank(unit.town)
                    || !XmlUtil.isBlank(unit.region))) {
                ErrorReporter.show(R.string.error_company_unit_double_address);
                return;
            }

            premises.address = new AddressHolder(13, false);
            if (!XmlUtil.isBlank(unit.other_types_of_unit_desc)) {
                ((AddressHolder) premises.address).otherAddressDescription = unit.other_types_of_unit_desc;

            } else {
                StreetAddress address = new StreetAddress();
                address.street = unit.street;
                // The street number text is split by streetNumberPattern, so "12a" gives house
                // number 12 and addition "a", and "12" gives 12 and an empty addition.
                address.houseNumber = parseStreetNumber(unit.street_num);
                address.houseNumberAdditional = parseStreetAdditional(unit.street_num);
                address.thePostalCode = null;
                if (unit.zip_code != null) {
                    try {
                        // The zip code must parse as an integer after trimming. When it does not,
                        // only a warning is logged, and the resulting null postal code fails the
                        // required-data check below.
                        address.thePostalCode = Integer.valueOf(unit.zip_code.trim());
                    } catch (NumberFormatException e) {
                        Log.warn(CERT_TAG, "Cannot parse zip code as integer");
                    }
                }
                address.town = unit.town;
                address.municipality = unit.region;

                ((AddressHolder) premises.address).streetAddresses = new StreetAddress[]{address};

                // Street, postal code and town are required only for the street address form; the
                // description form skips this check.
                if (XmlUtil.isBlank((String) address.street) || ((Integer) address.thePostalCode == null) || XmlUtil.isBlank((String) address.town)) {
                    ErrorReporter.show(R.string.error_company_unit_missing_data);
                    return;
                }
            }

            // The closing tag "Z" is the only difference between a registration and a closure
            // here.
            if (isCancel) {
                premises.closingTag = "Z";
            }

            ChangeRequest requestData = new ChangeRequest(1);
            requestData.payload = premises;
            FiscalApi fiscalApi = FiscalBase.createSender(new CroatiaFiscalEnvironment(0));
            try {
                BusinessPremisesResponse result = fiscalApi.registerBusinessPremises(requestData);

                // The premises exchange is logged with a null invoice id, then checkResultErrors
                // throws on the first error item.
                DbSession.runInBackground(new UiTaskRunnable(requestData, result, null, 1));

                checkResultErrors(result);
            } catch (RuntimeException e) {
                CrashReporter.reportException(e);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
            }
        } else {
            // The obvimex path parses companyOib as an int, so a non-numeric company number ends
            // the call with NumberFormatException.
            BusinessPremise premise = new BusinessPremise();
            premise.TaxNumber = Integer.parseInt(companyOib);
            premise.BusinessPremiseID = unit.company_unit_ref;

            premise.BPIdentifier = new BusinessPremise.BPIdentifier();
            // A unit with a premise type is registered as that type, found with Enum.valueOf on
            // its code, which throws IllegalArgumentException for a code the enum lacks. Otherwise
            // it is registered as real estate with cadastral and address data.
            if (unit.premise_type != null) {
                premise.BPIdentifier.PremiseType = BusinessPremise.PremiseTypeEnum.valueOf(unit.premise_type.code);
            } else {
                premise.BPIdentifier.RealEstateBP = new BusinessPremise.RealEstateBP();

                premise.BPIdentifier.RealEstateBP.PropertyID = new BusinessPremise.PropertyID();
                // All three cadastral values must parse as integers. The first failure is logged
                // and becomes a FiscalException, so no request is sent.
                try {
                    premise.BPIdentifier.RealEstateBP.PropertyID.CadastralNumber = Integer.parseInt(unit.cadastral_number);
                    premise.BPIdentifier.RealEstateBP.PropertyID.BuildingNumber = Integer.parseInt(unit.building_number);
                    premise.BPIdentifier.RealEstateBP.PropertyID.BuildingSectionNumber = Integer.parseInt(unit.building_section_number);
                } catch (NumberFormatException e1) {
                    Log.error(CERT_TAG, "Error parsing cadastral data for obvimex", e1);
                    throw new FiscalException(R.string.error_fiskal_invoke_arg, e1, new Object[]{"Error parsing cadastral data for obvimex"});
                }

                premise.BPIdentifier.RealEstateBP.Address = new BusinessPremise.Address();
                premise.BPIdentifier.RealEstateBP.Address.Street = unit.street;
                // The house number is set only when the text starts with digits, and the addition
                // only when a non-empty remainder follows them.
                if (parseStreetNumber(unit.street_num) != null) {
                    premise.BPIdentifier.RealEstateBP.Address.HouseNumber = String.valueOf(parseStreetNumber(unit.street_num));
                }

                if (!TextUtils.isEmpty(parseStreetAdditional(unit.street_num))) {
                    premise.BPIdentifier.RealEstateBP.Address.HouseNumberAdditional = parseStreetAdditional(unit.street_num);
                }

                premise.BPIdentifier.RealEstateBP.Address.Community = unit.region;
                premise.BPIdentifier.RealEstateBP.Address.City = unit.town;
                premise.BPIdentifier.RealEstateBP.Address.PostalCode = unit.zip_code;
            }

            premise.setValidityDate(date);

            // The list holds exactly one software supplier, whose tax number depends on the
            // country's ordinal.
            premise.SoftwareSupplier = new ArrayList<>();
            BusinessPremise.SoftwareSupplier supplier = new BusinessPremise.SoftwareSupplier();
            if (FiscalConfig.getCountry() == null || FiscalConfig.getCountry().ordinal() != 0) {
                supplier.TaxNumber = Integer.parseInt("87965399");
            } else {
                supplier.TaxNumber = Integer.parseInt("27335921579");
            }
            premise.SoftwareSupplier.add(supplier);
            if (isCancel) {
                premise.ClosingTag = BusinessPremise.ClosingTagEnum.Z;
            }
            try {
                BusinessPremiseRequest soapReq = new BusinessPremiseRequest(premise, createHeader());
                ObvimexClient obvimexClient = createSoapClient();
                ObvimexResponse response = obvimexClient.sendBusinessPremise(soapReq);

                String err_code = null;
                String err_message = null;
                if (response.Error != null) {
                    if (response.Error.ErrorCode != null) {
                        err_code = response.Error.ErrorCode;
                    }
                    if (response.Error.ErrorMessage != null) {
                        err_message = response.Error.ErrorMessage;
                    }
                }

                // Premises exchanges are logged under type 'P' with no invoice id, ZKI or unique
                // id.
                DbSession.runInBackground(new FiskalResponseLogger('P', response.rawRequest, response.rawResponse,
                        soapReq.Header.MessageID, soapReq.Header.DateTime,
                        response.Header.MessageID, response.Header.DateTime,
                        null, null, null, err_code, err_message));

                checkResponseError(response);

            } catch (UnrecoverableKeyException | KeyStoreException | SignatureException | InvalidKeyException | IOException e) {
                CrashReporter.reportException(e);
                // Unlike the regular invoice path, I/O failures here become FiscalException, not
                // SoapClientException.
                throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
            }
        }
    }

    /**
     * Croatia, Montenegro and Serbia ask the sender to check the password. Slovenia treats a
     * successful certificate load as a valid password, and any exception there is logged and
     * counts as invalid. For any other country it returns false.
     */
    public final boolean validatePassword(String password) {
        if (country == Country2.CROATIA) {
            FiscalApi fiscalApi = FiscalBase.createSender(provider);
            return fiscalApi.checkPassword(password);
        } else if (country == Country2.SLOVENIA) {
            try {
                provider.loadCertificate(password);
                return true;
            } catch (Exception e) {
                Log.error(CERT_TAG, "error validating password", e);
                return false;
            }
        } else if (country == Country2.MONTENEGRO) {
            FiscalApi fiscalApi = FiscalBase.createSender(provider);
            return fiscalApi.checkPassword(password);
        } else if (country == Country2.SERBIA) {
            FiscalApi fiscalApi = FiscalBase.createSender(provider);
            return fiscalApi.checkPassword(password);
        } else {
            return false;
        }
    }

    /**
     * Sends an already fiscalized Croatian invoice again with chosen payment types and merchant
     * VAT numbers, either as a second payment split or as a copy. The invoice must already have a
     * JIR. For other countries, or when neither mode is chosen, it returns without doing anything.
     */
    public final void sendInvoiceFiscal(Invoice invoice, PaymentMethod3 paymentMethod1, PaymentMethod3 paymentMethod2, String oibOper,
                                        String oibOperCopy, boolean multiPaymentChosen, boolean isCopyFiscal) throws CloudJsonException, FiscalException {
        if (invoice == null || (!multiPaymentChosen && !isCopyFiscal) || (FiscalConfig.getCountry() != Country2.CROATIA)) {
            return;
        }
        // An invoice without a JIR has not been fiscalized yet, so there is nothing to send again.
        if (TextUtils.isEmpty(invoice.jir_code)) {
            ErrorReporter.show(R.string.error_invoice_not_fiscalized);
            return;
        }

        User user = User.get(invoice.user_id);
        if (user == null) {
            ErrorReporter.show(R.string.error_invoice_missing_user);
            return;
        }

        InvoiceNumbering invoiceNumbering = invoice.getInvoiceNumber();
        if (invoiceNumbering == null) {
            ErrorReporter.show(R.string.error_invoice_missing_number);
            return;
        }

        // The first payment type comes from the argument when it maps, and falls back to the
        // invoice's own default otherwise, so an unmapped argument is not an error by itself.
        PaymentMethod2 paymentTypeDefaultFiscal1 = null;
        if (paymentMethod1 != null) {
            paymentTypeDefaultFiscal1 = mapPaymentType(paymentMethod1);
        }
        if (paymentTypeDefaultFiscal1 == null) {
            paymentTypeDefaultFiscal1 = getDefaultPaymentType(invoice);
        }

        // The second payment type is resolved only in multi-payment mode; with no explicit method
        // it falls back to the invoice default.
        PaymentMethod2 paymentTypeDefaultFiscal2 = null;
        if (multiPaymentChosen) {
            if (paymentMethod2 != null) {
                paymentTypeDefaultFiscal2 = mapPaymentType(paymentMethod2);

            } else {
                paymentTypeDefaultFiscal2 = getDefaultPaymentType(invoice);
            }
        }

        String marketPlaceVat1 = null;
        String marketPlaceVat2 = null;

        // An empty operator VAT number falls back to the partner's OIB, which may itself be null.
        if (TextUtils.isEmpty(oibOper)) {
            marketPlaceVat1 = getPartnerOib(invoice);
        } else {
            marketPlaceVat1 = oibOper;
        }

        // The copy VAT number is resolved the same way, but only for a copy.
        if (isCopyFiscal) {
            if (TextUtils.isEmpty(oibOperCopy)) {
                marketPlaceVat2 = getPartnerOib(invoice);
            } else {
                marketPlaceVat2 = oibOperCopy;
            }
        }

        InvoiceData requestData = buildInvoiceRequest(invoice, invoiceNumbering, user, paymentTypeDefaultFiscal1, marketPlaceVat1);

        // In multi-payment mode the second type goes into cardPayment. For a plain copy, the first
        // type is repeated there.
        if (multiPaymentChosen) {
            requestData.cardPayment = paymentTypeDefaultFiscal2;
        } else {
            if (isCopyFiscal) {
                requestData.cardPayment = paymentTypeDefaultFiscal1;
            } else {
                requestData.cardPayment = null;
            }
        }

        // operatorCode carries the copy VAT number only for copies.
        requestData.operatorCode = isCopyFiscal ? marketPlaceVat2 : null;

        FiscalApi fiscalApi = FiscalBase.createSender(provider);
        InvoiceResponse result = null;
        // A copy goes through resendChange and a multi-payment send through sendChange. Both are
        // logged under type 1 against the invoice before the errors are checked.
        if (isCopyFiscal) {
            ChangeRequest changeRequest = new ChangeRequest(1);
            changeRequest.payload = requestData;
            result = fiscalApi.resendChange(changeRequest);
            DbSession.runInBackground(new UiTaskRunnable(changeRequest, result, invoice.id, 1));
        } else {
            ChangeRequest changeRequest = new ChangeRequest(1);
            changeRequest.payload = requestData;
            result = fiscalApi.sendChange(changeRequest);
            DbSession.runInBackground(new UiTaskRunnable(changeRequest, result, invoice.id, 1));
        }
        checkResultErrors(result);
    }

    /**
     * Tells whether the signing material for the configured country is present. Croatia and
     * Montenegro ask the sender whether its keystore is available, Slovenia tries to open the
     * provider's keystore, and Serbia always counts as enabled.
     */
    public final boolean isFiscalEnabled() {
        if (country == Country2.CROATIA) {
            FiscalApi fiscalApi = FiscalBase.createSender(provider);
            return fiscalApi.isKeystoreAvailable();

        } else if (country == Country2.SLOVENIA) {
            // For Slovenia, a runtime failure or a null stream counts as not enabled.
            FileInputStream serviceKeyStream = null;
            try {
                serviceKeyStream = provider.openKeystore();
            } catch (RuntimeException e) {
                return false;
            }
            if (serviceKeyStream == null) {
                return false;
            } else {
                // The stream is opened only as a probe, so it is closed at once, and a failure to
                // close it still counts as enabled.
                try {
                    serviceKeyStream.close();
                } catch (IOException e) {
                    Log.warn(CERT_TAG, "Cannot close keystore stream");
                }
                return true;
            }

        } else if (country == Country2.MONTENEGRO) {
            FiscalApi fiscalApi = FiscalBase.createSender(provider);
            return fiscalApi.isKeystoreAvailable();

        } else if (country == Country2.SERBIA) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Maps by ordinal, so the order of the PaymentMethod3 constants matters. Ordinals 0 to 4 map
     * in turn to GOTOVINA, KARTICA, CEK, TRANSAKCIJSKI_RACUN and OSTALO, while null or any later
     * constant is reported and yields null.
     */
    public static PaymentMethod2 mapPaymentType(PaymentMethod3 payType) {
        if (payType == null) {
            ErrorReporter.show(R.string.error_invoice_missing_payment_type);
            return null;
        }
        switch (payType.ordinal()) {
            case 0:
                return PaymentMethod2.GOTOVINA;
            case 1:
                return PaymentMethod2.KARTICA;
            case 2:
                return PaymentMethod2.CEK;
            case 3:
                return PaymentMethod2.TRANSAKCIJSKI_RACUN;
            case 4:
                return PaymentMethod2.OSTALO;
        }
        ErrorReporter.show(R.string.error_fiskal_unsupported_payment_type);
        return null;
    }

    /**
     * Sends a Montenegrin cash deposit request and returns the service response; for any other
     * country it returns null. The response is only logged, not checked, so the caller must
     * inspect its items for errors.
     */
    public static CodeResponse fiscalizeCashDeposit(ResponseWrapper requestWrapper) throws CloudJsonException, FiscalException {
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            try {
                // A missing or inactive ENU device stops the deposit before anything is changed or
                // sent.
                EnuDevice enuDevice = FiscalConfig.getEnuDevice();
                if (enuDevice == null) {
                    throw new CloudJsonException(R.string.error_fiscal_missing_enu_device);

                } else if (!enuDevice.is_active) {
                    throw new CloudJsonException(R.string.error_fiscal_enu_device_not_active);
                }
                CashDeposit cashDeposit = (CashDeposit) requestWrapper.payload;
                MessageHeader header = (MessageHeader) requestWrapper.header;

                // a deposit dated on another day than the request is marked as sent without internet
                if (cashDeposit != null && XmlUtil.isBlank(cashDeposit.acSubseqDelivType) && cashDeposit.adDateTime != null
                        && header != null && header.dateTime != null
                        && !XmlUtil.isoDateTimeFormat.format(cashDeposit.adDateTime).equals(XmlUtil.isoDateTimeFormat.format(header.dateTime))) {
                    // An existing delivery type is never overwritten. The deposit is saved before
                    // sending, so the flag is stored even if the call fails.
                    cashDeposit.acSubseqDelivType = "NOINTERNET";
                }
                ((CashDeposit) requestWrapper.payload).save();

                FiscalApi fiscalApi = FiscalBase.createSender(new MontenegroFiscalEnvironment());

                CodeResponse result = fiscalApi.requestCode(requestWrapper);
                // When error items are present, the first one's taxId and name are logged as the
                // error code and message.
                TaxpayerInfo[] errors = (TaxpayerInfo[]) result.items;
                String errorCode = null;
                String errorMessage = null;
                if (errors != null) {
                    errorCode = errors[0].taxId;
                    errorMessage = errors[0].name;
                }

                DbSession.runInBackground(new FiskalResponseLogger('C', result.requestBody, result.responseBody,
                        header.messageId, header.dateTime,
                        ((MessageHeader) result.header).messageId, ((MessageHeader) result.header).dateTime,
                        null, null, null, errorCode, errorMessage));

                return result;

            } catch (RuntimeException e) {
                CrashReporter.reportException(e);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
            }
        }

        return null;
    }

    /**
     * Sends a Montenegrin verification request and logs it under type 'D'. Like the deposit call,
     * it returns the response unchecked, and for any other country it returns null.
     */
    public static CodeResponse invokeMontenegroReceipt(ResponseWrapper requestWrapper) throws FiscalException {
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            try {
                FiscalApi fiscalApi = FiscalBase.createSender(new MontenegroFiscalEnvironment());

                CodeResponse result = fiscalApi.verifyCode(requestWrapper);
                TaxpayerInfo[] errors = (TaxpayerInfo[]) result.items;
                String errorCode = null;
                String errorMessage = null;
                if (errors != null) {
                    errorCode = errors[0].taxId;
                    errorMessage = errors[0].name;
                }

                // The request header comes from the wrapper the caller built, so its message id
                // and time are logged as sent.
                MessageHeader header = (MessageHeader) requestWrapper.header;
                DbSession.runInBackground(new FiskalResponseLogger('D', result.requestBody, result.responseBody,
                        header.messageId, header.dateTime,
                        ((MessageHeader) result.header).messageId, ((MessageHeader) result.header).dateTime,
                        null, null, null, errorCode, errorMessage));

                return result;

            } catch (RuntimeException e) {
                CrashReporter.reportException(e);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
            }
        }

        return null;
    }

    /**
     * Returns the partner's OIB, or null when the invoice has no partner or the partner row cannot
     * be found. A partner without an OIB also gives null.
     */
    public static String getPartnerOib(Invoice invoice) {
        if (invoice != null && invoice.partner_id != null) {
            Partner partner = Partner.get(invoice.partner_id);
            if (partner != null) {
                 return partner.oib;
            }
        }
        return null;
    }

    /**
     * Fiscalizes a stored invoice later than its issue. Only Serbia is handled, with isArchived
     * set so the header carries the current time. Missing data throws CloudJsonException here
     * instead of being reported, and any other country throws too.
     */
    public final void fiscalizeInvoiceById(long invoiceId) {
        try {
            Invoice invoice = Invoice.get(invoiceId);
            if (invoice == null) {
                throw new CloudJsonException(R.string.error_invoice_not_found);
            }

            User user = User.get(invoice.user_id);
            if (user == null) {
                throw new CloudJsonException(R.string.error_invoice_missing_user);
            }
            InvoiceNumbering invoiceNumbering = invoice.getInvoiceNumber();
            if (invoiceNumbering == null) {
                throw new CloudJsonException(R.string.error_invoice_missing_number);

            } else if (FiscalConfig.getCountry() == Country2.SERBIA) {
                fiscalizeSerbiaInvoice(invoice, invoiceNumbering, user, true);
            } else {
                throw new CloudJsonException("The country" + FiscalConfig.getCountry() + " is does not support obvimex");
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds the Croatian invoice payload. A null payment type is replaced by the invoice default,
     * and an empty merchant id is replaced by the partner OIB. The fee and commission rules below
     * decide which amounts are sent.
     */
    public final InvoiceData buildInvoiceRequest(Invoice invoice, InvoiceNumbering invoiceNumbers, User user, PaymentMethod2 type, String fiscalMerchantId) {

        int totalPayedItems = 0;
        PaymentMethod2 invoersType = type == null ? getDefaultPaymentType(invoice) : type;
        SparseArray<InvoiceTax> invoiceTaxes = invoice.getInvoiceTaxes();

        InvoiceData invoiceData = new InvoiceData();
        invoiceData.oib = companyOib;
        // isCash takes is_in_pdv, so PDV lines are sent only for invoices in the VAT system, while
        // PNP and OSTALO lines are built for every invoice. buildTaxRates gives null for a type
        // with no lines.
        invoiceData.isCash = invoice.is_in_pdv;
        invoiceData.dateTime = invoice.invoice_uts;
        invoiceData.sequenceNumber = 2;
        invoiceData.invoiceNumber = new InvoiceReference(invoiceNumbers.counter.deviceNumber, invoiceNumbers.counter.companyUnitRef, invoiceNumbers.counter.number);

        // podatki o davkih
        if (invoiceData.isCash) {
            invoiceData.standardTaxes = buildTaxRates(invoiceTaxes, TaxType.PDV);
        }
        invoiceData.reducedTaxes = buildTaxRates(invoiceTaxes, TaxType.PNP);
        invoiceData.otherTaxes = buildTaxRates(invoiceTaxes, TaxType.OSTALO);

        // sum of the commission items; the invoice total is used when every item is a commission item
        MoneyAmount totalInvoicePayedAmount = MoneyAmount.ZERO;
        // The flag starts at 1 only when items exist, and any non-commission item clears it. With
        // items A at 10.00 as commission and B at 5.00 as a normal item, the flag ends at 0 and
        // totalAmount is 10.00. An invoice without items sends 0.
        if (invoice.getInvoiceItems().size() > 0) {
            totalPayedItems = 1;
        }
        for (InvoiceItem item : invoice.getInvoiceItems()) {

            if (item.original_price_commission != null && item.original_price_commission.isGreaterThan(MoneyAmount.ZERO) && item.total_price_with_tax != null) {
                totalInvoicePayedAmount = totalInvoicePayedAmount.add(item.total_price_with_tax.roundToCents());

            } else {
                totalPayedItems = 0;
            }
        }

        invoiceData.totalAmount = (totalPayedItems != 0 ? invoice.total_amount_with_tax : totalInvoicePayedAmount).doubleValue();
        // A non-zero fee produces a single Fee named with the localized default refund text.
        // Otherwise items stays null.
        double totalInvoiceFeeAmount = invoice.total_amount_fee != null ? invoice.total_amount_fee.doubleValue() : 0;

        Fee[] fees = null;
        if (!FormatUtils.isZero(totalInvoiceFeeAmount)) {
            fees = new Fee[1];
            String defaultRefundName = PantheonRAApplication.context.getString(R.string.default_return_refund);
            Fee fee = new Fee();
            fee.name = defaultRefundName;
            fee.amount = totalInvoiceFeeAmount;
            fees[0] = fee;
        }
        invoiceData.items = fees;

        // paidAmount is the full gross total in every case, independent of the commission rule
        // above.
        invoiceData.paidAmount = invoice.total_amount_with_tax.doubleValue();
        invoiceData.cashPayment = invoersType;
        // Whatever their names, these fields carry the operator OIB in invoiceType, the invoice
        // ZKI in currency and the merchant VAT number, or an empty string, in note.
        invoiceData.invoiceType = user.oib;
        invoiceData.isReverseCharge = false;
        invoiceData.paymentMethod = null;
        invoiceData.currency = invoice.zki_code;
        invoiceData.note = "";

        // A paragon number goes into paymentMethod and sets isReverseCharge.
        if (!TextUtils.isEmpty(invoice.paragon_invoice_number)) {
            invoiceData.paymentMethod = invoice.paragon_invoice_number;
            invoiceData.isReverseCharge = true;
        }

        if (TextUtils.isEmpty(fiscalMerchantId)) {
            fiscalMerchantId = getPartnerOib(invoice);
        }

        if (!TextUtils.isEmpty(fiscalMerchantId)) {
            invoiceData.note = fiscalMerchantId;
        }

        return invoiceData;
    }

    /**
     * Builds and sends the Montenegrin invoice request and returns the JIR, or null after
     * reporting the first missing or invalid item of data. It needs an active ENU device and a
     * stored ZKI. The parts are filled in order: reference, payments, seller, buyer, items, taxes,
     * type, numbering, signature data, and finally the send.
     */
    public final String fiscalizeMontenegroInvoice(Invoice invoice, User user) throws CloudJsonException, FiscalException {
        EnuDevice enuDevice = FiscalConfig.getEnuDevice();

        if (enuDevice == null) {
            ErrorReporter.show(R.string.error_fiscal_missing_enu_device);
            return null;
        }
        if (!enuDevice.is_active) {
            ErrorReporter.show(R.string.error_fiscal_enu_device_not_active);
            return null;
        }

        // These defaults stand until the later sections overwrite them.
        InvoiceRequest2 invoiceRequest = new InvoiceRequest2();
        invoiceRequest.typeId = 1;
        invoiceRequest.sequence = 0;
        invoiceRequest.reverse = false;
        invoiceRequest.totalAmount = MoneyAmount.ZERO;
        invoiceRequest.advance = MoneyAmount.ZERO;
        invoiceRequest.credit = MoneyAmount.ZERO;
        invoiceRequest.correction = false;

        ResponseWrapper requestWrapper = new ResponseWrapper(3);
        requestWrapper.payload = invoiceRequest;

        // A corrective invoice with a stored original ZKI references that code and the original
        // time, falling back to the invoice time. A corrective that only knows the original
        // invoice id references that invoice's ZKI. A cancellation with a total of zero or less
        // references the cancelled invoice.
        if (invoice.is_error_corrective && !TextUtils.isEmpty(invoice.corrective_original_zki_code)) {
            // referenciram se na korekcijo po ZKI
            Date correctiveOfDate = invoice.corrective_original_uts == null ? invoice.invoice_uts : invoice.corrective_original_uts;
            // Only the corrective references set attempts to 4 and expired; the cancellation
            // reference further down leaves them at their defaults.
            SessionInfo session = new SessionInfo(invoice.corrective_original_zki_code, correctiveOfDate);
            session.attempts = 4;
            session.expired = true;
            invoiceRequest.session = session;

        } else if (invoice.is_error_corrective && invoice.corrective_of_invoice_id != null) {
            // referenciram se na korekcijo
            Invoice originalInvoice = invoice.getCorrectiveOf();
            if (originalInvoice != null && originalInvoice.zki_code != null) {
                SessionInfo session = new SessionInfo(originalInvoice.zki_code, originalInvoice.invoice_uts);
                session.attempts = 4;
                session.expired = true;
                invoiceRequest.session = session;
            } else {
                ErrorReporter.show(R.string.error_fiscal_reference_invoice_no_ikof);
                return null;
            }

        } else if (invoice.is_canceled && (invoice.total_amount_with_tax.isNegative() || invoice.total_amount_with_tax.isZero())) {
            // uporabljamo referenco izvirnega racuna
            Invoice canceledInvoice = invoice.getCanceled();
            // A reference without a ZKI cannot be sent, so the method stops here instead of
            // sending an invoice with no reference.
            if (canceledInvoice == null || canceledInvoice.zki_code == null) {
                ErrorReporter.show(R.string.error_fiscal_reference_invoice_no_ikof);
                return null;
            }
            invoiceRequest.session = new SessionInfo(canceledInvoice.zki_code, canceledInvoice.invoice_uts);
        }

        // payments
        ArrayList<ItemLine> paymentTypes = new ArrayList<>();
        // Each payment line carries its amount net of change returned: a payment of 50.00 with
        // return_amount 7.50 becomes a line of 42.50.
        ArrayList<InvoicePaymentType> paymentTypesInvoice = invoice.getPaymentTypes();
        for (InvoicePaymentType payType : paymentTypesInvoice) {
            PaymentType paymentType = PaymentType.get(payType.payment_type_id);
            MoneyAmount paymentTypeAmount = payType.amount;
            if (payType.return_amount != null) {
                paymentTypeAmount = paymentTypeAmount.subtract(payType.return_amount);
            }

            // PaymentKind is derived from the payment type's method, and the same mapping decides
            // typeId further down.
            PaymentKind kind = PaymentKind.fromPaymentType(paymentType.payment_method);
            ItemLine paymentLine = new ItemLine();
            paymentLine.kind = kind;
            paymentLine.amount = paymentTypeAmount;
            paymentTypes.add(paymentLine);
        }
        invoiceRequest.items = paymentTypes.toArray(new ItemLine[paymentTypes.size()]);

        //seller
        String myTaxId = enuDevice.pib;
        // The seller is identified by the ENU device's pib and the configured company name.
        String myName = ConfigStore.getString("company_name");
        String myStreet = ConfigStore.getString("company_address");
        String myCity = ConfigStore.getString("company_town");

        final Country2 myCountry = FiscalConfig.getCountry();

        // detailed info seller
        final ResponseHeader sellerHeader = new ResponseHeader();
        sellerHeader.status = 1;
        sellerHeader.jir = myTaxId;
        sellerHeader.uuid = myName;

        // A null country is rejected. For Montenegro the seller needs only its id and name. For
        // any other country, the address, town and two-letter country code are required as well,
        // and status becomes 5.
        if (myCountry != null) {
            Country sellerCountry = Country.getByName(myCountry.label);
            if (myCountry != Country2.MONTENEGRO) {
                sellerHeader.status = 5;

                if (!XmlUtil.isBlank(myStreet)) {
                    sellerHeader.signedAt = myStreet;
                } else {
                    ErrorReporter.show(R.string.error_missing_seller_address_info);
                    return null;
                }

                if (!XmlUtil.isBlank(myCity)) {
                    sellerHeader.operatorCode = myCity;
                } else {
                    ErrorReporter.show(R.string.error_missing_seller_town_info);
                    return null;
                }

                if (!XmlUtil.isBlank(sellerCountry.acCountryCode2)) {
                    sellerHeader.note = sellerCountry.acCountryCode2;
                } else {
                    ErrorReporter.show(R.string.error_missing_seller_country_info);
                    return null;
                }
            }

            invoiceRequest.seller = sellerHeader;
        } else {
            ErrorReporter.show(R.string.error_missing_seller_country_info);
            return null;
        }

        // podatki o kupcu
        if (invoice.partner_id != null) {
            // A buyer is added only when the invoice has a partner, and then the partner row must
            // exist.
            Partner partner = Partner.get(invoice.partner_id);
            if (partner == null) {
                ErrorReporter.show(R.string.error_missing_buyer_oib);
                return null;
            }

            ResponseHeader buyerHeader = new ResponseHeader();
            buyerHeader.status = 1;

            VatValidator vatValidator = new VatValidator(FiscalConfig.getCountry());
            // A VAT-registered partner must have a valid OIB. A non-VAT partner with an invalid
            // OIB is sent with a fixed placeholder id, and a valid OIB is sent as it is.
            if (partner.is_vat && !vatValidator.isValid(partner.oib)) {
                ErrorReporter.show(R.string.error_missing_buyer_oib);
                return null;
            } else if (!partner.is_vat && !vatValidator.isValid(partner.oib)) {
                buyerHeader.jir = "00000000";    // za fizicne osebe brez davcne
            } else {
                buyerHeader.jir = partner.oib;
            }

            buyerHeader.uuid = partner.name;

            // The buyer's country id, street with number, town and two-letter country code are all
            // required, and the street and number are sent joined by one space.
            if (partner.anCountryId == null) {
                ErrorReporter.show(R.string.error_missing_buyer_country_info);
                return null;
            }
            Country buyerCountry = Country.get(partner.anCountryId);

            // detailed info buyer
            buyerHeader.status = 5;
            if (!XmlUtil.isBlank(partner.street) && !XmlUtil.isBlank(partner.street_num)) {
                buyerHeader.signedAt = partner.street + " " + partner.street_num;
            } else {
                ErrorReporter.show(R.string.error_missing_buyer_address_info);
                return null;
            }

            if (!XmlUtil.isBlank(partner.town)) {
                buyerHeader.operatorCode = partner.town;
            } else {
                ErrorReporter.show(R.string.error_missing_buyer_town_info);
                return null;
            }

            if (!XmlUtil.isBlank(buyerCountry.acCountryCode2)) {
                buyerHeader.note = buyerCountry.acCountryCode2;
            } else {
                ErrorReporter.show(R.string.error_missing_buyer_country_info);
                return null;
            }

            invoiceRequest.buyer = buyerHeader;
        }

        // items
        ArrayList<PaymentDetails> paymentDetails = new ArrayList<>();
        ArrayList<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
        for (InvoiceItem item : invoiceItems) {
            // Every item needs a tax factor, because the tax split below is computed from it.
            if (XmlUtil.isBlank(item.tax_factor)) {
                ErrorReporter.show(R.string.error_invoice_missing_tax_factor);
                return null;
            }

            PaymentDetails details = new PaymentDetails();
            details.code = item.product_name;
            Product product = Product.get(item.product_id);
            details.name = product == null ? null : product.upc_code;    // barcode
            details.flagB = false;
            details.description = item.measure_ref;
            // amountB is the unit price with tax and amountA the original price, both rounded to
            // the currency scale.
            details.amount2 = item.quantity.doubleValue();
            details.amountB = item.price_with_tax.roundToCurrencyScale();
            details.amountA = item.original_price.roundToCurrencyScale();
            // The discount goes out in percent: a factor of 0.15 becomes 15.00, and a null factor
            // becomes 0.00.
            details.amountC = item.discount_factor == null ? MoneyAmount.ZERO.roundToCents() : item.discount_factor.multiply(MoneyAmount.ONE_HUNDRED).roundToCents();
            details.flagA = false;
            // The item tax rate in percent: a tax_factor of 0.21 becomes 21.00.
            details.amountE = new MoneyAmount(item.tax_factor).multiply(MoneyAmount.ONE_HUNDRED).roundToCents();

            // The line gross is the rounded unit price times the quantity, rounded again; the tax
            // and net parts below are split off from it.
            MoneyAmount netAmount1 = details.amountB.multiply(item.quantity).roundToCurrencyScale();
            details.amount = netAmount1;
            // The tax part is taken out of the gross using the rate. With amountE 21.00, amountB
            // 12.10 and quantity 2, amount is 24.20 and amountF is 24.20 × (1 − 1 / 1.21) = 4.20,
            // with 15-digit intermediate division.
            details.amountF = netAmount1.multiply(MoneyAmount.ONE.subtract(MoneyAmount.ONE.divideRounded15(MoneyAmount.ONE.add(details.amountE.divideRounded15(MoneyAmount.ONE_HUNDRED))))).roundToCurrencyScale();
            // Gross minus tax part, so the example above gives 24.20 − 4.20 = 20.00. All three
            // values come from the same rounded gross, so amountD + amountF always equals amount.
            details.amountD = details.amount.subtract(details.amountF).roundToCurrencyScale();

            paymentDetails.add(details);
        }
        invoiceRequest.payments = paymentDetails;

        // taxes
        SparseArray<InvoiceTax> invoiceTaxes = invoice.getInvoiceTaxes();
        // Builds one summary per invoice tax row, and any incomplete row stops the whole invoice.
        ArrayList<TaxSummary> taxes = new ArrayList<>();
        for (int i = 0; i < invoiceTaxes.size(); i++) {
            InvoiceTax invoiceTax = invoiceTaxes.valueAt(i);
            Tax tax = invoiceTax == null ? null : invoiceTax.getTax();

            if (invoiceTax == null || tax == null || tax.factor == null || invoiceTax.base_amount == null || invoiceTax.tax_amount == null) {
                ErrorReporter.show(R.string.error_invoice_invalid_tax);
                return null;
            }

            ArrayList<InvoiceItem> items = invoice.getInvoiceItems();
            // The rate field holds a count, not a percentage. It counts each item whose tax group
            // contains this tax, once per matching tax in the group, so three items whose groups
            // include the tax give 3.
            int taxRate = 0;

            for (InvoiceItem it : items) {
                ArrayList<Tax> taxesI = Tax.queryByTaxGroupId(it.tax_group_id);
                for (Tax tax1 : taxesI) {
                    if (Objects.equals(tax1.id, invoiceTax.tax_id)) {
                        taxRate++;
                    }
                }
            }

            TaxSummary details = new TaxSummary();
            details.rate = taxRate;
            details.base = invoiceTax.base_amount;
            // The percentage comes from Tax.get(tax_id) rather than the tax already loaded for
            // this row, and it is not rounded, so 0.21 becomes 21 at whatever scale multiply
            // yields.
            details.vat = Tax.get(invoiceTax.tax_id).factor.multiply(MoneyAmount.ONE_HUNDRED);
            details.total = invoiceTax.tax_amount;

            taxes.add(details);
        }
        invoiceRequest.taxes = taxes;

        // type
        for (InvoicePaymentType invoicePaymentType : paymentTypesInvoice) {
            // typeId becomes 1 as soon as any payment kind has category 1; otherwise the last
            // payment leaves 2. With no payments, the default of 1 stays.
            PaymentType paymentType = PaymentType.get(invoicePaymentType.payment_type_id);
            PaymentKind paymentKind = PaymentKind.fromPaymentType(paymentType.payment_method);
            if (paymentKind.category == 1) {
                invoiceRequest.typeId = 1;
                break;
            } else {
                invoiceRequest.typeId = 2;
            }
        }

        // subtype
        if (invoiceRequest.session != null) {
            // Any reference set above makes the invoice subtype 2.
            invoiceRequest.subtypeId = 2;
        } else {
            invoiceRequest.subtypeId = 1;
        }

        invoiceRequest.issueDate = invoice.invoice_uts;
        // The number joins premise code, invoice number, the year of invoice_uts as formatted by
        // XmlUtil.yearFormat, and the ENU code with slashes.
        invoiceRequest.invoiceNumber = enuDevice.business_premise_code + "/" + String.valueOf(invoice.invoice_num) + "/" + XmlUtil.yearFormat.format(invoice.invoice_uts) + "/" + enuDevice.enu_code;
        invoiceRequest.sequence = invoice.invoice_num.intValue();
        invoiceRequest.operator = enuDevice.enu_code;
        // With company_vat set, the reverse flag is on, totalAmount is zero and deposit carries
        // the total tax. Without it, totalAmount is the gross and deposit stays unset.
        boolean companyVat = ConfigStore.getBoolean("company_vat");
        invoiceRequest.reverse = companyVat;
        if (companyVat) {
            invoiceRequest.totalAmount = MoneyAmount.ZERO;
        } else {
            invoiceRequest.totalAmount = invoice.total_amount_with_tax;
        }
        invoiceRequest.discount = MoneyAmount.ZERO;
        // advance takes the net total and credit the gross total in both cases.
        invoiceRequest.advance = invoice.total_amount;
        if (companyVat) {
            invoiceRequest.deposit = invoice.total_tax;
        }
        invoiceRequest.credit = invoice.total_amount_with_tax;
        invoiceRequest.referenceNumber = user.operator_code;
        invoiceRequest.note = enuDevice.business_premise_code;
        invoiceRequest.cashier = enuDevice.software_code;

        if (invoice.zki_code != null && invoice.zki_code.length() > 0) {
            invoiceRequest.deviceId = invoice.zki_code;

            // recompute the signature and take its code when it matches the stored ZKI
            FinishInvoiceViewModel finishInvoiceViewModel = new FinishInvoiceViewModel(
                    enuDevice.pib,
                    invoice.invoice_uts,
                    String.valueOf(invoice.invoice_num),
                    enuDevice.business_premise_code,
                    enuDevice.enu_code,
                    enuDevice.software_code,
                    (invoice.total_amount_with_tax.roundToCents()).toPlainString(),
                    provider.loadPrivateKey(),
                    5
            );

            try {
                PasswordResetTask generatedResponse = finishInvoiceViewModel.createIkofSignature();
                // When the recomputed code does not match the stored ZKI, address is simply left
                // unset and sending goes on. Only an exception during the computation stops the
                // invoice.
                if (invoiceRequest.deviceId.equals(generatedResponse.password)) {
                    invoiceRequest.address = generatedResponse.userName;
                }
            } catch (Exception e) {
                CrashReporter.reportException(e);
                throw new FiscalException(R.string.error_fiskal_zki_not_equal);
            }

            // The invoice note goes into city, and only when it is not blank.
            if (!XmlUtil.isBlank(invoice.note)) {
                invoiceRequest.city = invoice.note;
            }
            invoiceRequest.correction = false;

            // A paragon number is sent as remark and also sets channelId to 1.
            if (!TextUtils.isEmpty(invoice.paragon_invoice_number)) {
                invoiceRequest.remark = invoice.paragon_invoice_number;
                invoiceRequest.channelId = 1;
            }

            // A delivery time different from the invoice time is sent as a range that starts and
            // ends on that time.
            if (invoice.invoice_uts.compareTo(invoice.delivery_uts) != 0) {
                Date deliveryDate = invoice.delivery_uts;
                DateRange dateRange = new DateRange();
                dateRange.start = deliveryDate;
                dateRange.end = deliveryDate;
                invoiceRequest.paymentMethod = dateRange;
            }

            // A payment time different from the invoice time goes into deliveryDate.
            if (invoice.invoice_uts.compareTo(invoice.payment_uts) != 0) {
                invoiceRequest.deliveryDate = invoice.payment_uts;
            }

            StringBuilder receiverBuilder = new StringBuilder();
            // The period is taken from the original invoice for correctives: first
            // corrective_original_uts, then the loaded original's time, else the invoice's own
            // time.
            Date generatedResponse = invoice.invoice_uts;
            if (invoice.is_error_corrective && invoice.corrective_original_uts != null) {
                generatedResponse = invoice.corrective_original_uts;
            } else if (invoice.is_error_corrective && invoice.corrective_of_invoice_id != null) {
                Invoice originalInvoice = invoice.getCorrectiveOf();
                if (originalInvoice != null && originalInvoice.invoice_uts != null) {
                    generatedResponse = originalInvoice.invoice_uts;
                }
            }
            String dateStr = XmlUtil.yearFormat.format(generatedResponse);
            // Date.getMonth is zero-based, hence the + 1. A March time gives "03/" followed by the
            // year as XmlUtil.yearFormat formats it.
            receiverBuilder.append(String.format("%02d", generatedResponse.getMonth() + 1)).append("/").append(dateStr);
            invoiceRequest.receiver = receiverBuilder.toString();
        } else {
            ErrorReporter.show(R.string.error_zki);
            return null;
        }

        try {
            FiscalApi fiscalApi = FiscalBase.createSender(provider);
            requestWrapper.payload = invoiceRequest;

            // if the issue date differs from the request date, the channel id is set to 1
            if (!XmlUtil.premisesDateFormat.format(invoiceRequest.issueDate).equals(XmlUtil.premisesDateFormat.format(((MessageHeader) requestWrapper.header).dateTime))) {
                // requestWrapper.payload is the same object as invoiceRequest, so both assignments
                // set the same field.
                invoiceRequest.channelId = 1;
                ((InvoiceRequest2) requestWrapper.payload).channelId = 1;
            }

            // The result is logged under type 2 against the invoice before checkXmlResponse can
            // throw, so failed attempts are recorded too.
            InvoiceResponse result = fiscalApi.fetchCodeResult(requestWrapper);

            DbSession.runInBackground(new UiTaskRunnable(requestWrapper, result, invoice.id, 2));
            checkXmlResponse(result);
            return result.jir;

        } catch (RuntimeException e) {
            CrashReporter.reportException(e);
            throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
        }
    }

    /**
     * Sends a Serbian invoice through the provider's sender using a MessageHeader whose message id
     * is the counter number. The header time is the current time for archived or cancelled
     * invoices and the invoice time otherwise. The result is logged with DispatchTask before
     * logAndThrowInvokeError handles it.
     */
    public final void fiscalizeSerbiaInvoice(Invoice invoice, InvoiceNumbering invoiceNumbering, User user, boolean isArchived) {
        try {
            MessageHeader header = new MessageHeader(2);

            if (isArchived) {
                header.dateTime = new Date();
            } else if (invoice.is_canceled) {
                header.dateTime = new Date();
            } else {
                header.dateTime = invoice.invoice_uts;
            }

            String ssOIB = user.oib;

            if (invoice.getInvoiceSubject() == null && invoice.partner_id != null) {
                Partner.get(invoice.partner_id);
            }

            ConfigStore.getBooleanOrDefault("fiscal_training", false);

            ArrayList<PaymentItem> items = new ArrayList<>();
            ArrayList<InvoicePaymentType> paymentTypesInvoice = invoice.getPaymentTypes();

            for (InvoicePaymentType payType : paymentTypesInvoice) {
                PaymentType paymentType = PaymentType.get(payType.payment_type_id);
                MoneyAmount paymentTypeAmount = payType.amount;
                if (payType.return_amount != null) {
                    paymentTypeAmount = paymentTypeAmount.subtract(payType.return_amount);
                }

                PaymentItem paymentItem = new PaymentItem();
                paymentTypeAmount.doubleValue();
                paymentType.payment_method.ordinal();
                items.add(paymentItem);
            }

            PaymentItem[] invoPayItems = items.toArray(new PaymentItem[items.size()]);
            // The sequence number from the counter is the only invoice identifier placed in the
            // header.
            header.messageId = String.valueOf(invoiceNumbering.counter.number);

            ArrayList<ProductItem> productItems = new ArrayList<>();
            ArrayList<InvoiceItem> invoiceItems = invoice.getInvoiceItems();

            for (InvoiceItem item : invoiceItems) {
                ProductItem productItem = new ProductItem();
                item.quantity.doubleValue();
                item.price.roundToCents().doubleValue();

                Tax[] tax1 = Tax.queryByTaxGroupId(item.tax_group_id).toArray(new Tax[0]);
                String[] taxRef = new String[tax1.length];
                for (int i = 0; i < tax1.length; i++) {
                    taxRef[i] = tax1[i].tax_ref;
                }

                item.price.roundToCents().doubleValue();
                item.quantity.doubleValue();
                if (item.discount_factor != null && item.discount_factor.isGreaterThan(MoneyAmount.ZERO)) {
                    item.getDiscountValue().doubleValue();
                }

                productItems.add(productItem);
            }

            ProductItem[] invoProdItems = productItems.toArray(new ProductItem[productItems.size()]);

            try {
                PasswordResetTask result = FiscalBase.createSender(provider).sendInvoice(header);

                DbSession.runInBackground(new DispatchTask(result, header, invoice.id));
                logAndThrowInvokeError(result);

            } catch (RuntimeException e) {
                CrashReporter.reportException(e);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Computes the protective code for an invoice date, numbering and total in the way the
     * configured country requires. It returns null after reporting an error when numbering is
     * missing or the country is unknown, and Serbia gets the fixed text "OK" instead of a computed
     * code.
     */
    public final String computeDepositZki(Date invoiceDate, InvoiceNumbering invoiceNumbers, MoneyAmount totalAmount) throws FiscalException {
        if (invoiceNumbers == null) {
            ErrorReporter.show(R.string.error_invoice_missing_number);
            return null;
        }

        // The Croatian code takes the counter values as an InvoiceReference, with the total passed
        // as a double.
        InvoiceReference invoiceNumbers2 = new InvoiceReference(invoiceNumbers.counter.deviceNumber, invoiceNumbers.counter.companyUnitRef, invoiceNumbers.counter.number);

        if (FiscalConfig.getCountry() == Country2.CROATIA) {
            // hrvaški fiskalizator
            FiscalApi fiscalApi = FiscalBase.createSender(provider);
            try {
                return fiscalApi.computeSecurityCode(companyOib, invoiceDate, invoiceNumbers2, totalAmount.doubleValue());

            } catch (RuntimeException e) {
                CrashReporter.reportException(e);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
            }
        }

        if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
            // slovenski fiskalizator
            Date invoiceIssueDate = invoiceDate;
            // The Slovenian signature covers company tax number, sequence number, premise, device,
            // the rounded total and the issue date, signed with the provider's private key.
            BigDecimal invoiceTotalAmount = totalAmount.roundToCents();

            String invoiceNo = String.valueOf(invoiceNumbers.counter.number);
            String businessPremiseId = invoiceNumbers.counter.companyUnitRef;
            String deviceId = String.valueOf(invoiceNumbers.counter.deviceNumber);
            // toPlainString keeps the amount free of exponent notation, so 100.00 is signed as
            // "100.00".
            String invoAmout = invoiceTotalAmount.toPlainString();

            PrivateKey key = provider.loadPrivateKey();
            String taxNo = companyOib;

            FinishInvoiceViewModel computation = new FinishInvoiceViewModel(taxNo, invoiceNo, businessPremiseId, deviceId, invoAmout, invoiceIssueDate, key);
            try {
                return computation.computeSignature();
            } catch (Exception e) {
                CrashReporter.reportException(e);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
            }
        }

        if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            // The Montenegrin code takes the tax number, premise, ENU and software codes from the
            // configured ENU device, and only the sequence number from the counter.
            EnuDevice enuDevice = FiscalConfig.getEnuDevice();
            String taxNumber = enuDevice.pib;
            String invoiceNumber = String.valueOf(invoiceNumbers.counter.number);
            String businessUnit = enuDevice.business_premise_code;
            String operatorCode = enuDevice.enu_code;
            String softwareCode = enuDevice.software_code;
            String invoiceAmount = totalAmount.roundToCents().toPlainString();
            PrivateKey key = provider.loadPrivateKey();

            FinishInvoiceViewModel finishInvoiceViewModel = new FinishInvoiceViewModel(
                    taxNumber,
                    invoiceDate,
                    invoiceNumber,
                    businessUnit,
                    operatorCode,
                    softwareCode,
                    invoiceAmount,
                    key,
                    5
            );

            try {
                return finishInvoiceViewModel.computeSignature();
            } catch (Exception e) {
                CrashReporter.reportException(e);
                throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
            }
        }

        if (FiscalConfig.getCountry() == Country2.SERBIA) {
            return "OK";
        }

        ErrorReporter.show(R.string.error_invoice_obvimex_procedure_unknown);
        return null;
    }

    /**
     * Computes the Montenegro-style signature from the values the caller passes in, with the
     * provider's private key. Any key, algorithm, signature or encoding failure is printed and
     * turned into a null return, so callers must handle null.
     */
    public final String computeInvoiceZki(String taxNumber, Date date, String invoiceNumber, String uniqueBusiness, String uniqueNum, String id_code, String invoiceAmount) {
        try {
            PrivateKey key = provider.loadPrivateKey();

            FinishInvoiceViewModel finishInvoiceViewModel = new FinishInvoiceViewModel(
                    taxNumber,
                    date,
                    invoiceNumber,
                    uniqueBusiness,
                    uniqueNum,
                    id_code,
                    invoiceAmount,
                    key,
                    5
            );

            return finishInvoiceViewModel.computeSignature();

        } catch (FiscalException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (SignatureException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a new obvimex client on each call from two keystores: the provider's PKCS12 signing
     * keystore with its password, and a local keystore read from the app assets with an empty
     * password. Any failure while loading either one becomes FiscalException with
     * error_keystore_open.
     */
    public final ObvimexClient createSoapClient() throws FiscalException {
        KeyStore serviceKeyStore;
        KeyStore localKeyStore;
        String P12 = "PKCS12";
        String BKS = "BKS";

        try {
            // A null provider password is passed to KeyStore.load as null, and the stream is
            // closed in finally even when loading fails.
            FileInputStream serviceKeyStream = provider.openKeystore();
            String serviceKeyPassword = provider.getKeystorePassword();
            serviceKeyStore = KeyStore.getInstance(P12);
            try {
                serviceKeyStore.load(serviceKeyStream, serviceKeyPassword == null ? null : serviceKeyPassword.toCharArray());
            } finally {
                if (serviceKeyStream != null) {
                    serviceKeyStream.close();
                }
            }

            final String keystoreLocal;
            if (provider.isDemoMode()) {
                keystoreLocal = "new_durs_production_2020.p12";
            } else {
                keystoreLocal = "new_combined_durs_test.p12";
            }

            // The keystore type follows the file extension: .p12 and .pfx load as PKCS12, .bks as
            // BKS, and anything else falls back to PKCS12.
            String keyStoreType;
            if (keystoreLocal.toLowerCase(Locale.US).endsWith("p12") || keystoreLocal.toLowerCase(Locale.US).endsWith("pfx")) {
                keyStoreType = P12;
            } else if (keystoreLocal.toLowerCase(Locale.US).endsWith("bks")) {
                keyStoreType = BKS;
            } else {
                keyStoreType = P12;
            }
            InputStream localKeyStream = PantheonRAApplication.context.getAssets().open(keystoreLocal);
            String localKeyPassword = "";

            localKeyStore = KeyStore.getInstance(keyStoreType);
            try {
                localKeyStore.load(localKeyStream, localKeyPassword.toCharArray());
            } finally {
                localKeyStream.close();
            }

        } catch (Exception e) {
            throw new FiscalException(R.string.error_keystore_open, e, new Object[]{e.getMessage()});
        }

        try {
            // The client receives the signing keystore, its password, the local keystore and the
            // provider's version. Key and SSL setup failures here become FiscalException after
            // being reported to CrashReporter.
            return new ObvimexClient(serviceKeyStore, provider.getKeystorePassword(), localKeyStore, provider.getVersion());

        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            CrashReporter.reportException(e);
            throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
        }
    }

    /**
     * Builds the verification link for a Montenegrin invoice from its IIC, time, number and total,
     * with the device fields taken from the configured ENU device.
     */
    public final String buildVerificationUrl(String iic, Date date, long num, MoneyAmount invoiceTotalAmount) {
        // mont prod:  https://mapr.tax.gov.me/ic/#/verify
        // mont test: https://efitest.tax.gov.me/ic/#/verify

        String baseVerificationUrl = "";
        // The base address is chosen only when the provider is a Montenegro environment. For any
        // other provider it stays empty, so the result starts with "?".
        if (provider instanceof MontenegroFiscalEnvironment) {
            if (((MontenegroFiscalEnvironment) provider).isDemoMode()) {
                baseVerificationUrl = "https://mapr.tax.gov.me/ic/#/verify";
            } else {
                baseVerificationUrl = "https://efitest.tax.gov.me/ic/#/verify";
            }
        }

        EnuDevice enuDevice = FiscalConfig.getEnuDevice();
        String tin = enuDevice.pib;
        String bu = enuDevice.business_premise_code;
        String cr = enuDevice.enu_code;
        String sw = enuDevice.software_code;
        // crtd takes the time as XmlUtil.isoDateTimeFormat writes it, and prc the total rounded to
        // cents.
        String dateStr = XmlUtil.isoDateTimeFormat.format(date);

        StringBuilder verificationUrlBuilder = new StringBuilder();
        verificationUrlBuilder.append(baseVerificationUrl).append("?")
                .append("iic=").append(iic).append("&")
                .append("tin=").append(tin).append("&")
                .append("crtd=").append(dateStr).append("&")
                .append("ord=").append(num).append("&")
                .append("bu=").append(bu).append("&")
                .append("cr=").append(cr).append("&")
                .append("sw=").append(sw).append("&")
                .append("prc=").append(invoiceTotalAmount.roundToCents());

        return verificationUrlBuilder.toString();
    }

    /**
     * Builds a numeric invoice code from a hexadecimal digest, companyOib and the issue time,
     * followed by one check digit. The parts are the digest as a 39-digit decimal, the tax number
     * padded to 8 digits, and the time as yyMMddHHmmss.
     */
    public final String buildInvoiceCode(String digest, Date issueDate) {
        String invoiceCode = null;

        DateFormat date = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
        String dateS = date.format(issueDate);

        // converting the computed hash to a decimal value
        BigInteger bigInt = new BigInteger(digest, 16);
        // The digest must be valid hexadecimal, otherwise BigInteger throws NumberFormatException.
        // For example "ff" becomes "255".
        String decimex = bigInt.toString();

        // left-padding the decimal value with zeros to 39 digits
        StringBuilder zeros39 = new StringBuilder();
        // Prepending 39 zeros and dropping as many leading characters as the decimal has digits
        // leaves exactly 39 characters: "255" becomes 36 zeros followed by 255, and a longer
        // number keeps its last 39 digits.
        for (int i = 0; i < 39; i++) {
            zeros39.append("0");
        }
        String padding39 = zeros39.toString();
        String _39value = padding39 + decimex;
        _39value = _39value.substring(bigInt.toString().length());

        // left-padding the OIB with zeros to 8 digits
        StringBuilder zeros8 = new StringBuilder();
        // The same trick fits companyOib to exactly 8 characters, padding a shorter number with
        // leading zeros and keeping the last 8 characters of a longer one.
        for (int i = 0; i < 8; i++) {
            zeros8.append("0");
        }
        String padding8 = zeros8.toString();
        String paddedOib = padding8 + companyOib;
        paddedOib = paddedOib.substring(companyOib.length());

        String beforeControlNum = StringUtils.concat(_39value, paddedOib, dateS);

        char[] invCode = beforeControlNum.toCharArray();
        long control = 0;
        for (char c : invCode) {    // sum of all digits of the code
            control += Character.getNumericValue(c);
        }
        // If the digits of the code add up to 147, the appended check digit is 7.
        long lastDigit = control % 10;    // control digit is the last digit of the sum

        invoiceCode = StringUtil.toBuilder(beforeControlNum).append(String.valueOf(lastDigit)).toString();
        return invoiceCode;
    }

    /**
     * Returns the leading number of a street number text, or null when the text is null, does not
     * start with a digit, or has too many digits for an Integer. In the last case a warning is
     * logged.
     */
    public final Integer parseStreetNumber(String fullStreetNumberString) {
        if (fullStreetNumberString != null) {
            String toMatch = fullStreetNumberString.trim();
            Matcher matcher = streetNumberPattern.matcher(toMatch);
            if (matcher.matches()) {
                try {
                    return Integer.valueOf(matcher.group(1));
                } catch (NumberFormatException e) {
                    Log.warn(CERT_TAG, "Cannot parse street number as integer");
                }
            }
        }
        return null;
    }

    /**
     * Returns whatever follows the leading number. It is null only when the text is null or does
     * not start with digits, so "12" gives an empty string, not null.
     */
    public final String parseStreetAdditional(String fullStreetNumberString) {
        if (fullStreetNumberString == null) {
            return null;
        }
        String toMatch = fullStreetNumberString.trim();
        Matcher matcher = streetNumberPattern.matcher(toMatch);
        if (matcher.matches()) {
            return matcher.group(2);
        }
        return null;
    }

    /**
     * Applies edited unit data and, when isChanged is set, registers the unit with the tax
     * service. The three cases are a new registration, a re-registration after fiscally relevant
     * changes, and a deregistration. Each case first saves the changes with has_pending_requests
     * set, so a unit whose remote call throws stays marked pending.
     */
    public final void updateCompanyUnit(CompanyUnit unit, CompanyUnit changes, boolean isChanged, boolean isDeregister) throws CloudJsonException, FiscalException {
        if (!unit.is_active) {
            // not active, new registration
            unit.copyFrom(changes, false);
            // A unit activated before keeps its first activation time, which also becomes the
            // validity date of the registration.
            if (unit.activation_uts == null) {
                unit.activation_uts = new Date();
            }
            unit.has_pending_requests = true;
            unit.saveAndCommit();

            // With isChanged unset, the unit is only saved as pending and nothing is sent.
            if (isChanged) {
                if (!unit.is_active) {
                    checkedRegister(unit, unit.activation_uts, false);
                    unit.is_active = true;
                    unit.has_pending_requests = false;
                    unit.saveAndCommit();
                } else {
                    ErrorReporter.show(R.string.error_company_unit_is_already_active);
                }
            }

        } else if (!isDeregister) {
            // An active unit is touched only when a request is still pending or a field that goes
            // into the premises registration differs. A pending flag left by an earlier failure
            // therefore makes the next call send again even with identical data.
            if (unit.has_pending_requests
                    || differs(unit.street, changes.street) ||
                    differs(unit.street_num, changes.street_num) ||
                    differs(unit.zip_code, changes.zip_code) ||
                    differs(unit.town, changes.town) ||
                    differs(unit.region, changes.region) ||
                    differs(unit.other_types_of_unit_desc, changes.other_types_of_unit_desc) ||
                    differs(unit.working_hours, changes.working_hours) ||
                    differs(unit.cadastral_number, changes.cadastral_number) ||
                    differs(unit.building_number, changes.building_number) ||
                    differs(unit.building_section_number, changes.building_section_number) ||
                    differs(unit.premise_type, changes.premise_type)) {

                // active unit with fiscal related changes is marked as pending registration again
                unit.copyFrom(changes, false);
                // Re-registration is dated with the current time, not the original activation
                // time.
                unit.has_pending_requests = true;
                unit.saveAndCommit();
                if (isChanged) {
                    final Date start = new Date();
                    if (unit.is_active) {
                        checkedRegister(unit, start, false);
                        unit.has_pending_requests = false;
                        unit.saveAndCommit();
                    } else {
                        ErrorReporter.show(R.string.error_company_unit_is_not_active);
                    }
                }
            }

        } else {    // deregistration
            // Deregistration sends a closing request dated now and only then clears is_active. A
            // failed call leaves the unit active and pending.
            unit.copyFrom(changes, false);
            unit.has_pending_requests = true;
            unit.saveAndCommit();
            if (isChanged) {
                if (unit.is_active) {
                    Date stop = new Date();
                    checkedRegister(unit, stop, true);
                    unit.is_active = false;
                    unit.has_pending_requests = false;
                    unit.saveAndCommit();
                } else {
                    ErrorReporter.show(R.string.error_company_unit_is_not_active);
                }
            }
        }
    }

    /**
     * Null-safe inequality based on equals: two nulls are equal, and null against a value differs.
     */
    public static boolean differs(Object first, Object second) {
        if (first == null) {
            if (second != null) {
                return true;
            }
        } else if (!first.equals(second)) {
            return true;
        }
        return false;
    }

    /**
     * Tells whether an invoice still has to be fiscalized, counting only invoices issued after
     * before, or any invoice when before is null. Only INVOICE and VKR documents qualify.
     */
    public static boolean needsObvimex(Invoice invoice, Date before) {
        if (invoice == null) {
            return false;
        }
        if (invoice.invoice_type != DocumentType2.INVOICE
                && invoice.invoice_type != DocumentType2.VKR) {
            return false;
        }
        // A paid invoice without a JIR qualifies.
        if (invoice.jir_code == null && invoice.is_paid) {
            if (before == null || invoice.invoice_uts.after(before)) {
                return true;
            }
        }
        // In Montenegro, a corrective invoice with a stored original ZKI and no JIR qualifies even
        // if it is not paid.
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO && invoice.is_error_corrective && invoice.jir_code == null && !TextUtils.isEmpty(invoice.corrective_original_zki_code)) {
            if (before == null || (invoice.invoice_uts != null && invoice.invoice_uts.after(before))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares the tax lines of the given tax type.
     *
     * @param taxes    - the invoice taxes from current invoice
     * @param taxType  - the type of the tax that we build
     * @return         - the tax lines for current invoice, or null when there are none or a tax is invalid
     */
    public static TaxLine[] buildTaxRates(SparseArray taxes, TaxType taxType) {
        // Builds one line per tax of the given type, with the rate in percent as a double, so a
        // factor of 0.25 gives 25.0. An incomplete tax row of any type aborts the whole build and
        // returns null.
        ArrayList<TaxLine> taxLineList = new ArrayList<>();

        for (int i = 0; i < taxes.size(); i++) {
            InvoiceTax it = (InvoiceTax) taxes.valueAt(i);
            Tax tax = it == null ? null : it.getTax();

            if (it == null || tax == null || tax.factor == null ||
                    it.base_amount == null || it.tax_amount == null) {
                ErrorReporter.show(R.string.error_invoice_invalid_tax);
                return null;
            }

            if (tax.tax_type == taxType) {
                double atx = tax.factor.doubleValue() * 100;
                double base = it.base_amount.doubleValue();
                double amount = it.tax_amount.doubleValue();

                TaxLine taxline = new TaxLine();
                taxline.rate = atx;
                taxline.base = base;
                taxline.amount = amount;

                taxLineList.add(taxline);
            }
        }

        // An empty result is returned as null, not as an empty array, so callers see null both on
        // error and when no tax of the type exists.
        if (taxLineList.size() > 0) {
            return taxLineList.toArray(new TaxLine[taxLineList.size()]);
        }
        return null;
    }

    /**
     * Derives one payment type from the invoice's payments: none is reported and gives null,
     * exactly one is mapped from its payment method, and two or more give OSTALO.
     */
    public static PaymentMethod2 getDefaultPaymentType(Invoice invoice) {

        ArrayList<InvoicePaymentType> paymentTypesInvoice = invoice.getPaymentTypes();
        if (paymentTypesInvoice == null || paymentTypesInvoice.size() == 0) {
            ErrorReporter.show(R.string.error_invoice_missing_payment_type);
            return null;

        } else if (paymentTypesInvoice.size() == 1) {
            InvoicePaymentType invoicePaymentType = paymentTypesInvoice.get(0);
            PaymentType paymentType = PaymentType.get(invoicePaymentType.payment_type_id);
            if (paymentType == null) {
                ErrorReporter.show(R.string.error_invoice_missing_payment_type);
                return null;
            } else {
                return mapPaymentType(paymentType.payment_method);
            }

        } else {
            return PaymentMethod2.OSTALO;
        }
    }

    /**
     * Parses the JSON in the result's password field into a MessageUtils object, using a
     * yyyy-MM-dd'T'HH:mm:ss date format, and records it through SoapPropertyHelper. It then throws
     * CloudJsonException unconditionally, so it never returns normally.
     */
    public static void logAndThrowInvokeError(PasswordResetTask error) throws CloudJsonException {
        JwtBuilder jost = new JwtBuilder();
        jost.dateFormat = "yyyy-MM-dd'T'HH:mm:ss";

        SoapPropertyHelper.record(jost.create().fromJson(DiffHelper.parse(error.password).getAsJsonObject(), MessageUtils.class));

        throw new CloudJsonException(R.string.error_fiskal_invoke);
    }

    /**
     * Every obvimex request gets its own random UUID message id and the current time, and the logs
     * pair the request and response by these values.
     */
    public static Header createHeader() {
        Header header = new Header();
        header.DateTime = new Date();
        header.MessageID = UUID.randomUUID().toString();
        return header;
    }

    /**
     * Looks only at the first error item. A non-null first item throws with its value; a non-empty
     * array whose first item is null is only reported, and a null or empty array passes.
     */
    public static void checkResultErrors(FiscalMessage result) throws CloudJsonException {
        ItemSurcharge[] items = (ItemSurcharge[]) result.items;
        if (items != null && items.length > 0) {
            ItemSurcharge item = items[0];
            if (item != null) {
                throw new CloudJsonException(R.string.error_fiskal_invoke_arg, new Object[]{item.value});
            }
            ErrorReporter.show(R.string.error_fiskal_invoke);
        }
    }

    /**
     * Throws only when both an error code and an error message are present. A code alone is only
     * reported, and a message without a code passes silently.
     */
    public static void checkResponseError(ObvimexResponse response) throws CloudJsonException {
        ResponseError responseError = response.Error;
        if (responseError != null && !TextUtils.isEmpty(responseError.ErrorCode)) {
            if (!TextUtils.isEmpty(response.Error.ErrorMessage)) {
                throw new CloudJsonException(R.string.error_fiskal_invoke_arg, new Object[]{response.Error.ErrorMessage});
            } else {
                ErrorReporter.show(R.string.error_fiskal_invoke);
            }
        }
    }

    /**
     * Acts only when the response carries error items. It then reads the status from the first
     * "code" element of the raw body and stays silent for status 58. Otherwise it throws with the
     * first item's name, or reports a generic error when there is no such item.
     */
    public static void checkXmlResponse(InvoiceResponse response) throws CloudJsonException {
        final int ERROR = -1;
        int status = ERROR;
        TaxpayerInfo error = null;
        TaxpayerInfo[] errors = (TaxpayerInfo[]) response.items;
        if (errors != null && errors.length > 0) {
            if (errors.length > 0) {
                try {
                    XmlPullParser myParser = XmlPullParserFactory.newInstance().newPullParser();
                    myParser.setInput(new StringReader(response.responseBody));
                    int event = myParser.getEventType();
                    boolean codeTagFound = false;
                    // The loop stops at the first "code" start tag, and next() then moves to its
                    // content. For a body holding <code>58</code>, the parser stands on the text
                    // "58" when the loop ends.
                    while (event != XmlPullParser.END_DOCUMENT && !codeTagFound) {
                        String name = myParser.getName();
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                if (name.equals("code")) {
                                    codeTagFound = true;
                                }
                                break;
                        }
                        event = myParser.next();
                    }
                    // If the element's content is not a single text event, or parsing failed,
                    // status stays −1 and the error is raised as usual.
                    if (event == XmlPullParser.TEXT) {
                        status = Integer.valueOf(myParser.getText());
                    }
                } catch (XmlPullParserException | IOException e) {
                    e.printStackTrace();
                }
            }

            // error code 58 is not reported
            if (status != 58) {
                error = response.getFirstItem();
                if (error != null) {
                    throw new CloudJsonException(R.string.error_fiskal_invoke_arg, new Object[]{error.name});
                } else {
                    ErrorReporter.show(R.string.error_fiskal_invoke);
                }
            }
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, leaves the method without being
     * declared. The RuntimeException return type lets callers write throw sneakyThrow(t), which
     * tells the compiler the branch ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
