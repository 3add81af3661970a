/*
 * Prints an internal document either as a full receipt for one document or as a single
 * total-discount line for a period. In mode 1 the constructor loads the document, rejects other
 * document types and collects its item rows into an item section and a signature section.
 * printFenraTor (narrow and medium widths) and the wide branch of printWide then write the same
 * header, company, unit, document and partner data around those sections, followed by the note,
 * custom texts and footer. In mode 0 the default constructor leaves the fields empty, and
 * loadTurnover must run before any print call to compute discountTotal for a date range.
 * preparePreview copies the builder's text into the static buffer shared by every
 * BaseReportPrinter, and print fills that buffer before handing the report to the driver.
 */
package report;

import app.holder.ErrorReporter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;

import app.print2.PdfException;
import app.core.AppException;
import app.fiscal2.MoneyAmount;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.PaymentMethod3;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.util.FormatUtils;
import app.solver.StringUtil;
import printer.device.PrinterDevice;
import util.SoapPropertyHelper;
import app.text.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import si.a1.blagajna.R;

/**
 * Fields hold different types per mode. In mode 1, invoice is an Invoice, discountTotal a
 * TaxReportPrinter (kind 2, items with quantity and measure) and itemsSection a CashDepositReport (the signature block). In mode 0, after loadTurnover, all three are
 * MoneyAmount values. Every cast in the print methods relies on this pairing, so a mode-1 path run
 * on a mode-0 report fails with ClassCastException.
 */
@SuppressWarnings("unchecked")
public  final class InternalInvoiceReport extends BaseReportPrinter  implements Printer2 {
	// 0: total discount over a period, 1: single internal document
	public final int mode;
	
	/**
	 * In mode 0 this ends as the sum of the pre-discount line amounts (original price times
	 * quantity) over the period.
	 */
	public Object invoice;
	/**
	 * In mode 0 this is that original sum minus the discounted sum, rounded to currency scale, and
	 * it is the only field the mode-0 print branches read.
	 */
	public Object discountTotal;
	/**
	 * In mode 0 this ends as the header total of the last row read, or ZERO when the period has no
	 * rows.
	 */
	public Object itemsSection; 
	
	//--------------------------------------------------------------------------------------------------------------------------------------------	
	public InternalInvoiceReport() {
		super();
		// All three fields stay null here, so loadTurnover has to run before any print method
		// casts discountTotal.
		this.mode = 0;
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------------
	public InternalInvoiceReport(Long invoiceId)  {
		super();
		this.mode = 1;
		// The document must exist, because the type check below dereferences the result straight
		// away.
		invoice = Invoice.get(invoiceId);
		// Only internal documents are accepted; any other type ends construction through the error
		// reporter.
		if (((Invoice)invoice).invoice_type != DocumentType2.INTERNAL) {
			// raise() does not return normally
			ErrorReporter.raise(R.string.error_invoice_invalid_type);
			throw null;
		}
		// The rows list and both totals are set before the loop so that the first add and the
		// first totalBase.add have a non-null target.
		discountTotal = new TaxReportPrinter(2);
		((TaxReportPrinter)discountTotal).rows = new ArrayList<>();
		((TaxReportPrinter)discountTotal).totalTax = MoneyAmount.ZERO;
		((TaxReportPrinter)discountTotal).totalBase = MoneyAmount.ZERO;

		new DecimalFormat("#0.0#");
		
		// The id is the only bound parameter, and the same array serves both queries below.
		String[] params = {Long.toString(invoiceId)};
		CursorUtils.ensureInitialized();
		DbSession dbSession = DbSession.getInstance();
		// The join repeats the header columns on every item row; quantity times price is computed
		// in SQL, giving per-line amounts both before and after the discount.
		String query = "SELECT ii.product_name, ii.quantity, ii.price_with_tax, ii.original_price_with_tax, "+
						"       ii.total_price_with_tax amount_with_tax, "+
						"       ii.quantity * ii.price_with_tax amount_with_tax_calculated, "+
						"       ii.quantity * ii.original_price_with_tax original_amount_with_tax, "+
						"       ii.discount_factor, "+
						"       ii.measure_ref, "+
						"\t\t  i.discount_factor as invoice_discount_factor, "+
						"\t\t  ii.tax_factor,"+
						"\t\t  ii.original_price,"+
						"\t\t  ii.price,"+
						"\t\t  ii.acNote,"+
						"\t\t  ii.quantity * ii.price amount, "+
						"\t\t  i.total_amount_with_tax total_amount_with_tax "+ 
						"  FROM tRA_Move i "+ 
						"  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id"+
						" WHERE i.invoice_id=? ";
  	
		Cursor c = dbSession.getOpenDatabase().rawQuery(query, params);
						
		MoneyAmount totalAmount = MoneyAmount.ZERO;
		PrinterDevice reportItem = null;
		// moveToFirst returns false on an empty result, so a document without items leaves rows
		// empty and both totals at ZERO.
		for (boolean next = c.moveToFirst(); next; next = c.moveToNext()) {
			// A PrinterDevice serves only as a row holder: name holds the product name, address
			// the measure reference and connection the quantity.
			reportItem = new PrinterDevice();
			reportItem.name = c.getString(c.getColumnIndex("product_name"));
			reportItem.address = c.getString(c.getColumnIndex("measure_ref"));
			reportItem.connection = CursorUtils.getAmount(c, "quantity");
			CursorUtils.getAmount(c, "original_price_with_tax");
			CursorUtils.getAmount(c, "price_with_tax");						
			CursorUtils.getAmount(c, "amount_with_tax");
			CursorUtils.getAmount(c, "discount_factor");
			CursorUtils.getAmount(c, "invoice_discount_factor");
			c.getString(c.getColumnIndex("tax_factor"));
			CursorUtils.getAmount(c, "original_price");
			CursorUtils.getAmount(c, "price");
			CursorUtils.getAmount(c, "amount").divideRounded6(MoneyAmount.ONE_MILLION);
			c.getString(c.getColumnIndex("acNote"));
			
			((TaxReportPrinter)discountTotal).rows.add(reportItem);
			((TaxReportPrinter)discountTotal).totalTax = CursorUtils.getAmount(c, "total_amount_with_tax");
			// Each raw line amount is divided by MoneyAmount.ONE_MILLION with six-decimal rounding
			// before it is summed, so totalAmount and totalBase share one scale.
			totalAmount = totalAmount.add(CursorUtils.getAmount(c, "amount_with_tax_calculated").divideRounded6(MoneyAmount.ONE_MILLION));
			((TaxReportPrinter)discountTotal).totalBase = ((TaxReportPrinter)discountTotal).totalBase.add(CursorUtils.getAmount(c, "original_amount_with_tax").divideRounded6(MoneyAmount.ONE_MILLION));
		}
		// The first cursor is closed before the variable is reused for the second query.
		c.close();
		
		// The inner join yields no row for a document without a partner, in which case moveToFirst
		// is false.
		query = "SELECT is_in_pdv "+ 
				" FROM tRA_Move i "+ 
				" JOIN tRA_SetSubj p ON i.partner_id = p.partner_id "+
				" WHERE i.invoice_id = ? ";
		c = dbSession.getOpenDatabase().rawQuery(query, params);
		if (c.moveToFirst()) {
			CursorUtils.getBoolean(c, "is_in_pdv");
		}
		c.close();
		((TaxReportPrinter)discountTotal).totalBase.subtract(totalAmount).roundToCurrencyScale();
		((TaxReportPrinter)discountTotal).totalTax.subtract(totalAmount).roundToSixDecimals();
		// The signature section is built from the same document and printed after the item
		// section.
		itemsSection  = new CashDepositReport((Invoice)invoice, 2);
		
	}
	
	//--------------------------------------------------------------------------------------------------------------------------------------------	
	/**
	 * Loads the discount total of all documents in the given period.
	 */
	public void loadTurnover(Date from, Date to) {
		// Both accumulators start from ZERO on every call, so calling loadTurnover again does not
		// add to an earlier period.
		MoneyAmount totalAmount = MoneyAmount.ZERO;
		invoice = totalAmount;
		itemsSection = totalAmount;	
				
		// Both bounds are formatted as SQL date-times and the WHERE clause includes both ends.
		String[] params = {FormatUtils.formatSqlDateTime(from),FormatUtils.formatSqlDateTime(to)};
		// The inner join to tRA_SetItem keeps only items whose product row exists, and the two
		// appended Invoice fragments narrow the documents counted.
		String query = "SELECT ii.quantity * ii.price_with_tax amount_with_tax_calculated, "+
						"       ii.quantity * ii.original_price_with_tax original_amount_with_tax, "+
						"\t\t  i.total_amount_with_tax total_amount_with_tax "+ 
						"  FROM tRA_Move i "+ 
						"  JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id "+
						"  JOIN tRA_SetItem p ON p.product_id=ii.product_id "+
						"  WHERE i.invoice_uts >= ? AND i.invoice_uts <= ?  "+
						Invoice.sqlExcludeReplacedByCorrectiveForReport()+
						Invoice.sqlExcludeCorrectiveInvoicesFromTurnover();
		CursorUtils.ensureInitialized();
		SQLiteDatabase db = DbSession.getInstance().getOpenDatabase(); 
  	
		Cursor c = db.rawQuery(query, params);
						
		// The finally block closes the cursor even when reading a column throws.
		try {
	        boolean next = c.moveToFirst();
			for (; next; next = c.moveToNext()) {
				itemsSection = CursorUtils.getAmount(c, "total_amount_with_tax");
				// totalAmount sums the discounted line amounts at the same one-million scale used
				// for the original amounts.
				totalAmount = totalAmount.add(CursorUtils.getAmount(c, "amount_with_tax_calculated").divideRounded6(MoneyAmount.ONE_MILLION));
				invoice = ((MoneyAmount) invoice).add(CursorUtils.getAmount(c, "original_amount_with_tax").divideRounded6(MoneyAmount.ONE_MILLION));
			}
		} finally {
			c.close();
		}
		
		// For example, an original sum of 100.00 and a discounted sum of 85.50 give a discount of
		// 14.50.
		discountTotal = ((MoneyAmount) invoice).subtract(totalAmount).roundToCurrencyScale();
		((MoneyAmount)itemsSection).subtract(totalAmount).roundToSixDecimals();	    	
	}
	
	
  // ------------------------------------------------------------------------------------------------------------------
  @Override
  public void preparePreview(ReportBuilder report) {    
	  // setLength(0) clears the shared static buffer first, so the preview holds only this
	  // report's text and not a previous report's.
	  report.logBuffer();
      BaseReportPrinter.buffer.setLength(0);
      BaseReportPrinter.buffer.append(report.buffer.toString());
  }

  // ------------------------------------------------------------------------------------------------------------------
  @Override
  public void print(ReportBuilder report) throws PdfException {
	// The preview buffer is filled before the driver prints the same builder.
	preparePreview(report);	
	new androidx.emoji2.text.PrinterDriver(12).print(report, 2);
  }

	public static void writeTaxId(ReportBuilder report, boolean invoiceIsTaxed) {
		// Prints the company tax id from configuration, labelled by whether the document is taxed.
		Date activationDate = FiscalConfig.croatiaDeadline;

		String taxId = ConfigStore.getString("company_oib");
		// For Slovenia with VAT registration the id gets an "SI " prefix unless it already
		// contains "SI"; for example 12345678 prints as "SI 12345678".
		if (FiscalConfig.getCountry() == Country2.SLOVENIA && ConfigStore.getBoolean("company_vat") &&
				!taxId.contains("SI")){
			taxId = "SI " + taxId;
		}
		int taxIdLabel = invoiceIsTaxed ? R.string.report_tax_id2 : R.string.report_tax_id;
		report.printLine(PantheonRAApplication.instance.getString(taxIdLabel) + ": " + taxId);
	}
	
  @Override
  public final void printNarrow(ReportBuilder output) {
	// Mode 0 prints only the framed discount line with a 20-character amount field; any other mode
	// prints the full document through printFenraTor.
	switch (this.mode) {
		case 0: 			
			output.addSingleLine();
			output.printTrimmed(output.formatAmountLine(PantheonRAApplication.instance.getString(R.string.report_total_discount).toUpperCase(), (MoneyAmount)discountTotal, 20));
			output.addDoubleLine();
			break;
		default:
			printFenraTor(output);
			break;
	}
  }
  
  @Override
  public final void printMedium(ReportBuilder output) {
	// Same output as printNarrow for both modes.
	switch (this.mode) {
		case 0: 			
			output.addSingleLine();
			output.printTrimmed(output.formatAmountLine(PantheonRAApplication.instance.getString(R.string.report_total_discount).toUpperCase(), (MoneyAmount)discountTotal,20));
			output.addDoubleLine();			
			break;
		default:
			printFenraTor(output);
			break;
	}
  }
  
  @Override
  public final void printWide(ReportBuilder output) {
	// Mode 0 uses a 40-character amount field here; the default branch builds a two-block layout
	// instead of the single column printFenraTor writes.
	switch (this.mode) {
		case 0: 			
			output.addSingleLine();
			output.printTrimmed(output.formatAmountLine(PantheonRAApplication.instance.getString(R.string.report_total_discount).toUpperCase(), (MoneyAmount)discountTotal,40));
			output.addDoubleLine();				
			break;
		default:
			{
				Invoice invoice = (Invoice) this.invoice;

				Date activationDate = FiscalConfig.croatiaDeadline;

				String header = ConfigStore.getString("printer_bill_header");
				if (!FormatUtils.isBlank(header)){					
                        // In the wide layout the configured header and footer are assigned to the
                        // output, not printed inline as printFenraTor does.
                        output.header = header;
                }
				output.printLine(ConfigStore.getString("company_name"));
				output.printLine(companyAddress());
				// The account is printed without a label here, and only when some payment uses the
				// account method and the configured value is non-empty.
				if (hasBankAccountPayment() && !TextUtils.isEmpty(ConfigStore.getString("company_bank_account"))) {
					output.printLine(ConfigStore.getString("company_bank_account"));
				}
				// The label follows the document's VAT flag, not the company's.
				writeTaxId(output, invoice.is_in_pdv);
				CompanyUnit companyUnit = FiscalConfig.getCompanyUnit();
				// " - " stands in when no company unit is configured.
				StringUtils.appendAndPrint(new StringBuilder(PantheonRAApplication.instance.getString(R.string.report_company_unit_ref)), companyUnit == null ? " - " : companyUnit.company_unit_ref, output);
				output.printLine(companyUnit == null ? null : companyUnit.description);
				output.printLine(companyUnit != null ? companyUnit.getAddressLine() : null);
				output.printLine("");
				// The partner block and the document block added below are printed together as one
				// string from this layout.
				androidx.room.MultiPurposeHolder layout = new androidx.room.MultiPurposeHolder((byte) 0, 7);

				// Each partner line ends with a newline except the last town line; the text stays
				// empty when there is no partner, and the block is still added.
				StringBuilder info = new StringBuilder();
				Long partner_id = invoice.partner_id;
				if (partner_id != null) {
					Partner partner = Partner.get(partner_id);
					SoapPropertyHelper.appendResource(PantheonRAApplication.instance, R.string.report_partner2, info, "\n");
					String line = partner.name;
					if (line != null) {
						info.append(line).append("\n");
					}
					if (partner.oib != null) {
						int txIdCode;
						// VAT-registered partners get the second tax-id label, the same rule
						// writeTaxId applies to the document.
						if (partner.is_vat) {
							txIdCode = R.string.report_tax_id2;
						}else{
							txIdCode = R.string.report_tax_id;
						}
						SoapPropertyHelper.appendResource(PantheonRAApplication.instance, txIdCode, info, " ");
						info.append(partner.oib).append("\n");
					}
					line = partner.street;
					if (line != null) {
						if (partner.street_num != null) {
							// The street number follows the street after one space.
							line = StringUtil.builderOf(line, " ").append(partner.street_num).toString();
						}
						info.append(line).append("\n");
					}
					line = partner.town;
					if (line != null) {
						if (partner.zip_code != null) {
							// The zip code goes before the town, joined by a space.
							line = SoapPropertyHelper.concat(new StringBuilder(), partner.zip_code, " ", line);
						}
						info.append(line);
					}
				}
				// Left block, 40 characters wide.
				layout.addBlock(40, 5, info.toString());

				// The right block lists document number, optional order number, date, delivery and
				// payment dates, place, device and operator.
				StringBuilder infoRight = new StringBuilder();
				PosDevice posDevice = FiscalConfig.getPosDevice();
				infoRight.append(PantheonRAApplication.instance.getString(R.string.report_internal_document_number)).append(invoice.invoice_ref).append("\n");
				if (invoice.order_number != null) {
					infoRight.append(PantheonRAApplication.instance.getString(R.string.report_order_number)).append(invoice.order_number).append("\n");
				}
				infoRight.append(PantheonRAApplication.instance.getString(R.string.report_date)).append(FormatUtils.formatDisplayDateTime(invoice.invoice_uts)).append("\n");
				// Here delivery and payment dates need only a partner. printFenraTor also
				// requires an account payment.
				if (invoice.partner_id != null) {
					if (invoice.delivery_uts != null) {
						infoRight.append(PantheonRAApplication.instance.getString(R.string.report_delivery_date)).append(FormatUtils.formatDisplayDate(invoice.delivery_uts)).append("\n");
					}
					if (invoice.payment_uts != null) {
						infoRight.append(PantheonRAApplication.instance.getString(R.string.report_payment_date)).append(FormatUtils.formatDisplayDate(invoice.payment_uts)).append("\n");
					}
				}
				if (companyUnit != null && !TextUtils.isEmpty(companyUnit.town)) {
					infoRight.append(PantheonRAApplication.instance.getString(R.string.report_place)).append(companyUnit.town).append("\n");
				}
				SoapPropertyHelper.appendResource(PantheonRAApplication.instance, R.string.report_device_number, infoRight, ": ");
				infoRight.append(posDevice == null ? "-" : posDevice.device_number).append("\n");
				SoapPropertyHelper.appendResource(PantheonRAApplication.instance, R.string.report_operator, infoRight, ": ");
				// The operator name ends the right block, which is 35 characters wide.
				layout.addBlock(35, 0, infoRight.append(User.get(invoice.user_id).getUserName()).toString());
				output.printLine(layout.toString());
				output.printLine("");
				
				((TaxReportPrinter)discountTotal).printByWidth(output);
				
				// A blank line separates the item section from the signature section.
				output.printLine("");
				((CashDepositReport)itemsSection).printByWidth(output);
				
				output.printLine("");
				
				// The note is framed by single lines and skipped when blank.
				if (!FormatUtils.isBlank(invoice.note)) {
					output.addSingleLine();
					output.printLine(invoice.note);
					output.addSingleLine();
				}
				_printCustomTexts(output);
				String footer = ConfigStore.getString("printer_bill_footer");
				if (!FormatUtils.isBlank(footer)){					
                        // The footer is assigned to the builder, while printFenraTor prints it
                        // inline.
                        output.footer = footer;
                }		
				
				output.addSingleLine();
				output.printTrimmedWrapped(PantheonRAApplication.instance.getString(R.string.report_copiright_notice));
			}
			break;
	}
  }
  
  //Get the name of the docs being printed
  @Override
  public String getFilename() {
    // Slashes and backslashes in the reference become underscores, so "7/A" gives "internal_7_A".
    String filename;
    try {
    	filename = "internal_" + (((Invoice)invoice)).invoice_ref.replace("/", "_").replace("\\", "_");
    }catch (Exception e) {
    	// Any exception falls back to a fixed name, including the ClassCastException from a mode-0
    	// report, whose invoice field is a MoneyAmount.
    	filename = "internal";
    }
    return filename;
  }
  
  /**
   * Returns true at the first payment whose type uses the account method, and false when the
   * document has no payments.
   */
  public  boolean hasBankAccountPayment() {
		Invoice invoice = (Invoice) this.invoice;
		for(InvoicePaymentType payment : invoice.getPaymentTypes()) {
			if (PaymentType.get(payment.payment_type_id).payment_method == PaymentMethod3.ACCOUNT){
					return true; 
			}
		}
		return false;
	}
  
  /**
   * Prints each configured text whose document types include this document's type and whose
   * payment types match a payment on the document.
   */
  public void _printCustomTexts(ReportBuilder output) {
		Invoice invoice = (Invoice) this.invoice;
		final ArrayList<PrintText> texts = PrintText.query();
		for(PrintText text : texts){
			try {
				if (text.getInvoiceTypes().contains(invoice.invoice_type)) {
					ArrayList<InvoicePaymentType> payments = invoice.getPaymentTypes();
					ArrayList<PaymentType> textPaymentTypes = text.getPaymentTypes();
					MainLoop:
					for (InvoicePaymentType payment :  payments) {
						// Only the first matching payment is considered, so each text is printed
						// at most once however many payments match.
						if(textPaymentTypes.contains(PaymentType.get(payment.payment_type_id))){ 
							// 1: only canceled, 2: only not canceled, 3: always
							byte canceled = text.getCanceled();
							// For example, a text with value 2 prints on a document that is not
							// canceled and is skipped once the document is canceled; texts marked
							// to show as a note are never printed here.
							if ((canceled == 1 && invoice.is_canceled
									|| canceled == 2 && !invoice.is_canceled
									|| canceled == 3)
									&& !text.getShowAsNote()) {
								output.printLine(text.text);
							}
							break MainLoop;
						}
					}
				}
			}catch(AppException e){
				// A text that fails to parse is logged and skipped, and the loop continues with
				// the next text.
				Log.error("ReportCompleteInvoice","error parsing data from printtext");
			}
		}
	}

	/**
	 * Single-column layout for narrow and medium widths; the header, title and footer are printed
	 * inline.
	 */
	public void printFenraTor(ReportBuilder output){
		Invoice invoice = (Invoice) this.invoice;
		   
		Date activationDate = FiscalConfig.croatiaDeadline;
		   
		String header = ConfigStore.getString("printer_bill_header");
		if (!FormatUtils.isBlank(header)) {
			// A blank line separates a non-blank header from the title.
			output.printTrimmedWrapped(header);   
			output.printLine("");
		}
		output.printTrimmedWrapped(PantheonRAApplication.instance.getString(R.string.report_title_internal_document).toUpperCase());
		output.printLine("");
		   
		output.printLine(ConfigStore.getString("company_name"));
		output.printLine(companyAddress());
		// Unlike the wide layout, the account here carries its abbreviation label.
		if (hasBankAccountPayment() && !TextUtils.isEmpty(ConfigStore.getString("company_bank_account"))) {
			output.printLine(PantheonRAApplication.instance.getString(R.string.report_bank_account_abbreviation)+": "+ConfigStore.getString("company_bank_account"));
		}
		writeTaxId(output, invoice.is_in_pdv);
		   
		// The company id line is printed only when the configured value is not null.
		if (ConfigStore.getString("company_mb") != null) {
			output.printLine(PantheonRAApplication.instance.getString(R.string.report_company_id)+" "+ConfigStore.getString("company_mb"));
		}

		CompanyUnit companyUnit = FiscalConfig.getCompanyUnit();
		StringUtils.appendAndPrint(new StringBuilder(PantheonRAApplication.instance.getString(R.string.report_company_unit_ref)), companyUnit == null ? " - " : companyUnit.company_unit_ref, output);
		output.printLine(companyUnit == null ? null : companyUnit.description);
		output.printLine(companyUnit != null ? companyUnit.getAddressLine() : null);
		output.printLine("");

		output.printLine(PantheonRAApplication.instance.getString(R.string.report_internal_document_number)+invoice.invoice_ref);
		output.printLine(PantheonRAApplication.instance.getString(R.string.report_date)+FormatUtils.formatDisplayDateTime(invoice.invoice_uts));
		   
		if (invoice.order_number != null) {
				StringUtils.appendAndPrint(new StringBuilder(PantheonRAApplication.instance.getString(R.string.report_order_number)), invoice.order_number, output);

		}
		// Here delivery and payment dates also need an account payment, not just a partner.
		if (invoice.partner_id != null && hasBankAccountPayment()) {
			if (invoice.delivery_uts != null){
				output.printLine(PantheonRAApplication.instance.getString(R.string.report_delivery_date)+FormatUtils.formatDisplayDate(invoice.delivery_uts));
					   
			}
			if (invoice.payment_uts != null){
				output.printLine(PantheonRAApplication.instance.getString(R.string.report_payment_date)+FormatUtils.formatDisplayDate(invoice.payment_uts));

			}
		}
		   
		if (companyUnit != null && !TextUtils.isEmpty(companyUnit.town))  {
			StringUtils.appendAndPrint(new StringBuilder(PantheonRAApplication.instance.getString(R.string.report_place)), companyUnit.town, output);
		}
		final String operator = User.get(invoice.user_id).getUserName();
		PosDevice posDevice = FiscalConfig.getPosDevice();
		// device number on the left, operator aligned to the right edge
		LineFormatter layout = new LineFormatter(output, new Integer[]{0, output.width - (PantheonRAApplication.instance.getString(R.string.report_operator)+":"+operator).length()});
		layout.setAlignment(0, 1);
		StringBuilder deviceLine = new StringBuilder();
		SoapPropertyHelper.appendResource(PantheonRAApplication.instance, R.string.report_device_number, deviceLine, " ");
		layout.printColumns(deviceLine.append(posDevice == null ? "-" : posDevice.device_number).toString(), PantheonRAApplication.instance.getString(R.string.report_operator)+":"+operator);
		// The partner block is printed only for documents with a partner.
		if (invoice.partner_id != null) {
			output.printLine("");

			Partner partner = Partner.get(invoice.partner_id);
			output.printLine(PantheonRAApplication.instance.getString(R.string.report_partner2));
			String line = partner.name;
			if (line != null) {
				// printChunks is used for partner lines, which may be longer than the width.
				output.printChunks(line);
			}
			if (partner.oib != null) {
					StringBuilder stringBuilder = new StringBuilder();
					int txIdCode;
					if (partner.is_vat){
						txIdCode = R.string.report_tax_id2;
					}else{
						txIdCode = R.string.report_tax_id;
					}
					
					SoapPropertyHelper.appendResource(PantheonRAApplication.instance, txIdCode, stringBuilder, " ");
					StringUtils.appendAndPrint(stringBuilder, partner.oib, output);

			}
			line = partner.street;
			if (line !=  null ){
				if (partner.street_num != null) {
					line = StringUtil.builderOf(line, " ").append( partner.street_num).toString();
				}
				output.printChunks(line);
			}
			line = partner.town;
			if (line != null) {
				if (partner.zip_code != null) {
					line = SoapPropertyHelper.concat(new StringBuilder(), partner.zip_code, " ", line);
				}
				output.printChunks(line);
			}
			// The transaction reference is "00 ", the partner code without its first character, a
			// dash, the document number padded to five digits and the document year; for example
			// code "K77" and number 42 give "00 77-00042" followed by the year.
			if (hasBankAccountPayment()){
				StringBuilder bbf = new StringBuilder();
				bbf.append("00 ");
				if(invoice.partner_id != null){
					bbf.append(partner.code.substring(1));
					bbf.append("-");
				}
				// Locale.US keeps the padded digits ASCII whatever the device locale.
				bbf.append(String.format(Locale.US,"%05d", invoice.invoice_num));
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(invoice.invoice_uts);
				bbf.append(calendar.get(Calendar.YEAR));
				output.printLine(PantheonRAApplication.instance.getString(R.string.report_transaction_id)+bbf.toString());
			}
		}
		   
		// The item section and the signature section are printed in that order, each preceded by a
		// blank line.
		output.printLine("");
		((TaxReportPrinter)discountTotal).printByWidth(output);
		output.printLine("");
		((CashDepositReport)itemsSection).printByWidth(output);
		output.printLine("");
		// The note is framed by single lines, the same as in the wide layout.
		if (!FormatUtils.isBlank(invoice.note)) {
		output.addSingleLine();
		output.printLine(invoice.note);
		output.addSingleLine();
		}

		// Custom texts follow the note and come before the footer.
		_printCustomTexts(output);
		
		String footer = ConfigStore.getString("printer_bill_footer");
		// A non-blank footer is printed inline after a blank line.
		if (!FormatUtils.isBlank(footer)) {
			output.printLine("");
			output.printTrimmedWrapped(footer);
		}
		   
		output.addSingleLine();
		output.printTrimmedWrapped(PantheonRAApplication.instance.getString(R.string.report_copiright_notice));
	}
}
