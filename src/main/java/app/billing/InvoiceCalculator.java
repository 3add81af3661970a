/*
 * Keeps invoice and order line prices, header totals and per-tax records consistent under one of
 * several calculation schemes chosen by mathType, and cross-checks stored invoice totals against
 * SQL aggregates. The item editors (applyDiscount, applyOriginalPrice, applyPriceWithTax,
 * applyItemQuantity and the quantity setters) convert between gross and net unit prices through
 * calculateNetPrice and calculateGrossPrice. Their tax factor is the sum of the item's tax group
 * factors, with VAT left out when pdvEnabled is false. recalculateInvoice and recalculateOrder
 * rebuild header totals from the stored line totals, collect changed entities in a dirty set and
 * persist them, optionally inside a DbSession transaction. The checkInvoiceCalculations paths
 * rerun aggregates over the saved rows, compare them with the header within a configured
 * tolerance, and throw CloudJsonException on a mismatch.
 */
package app.billing;

import app.config.FiscalConfig;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.enums.TaxType;
import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;
import app.holder.ErrorReporter;
import app.tax2.TaxData;
import app.tax3.TaxPair;
import app.util.FormatUtils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoiceTax;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.monitor.Log;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import si.a1.blagajna.R;

/**
 * Instance state is just mathType and pdvEnabled. Most public methods switch on mathType, with
 * values 0 to 4 handled explicitly and any other value taking the default branch.
 */
public final class InvoiceCalculator {

	/**
	 * Yields one row for an invoice that has at least one item: the header net total minus the
	 * fee, the header gross total, and three sums over the items. Because of the inner JOIN, an
	 * invoice without item rows yields no row, which callers treat as an error or a special case.
	 * Callers divide calc_total and calc_total_with_tax by MoneyAmount.ONE_MILLION, while
	 * calc_total_with_tax2 sums the stored line totals and is the value the gross comparison uses.
	 */
	private static final String ITEM_CHECK_SQL =
			"SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount" +
					"      ,i.total_amount_with_tax invoice_amount_with_tax" +
					"      ,SUM(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0))) calc_total" +
					"       ,SUM(ii.quantity * ii.price_with_tax) calc_total_with_tax" +
					"       ,SUM(ii.total_price_with_tax) calc_total_with_tax2" +
					"   FROM tRA_Move i" +
					"   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id" +
					"  WHERE i.invoice_id=?" +
					"  GROUP BY i.total_amount, i.total_amount_with_tax";

	/**
	 * Returns at most one row because it is grouped by invoice: the stored total_tax, the tax
	 * implied by header gross minus net, and the sum of the invoice's tax rows. With no tax rows
	 * the inner JOIN returns nothing, and the tax comparison does not run.
	 */
	private static final String TAX_CHECK_SQL =
			"SELECT i.total_tax" +
					"    ,i.total_amount_with_tax - i.total_amount AS tax_calculated" +
					"    ,sum(it.tax_amount) AS tax_from_taxes" +
					" FROM tRA_Move i" +
					" INNER JOIN tRA_MoveTax it ON i.invoice_id = it.invoice_id" +
					" WHERE i.invoice_id = ?" +
					" GROUP BY i.invoice_id ";

	/**
	 * Returns at most one row per invoice: the header gross total, the header paid amount, and the
	 * sums of payment amounts and returns, with a null return counted as zero. An invoice without
	 * payment rows produces no row, so no payment comparison runs for it.
	 */
	private static final String PAYMENT_CHECK_SQL =
			"SELECT i.total_amount_with_tax as total_amount" +
					"    ,i.paid_amount AS paid_amount" +
					"    ,sum(ipt.amount) AS payment_amount" +
					"    ,sum(coalesce(ipt.return_amount, 0)) AS return_amount" +
					" FROM tRA_Move i" +
					" INNER JOIN tRA_MoveCash ipt ON i.invoice_id = ipt.invoice_id" +
					" WHERE i.invoice_id = ?" +
					" GROUP BY i.invoice_id ";

	/**
	 * Selects the calculation scheme for every branching method. It is final, so an instance never
	 * changes scheme, and code that needs another scheme builds a new instance, as the mathType 4
	 * price branches do.
	 */
	public final int mathType;
	/**
	 * When false, taxes of type TaxType.PDV are left out of every tax factor and tax breakdown,
	 * and recalculated headers get is_in_pdv set to false. The field is public and mutable, so a
	 * change applies to all later calls on the same instance.
	 */
	public boolean pdvEnabled;

	/**
	 * Both switch branches store pdvEnabled in the same way.
	 */
	public InvoiceCalculator(int mathType, boolean pdvEnabled) {
		this.mathType = mathType;
		switch (mathType) {
			case 6:
				this.pdvEnabled = pdvEnabled;
				return;
			default:
				this.pdvEnabled = pdvEnabled;
				new SparseArray<>();
				return;
		}
	}

	/**
	 * Leaves pdvEnabled at its Java default of false, so an instance built this way excludes VAT
	 * from all factors.
	 */
	public InvoiceCalculator(int mathType) {
		this.mathType = mathType;
	}

	/**
	 * Both sides are rounded to six decimals before comparing, so two amounts whose six-decimal
	 * roundings match count as equal even if they differ further out. Neither argument may be
	 * null.
	 */
	public static boolean amountsEqual(MoneyAmount a, MoneyAmount b) {
		return (a.roundToSixDecimals().isEqualTo(b.roundToSixDecimals()));
	}

	/**
	 * True when the absolute difference is at most the tolerance, with the bound included. For
	 * example, 10.00 against 10.004 with a tolerance of 0.01 gives a difference of 0.004, which
	 * passes, while 10.02 against 10.00 fails.
	 */
	public static boolean isWithinTolerance(MoneyAmount a, MoneyAmount b, double tolerance) {
		return !a.subtract(b).abs().isGreaterThan(tolerance);
	}

	/**
	 * Strips tax from a gross unit price: net = (gross - exempt - commission) / (1 + taxFactor) +
	 * exempt, rounded to currency scale. The exempt part passes through untaxed, and the
	 * commission is removed entirely. With gross 14.20, exempt 2.00, no commission and a factor of
	 * 0.22, (14.20 - 2.00) / 1.22 = 10.00, and adding 2.00 gives 12.00. Cases 0 to 3 and the
	 * default differ only in which sum*TaxFactor wrapper they call, and all of those wrappers
	 * share sumTaxFactor.
	 */
	public MoneyAmount calculateNetPrice(long taxIdGroup, MoneyAmount priceWithTax, MoneyAmount exempt, MoneyAmount priceCommission) {
		switch (mathType) {
			case 0: {
				// A null commission is treated as zero so that the subtraction below can run.
				priceCommission = priceCommission == null ? MoneyAmount.ZERO : priceCommission;
				MoneyAmount taxFactor = sumPantheonTaxFactor(Tax.queryByTaxGroupId(taxIdGroup));
				return priceWithTax.subtract(exempt).subtract(priceCommission).divideRounded15(MoneyAmount.ONE.add(taxFactor)).add(exempt).roundToCurrencyScale();
			}
			case 1: {
				priceCommission = priceCommission == null ? MoneyAmount.ZERO : priceCommission;
				MoneyAmount taxFactor = sumPantheonB2bTaxFactor(Tax.queryByTaxGroupId(taxIdGroup));
				return priceWithTax.subtract(exempt).subtract(priceCommission).divideRounded15(MoneyAmount.ONE.add(taxFactor)).add(exempt).roundToCurrencyScale();
			}
			case 2: {
				priceCommission = priceCommission == null ? MoneyAmount.ZERO : priceCommission;
				MoneyAmount taxFactor = sumMeTaxFactor(Tax.queryByTaxGroupId(taxIdGroup));
				return priceWithTax.subtract(exempt).subtract(priceCommission).divideRounded15(MoneyAmount.ONE.add(taxFactor)).add(exempt).roundToCurrencyScale();
			}
			case 3: {
				priceCommission = priceCommission == null ? MoneyAmount.ZERO : priceCommission;
				MoneyAmount taxFactor = sumRsTaxFactor(Tax.queryByTaxGroupId(taxIdGroup));
				return priceWithTax.subtract(exempt).subtract(priceCommission).divideRounded15(MoneyAmount.ONE.add(taxFactor)).add(exempt).roundToCurrencyScale();
			}
			case 4: {
				// Builds a helper instance with mathType 5 that carries this instance's
				// pdvEnabled. The factor comes from sumTaxFactorForGroup, which reads the group
				// from Tax.queryAllTaxesByGroupId instead of Tax.queryByTaxGroupId.
				InvoiceCalculator c = new InvoiceCalculator(5, pdvEnabled);
				MoneyAmount taxFactor = c.sumTaxFactorForGroup(taxIdGroup);
				// A null commission takes the branch that skips the commission subtraction;
				// otherwise the formula matches the other cases.
				return (priceCommission == null)
						? priceWithTax.subtract(exempt).divideRounded15(new MoneyAmount(1).add(taxFactor)).add(exempt).roundToCurrencyScale()
						: priceWithTax.subtract(exempt).subtract(priceCommission).divideRounded15(MoneyAmount.ONE.add(taxFactor)).add(exempt).roundToCurrencyScale();
			}
			default: {
				priceCommission = priceCommission == null ? MoneyAmount.ZERO : priceCommission;
				MoneyAmount taxFactor = sumStandardTaxFactor(Tax.queryByTaxGroupId(taxIdGroup));
				return priceWithTax.subtract(exempt).subtract(priceCommission).divideRounded15(MoneyAmount.ONE.add(taxFactor)).add(exempt).roundToCurrencyScale();
			}
		}
	}

	/**
	 * Inverse of calculateNetPrice: gross = commission + (net - exempt) * (1 + taxFactor) +
	 * exempt, rounded to currency scale. With net 12.00, exempt 2.00, no commission and a factor
	 * of 0.22, 10.00 * 1.22 = 12.20, and adding 2.00 gives 14.20. The commission is added on top
	 * untaxed.
	 */
	public MoneyAmount calculateGrossPrice(long taxIdGroup, MoneyAmount priceNet, MoneyAmount exempt, MoneyAmount priceCommission) {
		switch (mathType) {
			case 0: {
				priceCommission = priceCommission == null ? MoneyAmount.ZERO : priceCommission;
				MoneyAmount taxFactor = sumPantheonTaxFactor(Tax.queryByTaxGroupId(taxIdGroup));
				return priceCommission.add(priceNet.subtract(exempt).multiply(new MoneyAmount(1).add(taxFactor))).add(exempt).roundToCurrencyScale();
			}
			case 1: {
				priceCommission = priceCommission == null ? MoneyAmount.ZERO : priceCommission;
				MoneyAmount taxFactor = sumPantheonB2bTaxFactor(Tax.queryByTaxGroupId(taxIdGroup));
				return priceCommission.add(priceNet.subtract(exempt).multiply(new MoneyAmount(1).add(taxFactor))).add(exempt).roundToCurrencyScale();
			}
			case 2: {
				priceCommission = priceCommission == null ? MoneyAmount.ZERO : priceCommission;
				MoneyAmount taxFactor = sumMeTaxFactor(Tax.queryByTaxGroupId(taxIdGroup));
				return priceCommission.add(priceNet.subtract(exempt).multiply(new MoneyAmount(1).add(taxFactor))).add(exempt).roundToCurrencyScale();
			}
			case 3: {
				priceCommission = priceCommission == null ? MoneyAmount.ZERO : priceCommission;
				MoneyAmount taxFactor = sumRsTaxFactor(Tax.queryByTaxGroupId(taxIdGroup));
				return priceCommission.add(priceNet.subtract(exempt).multiply(new MoneyAmount(1).add(taxFactor))).add(exempt).roundToCurrencyScale();
			}
			case 4: {
				InvoiceCalculator c = new InvoiceCalculator(5, pdvEnabled);
				// With a null commission the result is net + (net - exempt) * factor, which equals
				// (net - exempt) * (1 + factor) + exempt. For net 12.00, exempt 2.00 and factor
				// 0.22, both forms give 14.20. The factor is fetched through the mathType 5 helper
				// on every call.
				return (priceCommission == null)
						? priceNet.add(priceNet.subtract(exempt).multiply(c.sumTaxFactorForGroup(taxIdGroup))).roundToCurrencyScale()
						: priceCommission.add(priceNet.subtract(exempt).multiply(new MoneyAmount(1).add(c.sumTaxFactorForGroup(taxIdGroup)))).add(exempt).roundToCurrencyScale();
			}
			default: {
				priceCommission = priceCommission == null ? MoneyAmount.ZERO : priceCommission;
				MoneyAmount taxFactor = sumStandardTaxFactor(Tax.queryByTaxGroupId(taxIdGroup));
				return priceCommission.add(priceNet.subtract(exempt).multiply(new MoneyAmount(1).add(taxFactor))).add(exempt).roundToCurrencyScale();
			}
		}
	}

	/**
	 * Sets a fractional discount on the item, where 0.1 means 10 percent, and rederives
	 * price_with_tax, price and total_price_with_tax from original_price_with_tax. The factor must
	 * lie in [0, 1], and the discounted gross price must not fall below original_price_commission.
	 * On a failed check no field is assigned: mathType 4 throws CloudJsonException, and the other
	 * schemes call ErrorReporter.report. The schemes differ only in how the line total is derived
	 * and rounded.
	 */
	public void applyDiscount(InvoiceItem item, MoneyAmount discountFactor) throws CloudJsonException {
		switch (mathType) {
			case 0:
				if (discountFactor.isNegative()) {
					ErrorReporter.report(R.string.error_discount_below_zero);
				} else if (discountFactor.isGreaterThan(1)) {
					ErrorReporter.report(R.string.error_discount_above_100);
				} else {
					// Discounted gross unit price; for example, 12.20 with a 0.10 discount gives
					// 10.98. The commission check compares against this discounted value.
					MoneyAmount priceWithTax = item.original_price_with_tax.multiply(MoneyAmount.ONE.subtract(discountFactor));

					if ((item.original_price_commission != null) && (priceWithTax.isLessThan(item.original_price_commission))) {
						ErrorReporter.report(R.string.error_price_below_commision_price);
					} else {
						item.discount_factor = discountFactor;
						item.price_with_tax = priceWithTax;
						// The net price comes from the discounted gross price through
						// calculateNetPrice, so it uses this instance's factors and its pdvEnabled
						// setting.
						item.price = calculateNetPrice(item.tax_group_id, item.price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						// The line total is the undiscounted unit price times quantity, then
						// discounted, then rounded to cents once; 12.20 x 2 x 0.90 = 21.96.
						item.total_price_with_tax = item.original_price_with_tax
								.multiply(item.quantity)
								.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
								.roundToCents();
					}
				}
				break;
			case 1:
				if (discountFactor.isNegative()) {
					ErrorReporter.report(R.string.error_discount_below_zero);
				} else if (discountFactor.isGreaterThan(1)) {
					ErrorReporter.report(R.string.error_discount_above_100);
				} else {
					MoneyAmount priceWithTax = item.original_price_with_tax.multiply(MoneyAmount.ONE.subtract(discountFactor));

					if ((item.original_price_commission != null) && (priceWithTax.isLessThan(item.original_price_commission))) {
						ErrorReporter.report(R.string.error_price_below_commision_price);
					} else {
						item.discount_factor = discountFactor;
						item.price_with_tax = priceWithTax;
						item.price = calculateNetPrice(item.tax_group_id, item.price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						// The line total is rebuilt from the net original_price: the discounted
						// net total times (1 + factor), with no rounding. With original_price
						// 10.00, quantity 3, discount 0.10 and factor 0.22, 30.00 x 0.90 x 1.22 =
						// 32.94.
						MoneyAmount taxFactor = sumPantheonB2bTaxFactor(Tax.queryByTaxGroupId(item.tax_group_id));
						item.total_price_with_tax = item.original_price
								.multiply(item.quantity)
								.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
								.multiply(BigDecimal.ONE.add(taxFactor));
					}
				}
				break;
			case 2:
				if (discountFactor.isNegative()) {
					ErrorReporter.report(R.string.error_discount_below_zero);
				} else if (discountFactor.isGreaterThan(1)) {
					ErrorReporter.report(R.string.error_discount_above_100);
				} else {
					MoneyAmount priceWithTax = item.original_price_with_tax.multiply(MoneyAmount.ONE.subtract(discountFactor));

					if ((item.original_price_commission != null) && (priceWithTax.isLessThan(item.original_price_commission))) {
						ErrorReporter.report(R.string.error_price_below_commision_price);
					} else {
						item.discount_factor = discountFactor;
						item.price_with_tax = priceWithTax;
						item.price = calculateNetPrice(item.tax_group_id, item.price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						// The discounted unit price is rounded to currency scale before it is
						// multiplied by quantity, and the product is rounded to cents, so the
						// total is quantity times a rounded unit price.
						item.total_price_with_tax = item.original_price_with_tax
								.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
								.roundToCurrencyScale()
								.multiply(item.quantity)
								.roundToCents();
					}
				}
				break;
			case 3:
				if (discountFactor.isNegative()) {
					ErrorReporter.report(R.string.error_discount_below_zero);
				} else if (discountFactor.isGreaterThan(1)) {
					ErrorReporter.report(R.string.error_discount_above_100);
				} else {
					// This scheme rounds the discounted unit price itself before the commission
					// check and before storing it. The line total is that rounded price times
					// quantity, with no further rounding.
					MoneyAmount priceWithTax = item.original_price_with_tax
							.multiply(MoneyAmount.ONE.subtract(discountFactor))
							.roundToCurrencyScale();
					if ((item.original_price_commission != null) && (priceWithTax.isLessThan(item.original_price_commission))) {
						ErrorReporter.report(R.string.error_price_below_commision_price);
					} else {
						item.discount_factor = discountFactor;
						item.price_with_tax = priceWithTax;
						item.price = calculateNetPrice(item.tax_group_id, item.price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						item.total_price_with_tax = priceWithTax.multiply(item.quantity);
					}
				}
				break;
			case 4:
				if (discountFactor.isNegative()) {
					// mathType 4 throws instead of reporting, so callers of this scheme must
					// handle CloudJsonException. All assignments to the item come after these
					// checks, so a throw leaves it unchanged.
					throw new CloudJsonException("Discount can not below zero");
				} else if (discountFactor.isGreaterThan(1)) {
					throw new CloudJsonException("Discount can not be above one hundred percent");
				} else {
					MoneyAmount priceWithTax = item.original_price_with_tax.multiply(MoneyAmount.ONE.subtract(discountFactor));

					if ((item.original_price_commission != null) && (priceWithTax.isLessThan(item.original_price_commission))) {
						throw new CloudJsonException("Price can not below commission price");
					} else {
						item.discount_factor = discountFactor;
						item.price_with_tax = priceWithTax;
						item.price = calculateNetPrice(item.tax_group_id, item.price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						// The line total is the stored discounted unit price times quantity,
						// rounded to currency scale.
						item.total_price_with_tax = item.price_with_tax.multiply(item.quantity).roundToCurrencyScale();
					}
				}
				break;
			default:
				if (discountFactor.isNegative()) {
					ErrorReporter.report(R.string.error_discount_below_zero);
				} else if (discountFactor.isGreaterThan(1)) {
					ErrorReporter.report(R.string.error_discount_above_100);
				} else {
					MoneyAmount priceWithTax = item.original_price_with_tax
							.multiply(MoneyAmount.ONE.subtract(discountFactor));

					if ((item.original_price_commission != null) && (priceWithTax.isLessThan(item.original_price_commission))) {
						ErrorReporter.report(R.string.error_price_below_commision_price);
					} else {
						item.discount_factor = discountFactor;
						item.price_with_tax = priceWithTax;
						item.price = calculateNetPrice(item.tax_group_id, item.price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						// Same order of operations as case 0, but rounded to currency scale
						// instead of to cents.
						item.total_price_with_tax = item.original_price_with_tax
								.multiply(item.quantity)
								.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
								.roundToCurrencyScale();
					}
				}
		}
	}

	/**
	 * Sets a new undiscounted price and rederives the gross prices and the line total. Despite the
	 * parameter name, the value is rounded to currency scale and then treated as a net price: it
	 * is stored as original_price and passed to calculateGrossPrice as priceNet. A negative price,
	 * or an undiscounted gross price below original_price_commission, is reported through
	 * ErrorReporter and leaves the item unchanged. This method never throws CloudJsonException,
	 * even for mathType 4.
	 */
	public void applyPriceWithTax(InvoiceItem item, MoneyAmount price) {
		price = price.roundToCurrencyScale();

		switch (mathType) {
			case 3: {
				if (price.isNegative()) {
					ErrorReporter.report(R.string.error_price_below_zero);
				} else {
					// Only this case rounds the discounted net price, so the gross price and the
					// line total are derived from a rounded net.
					MoneyAmount discountedPrice = price.multiply(MoneyAmount.ONE.subtract(item.discount_factor)).roundToCurrencyScale();
					MoneyAmount originalPriceWithTax = calculateGrossPrice(item.tax_group_id, price, item.getOriginalExemptAmount(), item.original_price_commission);
					MoneyAmount priceWithTax = calculateGrossPrice(item.tax_group_id, discountedPrice, item.getOriginalExemptAmount(), item.original_price_commission);
					// The commission limit is checked against the undiscounted gross price, not
					// against the discounted one as in applyDiscount.
					if (item.original_price_commission != null && originalPriceWithTax.isLessThan(item.original_price_commission)) {
						ErrorReporter.report(R.string.error_price_below_commision_price);
					} else {
						if (item.discount_factor == null) {
							item.discount_factor = MoneyAmount.ZERO;
						}

						item.original_price_with_tax = originalPriceWithTax;
						item.original_price = price;
						item.price_with_tax = priceWithTax;
						item.price = discountedPrice;
						// The line total is the discounted gross unit price times quantity,
						// rounded to currency scale.
						item.total_price_with_tax = priceWithTax.multiply(item.quantity).roundToCurrencyScale();
					}
				}
			}
			break;

			case 4: {
				if (price.isNegative()) {
					ErrorReporter.report(R.string.error_price_below_zero);
				} else {
					MoneyAmount discountedPrice = price.multiply(MoneyAmount.ONE.subtract(item.discount_factor));
					MoneyAmount originalPriceWithTax = calculateGrossPrice(item.tax_group_id, price, item.getOriginalExemptAmount(), item.original_price_commission);
					MoneyAmount priceWithTax = calculateGrossPrice(item.tax_group_id, discountedPrice, item.getOriginalExemptAmount(), item.original_price_commission);
					if (item.original_price_commission != null && originalPriceWithTax.isLessThan(item.original_price_commission)) {
						ErrorReporter.report(R.string.error_price_below_commision_price);
					} else {
						if (item.discount_factor == null) {
							item.discount_factor = MoneyAmount.ZERO;
						}

						item.original_price_with_tax = originalPriceWithTax;
						item.original_price = price;
						item.price_with_tax = priceWithTax;
						item.price = discountedPrice;
						item.total_price_with_tax = priceWithTax.multiply(item.quantity).roundToCurrencyScale();
					}
				}
			}
			break;

			case 0:
			case 1:
			case 2:
			default: {
				if (price.isNegative()) {
					ErrorReporter.report(R.string.error_price_below_zero);
				} else {
					MoneyAmount discountedPrice = price.multiply(MoneyAmount.ONE.subtract(item.discount_factor));
					MoneyAmount originalPriceWithTax = calculateGrossPrice(item.tax_group_id, price, item.getOriginalExemptAmount(), item.original_price_commission);
					MoneyAmount priceWithTax = calculateGrossPrice(item.tax_group_id, discountedPrice, item.getOriginalExemptAmount(), item.original_price_commission);
					if (item.original_price_commission != null && originalPriceWithTax.isLessThan(item.original_price_commission)) {
						ErrorReporter.report(R.string.error_price_below_commision_price);
					} else {
						if (item.discount_factor == null) {
							item.discount_factor = MoneyAmount.ZERO;
						}

						item.original_price_with_tax = originalPriceWithTax;
						item.original_price = price;
						item.price_with_tax = priceWithTax;
						item.price = discountedPrice;
						// The line total is taxed as a whole rather than per unit. The net total,
						// exempt total and commission total are each scaled by quantity and passed
						// once through calculateGrossPrice, which rounds only the final result.
						// With price 10.00, no discount, quantity 3, factor 0.22 and no exempt
						// part or commission, 30.00 x 1.22 = 36.60.
						MoneyAmount totalWithoutExempt = discountedPrice.multiply(item.quantity);
						long taxGroupId = item.tax_group_id;
						MoneyAmount totalExempt = item.getOriginalExemptAmount().multiply(item.quantity);
						MoneyAmount commission = item.original_price_commission;
						DecimalFormat moneyFormat = FormatUtils.moneyFormat;
						// A null commission becomes zero before it is scaled by quantity.
						item.total_price_with_tax = calculateGrossPrice(taxGroupId, totalWithoutExempt, totalExempt, (commission == null ? MoneyAmount.ZERO : commission).multiply(item.quantity));
					}
				}
			}
			break;
		}
	}

	/**
	 * Sets a new undiscounted gross unit price and rederives original_price, price_with_tax, price
	 * and the line total, keeping the current discount_factor. The input is rounded to currency
	 * scale first. The checks run in order: the undiscounted price against the commission, then
	 * the sign, then the discounted price against the commission. Line totals follow the same
	 * per-scheme rules as applyDiscount, so both methods give the same total for the same prices
	 * and discount.
	 */
	public void applyOriginalPrice(InvoiceItem item, MoneyAmount originalPriceWithTax) throws CloudJsonException {
		originalPriceWithTax = originalPriceWithTax.roundToCurrencyScale();

		switch (mathType) {
			case 0:
				if ((item.original_price_commission != null) && (originalPriceWithTax.isLessThan(item.original_price_commission))) {
					ErrorReporter.report(R.string.error_price_below_commision_price);
				} else if (originalPriceWithTax.isNegative()) {
					ErrorReporter.report(R.string.error_price_below_zero);
				} else {
					// Applies the existing discount to the new price; for example, 12.20 with a
					// discount of 0.10 gives 10.98.
					MoneyAmount priceWithTax = originalPriceWithTax.multiply(MoneyAmount.ONE.subtract(item.discount_factor));

					if ((item.original_price_commission != null) && (priceWithTax.isLessThan(item.original_price_commission))) {
						ErrorReporter.report(R.string.error_price_below_commision_price);
					} else {
						// A null discount is replaced by zero before any field is stored, so the
						// discount saved on the item is never null.
						if (item.discount_factor == null) {
							item.discount_factor = MoneyAmount.ZERO;
						}

						item.original_price_with_tax = originalPriceWithTax;
						// Both net prices go through calculateNetPrice with the same exempt amount
						// and commission, so they differ only by the discount.
						item.original_price = calculateNetPrice(item.tax_group_id, item.original_price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						item.price_with_tax = priceWithTax;
						item.price = calculateNetPrice(item.tax_group_id, item.price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						item.total_price_with_tax = item.original_price_with_tax
								.multiply(item.quantity)
								.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
								.roundToCents();
					}
				}
				break;
			case 1:
				if ((item.original_price_commission != null) && (originalPriceWithTax.isLessThan(item.original_price_commission))) {
					ErrorReporter.report(R.string.error_price_below_commision_price);
				} else if (originalPriceWithTax.isNegative()) {
					ErrorReporter.report(R.string.error_price_below_zero);
				} else {
					MoneyAmount priceWithTax = originalPriceWithTax.multiply(MoneyAmount.ONE.subtract(item.discount_factor));

					if ((item.original_price_commission != null) && (priceWithTax.isLessThan(item.original_price_commission))) {
						ErrorReporter.report(R.string.error_price_below_commision_price);
					} else {
						if (item.discount_factor == null) {
							item.discount_factor = MoneyAmount.ZERO;
						}

						item.original_price_with_tax = originalPriceWithTax;
						item.original_price = calculateNetPrice(item.tax_group_id, item.original_price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						item.price_with_tax = priceWithTax;
						item.price = calculateNetPrice(item.tax_group_id, item.price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						// Same net-based, unrounded total as case 1 of applyDiscount, built from
						// the original_price just computed.
						MoneyAmount taxFactor = sumPantheonB2bTaxFactor(Tax.queryByTaxGroupId(item.tax_group_id));
						item.total_price_with_tax = item.original_price
								.multiply(item.quantity)
								.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
								.multiply(BigDecimal.ONE.add(taxFactor));
					}
				}
				break;
			case 2:
				if ((item.original_price_commission != null) && (originalPriceWithTax.isLessThan(item.original_price_commission))) {
					ErrorReporter.report(R.string.error_price_below_commision_price);
				} else if (originalPriceWithTax.isNegative()) {
					ErrorReporter.report(R.string.error_price_below_zero);
				} else {
					MoneyAmount priceWithTax = originalPriceWithTax.multiply(MoneyAmount.ONE.subtract(item.discount_factor));

					if ((item.original_price_commission != null) && (priceWithTax.isLessThan(item.original_price_commission))) {
						ErrorReporter.report(R.string.error_price_below_commision_price);
					} else {
						if (item.discount_factor == null) {
							item.discount_factor = MoneyAmount.ZERO;
						}

						item.original_price_with_tax = originalPriceWithTax;
						item.original_price = calculateNetPrice(item.tax_group_id, item.original_price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						item.price_with_tax = priceWithTax;
						item.price = calculateNetPrice(item.tax_group_id, item.price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						item.total_price_with_tax = item.original_price_with_tax
								.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
								.roundToCurrencyScale()
								.multiply(item.quantity)
								.roundToCents();
					}
				}
				break;
			case 3:
				if ((item.original_price_commission != null) && (originalPriceWithTax.isLessThan(item.original_price_commission))) {
					ErrorReporter.report(R.string.error_price_below_commision_price);
				} else if (originalPriceWithTax.isNegative()) {
					ErrorReporter.report(R.string.error_price_below_zero);
				} else {
					// The discounted gross price is rounded to currency scale before the
					// commission check and is then used directly for the line total.
					MoneyAmount priceWithTax = originalPriceWithTax
							.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
							.roundToCurrencyScale();

					if ((item.original_price_commission != null) && (priceWithTax.isLessThan(item.original_price_commission))) {
						ErrorReporter.report(R.string.error_price_below_commision_price);
					} else {
						if (item.discount_factor == null) {
							item.discount_factor = MoneyAmount.ZERO;
						}

						item.original_price_with_tax = originalPriceWithTax;
						item.original_price = calculateNetPrice(item.tax_group_id, item.original_price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						item.price_with_tax = priceWithTax;
						item.price = calculateNetPrice(item.tax_group_id, item.price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						item.total_price_with_tax = priceWithTax.multiply(item.quantity).roundToCurrencyScale();
					}
				}
				break;
			case 4:
				if ((item.original_price_commission != null) && (originalPriceWithTax.isLessThan(item.original_price_commission))) {
					// mathType 4 throws CloudJsonException for each failed check, and nothing on
					// the item has changed at that point.
					throw new CloudJsonException("Price can not be below commission price");
				} else if (originalPriceWithTax.isNegative()) {
					throw new CloudJsonException("Price can not be below zero");
				} else {
					MoneyAmount priceWithTax = originalPriceWithTax.multiply(MoneyAmount.ONE.subtract(item.discount_factor));

					if ((item.original_price_commission != null) && (priceWithTax.isLessThan(item.original_price_commission))) {
						throw new CloudJsonException("Price can not be below commission price");
					} else {
						if (item.discount_factor == null) {
							item.discount_factor = MoneyAmount.ZERO;
						}

						item.original_price_with_tax = originalPriceWithTax;
						item.original_price = calculateNetPrice(item.tax_group_id, item.original_price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						item.price_with_tax = priceWithTax;
						item.price = calculateNetPrice(item.tax_group_id, item.price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						item.total_price_with_tax = item.price_with_tax.multiply(item.quantity).roundToCurrencyScale();
					}
				}
				break;
			default:
				if ((item.original_price_commission != null) && (originalPriceWithTax.isLessThan(item.original_price_commission))) {
					ErrorReporter.report(R.string.error_price_below_commision_price);
				} else if (originalPriceWithTax.isNegative()) {
					ErrorReporter.report(R.string.error_price_below_zero);
				} else {
					MoneyAmount priceWithTax = originalPriceWithTax.multiply(MoneyAmount.ONE.subtract(item.discount_factor));

					if ((item.original_price_commission != null) && (priceWithTax.isLessThan(item.original_price_commission))) {
						ErrorReporter.report(R.string.error_price_below_commision_price);
					} else {
						if (item.discount_factor == null) {
							item.discount_factor = MoneyAmount.ZERO;
						}

						item.original_price_with_tax = originalPriceWithTax;
						item.original_price = calculateNetPrice(item.tax_group_id, item.original_price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						item.price_with_tax = priceWithTax;
						item.price = calculateNetPrice(item.tax_group_id, item.price_with_tax, item.getOriginalExemptAmount(), item.original_price_commission);
						item.total_price_with_tax = item.original_price_with_tax
								.multiply(item.quantity)
								.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
								.roundToCurrencyScale();
					}
				}
		}
	}

	/**
	 * Stores a quantity and recomputes total_price_with_tax from the prices already on the item,
	 * with no validation; setItemQuantity adds the negativity check. Unit prices are not touched.
	 * Each scheme derives the total in the same way as its branch in applyDiscount, so totals stay
	 * consistent with how the discount was applied.
	 */
	public void applyItemQuantity(InvoiceItem item, MoneyAmount quantity) {
		switch (mathType) {
			case 0:
				item.quantity = quantity;
				// For an original price of 12.20, a discount of 0.10 and quantity 2, the total is
				// 12.20 x 2 x 0.90 = 21.96, rounded to cents.
				item.total_price_with_tax = item.original_price_with_tax
						.multiply(quantity)
						.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
						.roundToCents();
				break;
			case 1:
				item.quantity = quantity;
				// Net-based total: original_price times quantity, discounted, then times (1 +
				// factor), left unrounded. The factor is read again from the item's tax group on
				// every call.
				MoneyAmount taxFactor = sumPantheonB2bTaxFactor(Tax.queryByTaxGroupId(item.tax_group_id));
				item.total_price_with_tax = item.original_price
						.multiply(item.quantity)
						.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
						.multiply(BigDecimal.ONE.add(taxFactor));
				break;
			case 2:
				item.quantity = quantity;
				item.total_price_with_tax = item.original_price_with_tax
						.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
						.roundToCurrencyScale()
						.multiply(item.quantity)
						.roundToCents();
				break;
			case 3:
				item.quantity = quantity;
				// Uses the already discounted price_with_tax, rounding it before multiplying and
				// rounding the product after.
				item.total_price_with_tax = item.price_with_tax.roundToCurrencyScale().multiply(quantity).roundToCurrencyScale();
				break;
			case 4:
				item.quantity = quantity;
				// The discounted unit price times quantity, rounded once to currency scale.
				item.total_price_with_tax = item.price_with_tax.multiply(quantity).roundToCurrencyScale();
				break;
			default:
				item.quantity = quantity;
				item.total_price_with_tax = item.original_price_with_tax
						.multiply(quantity)
						.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
						.roundToCurrencyScale();
				break;
		}
	}

	/**
	 * Rejects a negative quantity, throwing for mathType 4 and reporting through ErrorReporter for
	 * the other schemes, and otherwise delegates to applyItemQuantity. Zero is allowed and yields
	 * a zero line total, because every formula multiplies by the quantity.
	 */
	public void setItemQuantity(InvoiceItem item, MoneyAmount quantity) throws CloudJsonException {
		switch (mathType) {
			case 4:
				if (quantity.isNegative()) {
					throw new CloudJsonException("Quantity can not be below zero.");
				} else {
					applyItemQuantity(item, quantity);
				}
				break;
			default:
				if (quantity.isNegative()) {
					ErrorReporter.report(R.string.error_quantity_below_zero);
				} else {
					applyItemQuantity(item, quantity);
				}
		}
	}

	/**
	 * Order-item version of setItemQuantity with its own total rules. mathType 3 multiplies the
	 * rounded price_with_tax by quantity. Every other scheme, including mathType 4, discounts
	 * original_price_with_tax times quantity and rounds to cents. A negative quantity leaves the
	 * item unchanged: mathType 4 throws, and the others report.
	 */
	public void setOrderItemQuantity(OrderItem item, MoneyAmount quantity) throws CloudJsonException {
		switch (mathType) {
			case 3:
				if (quantity.isNegative()) {
					ErrorReporter.report(R.string.error_quantity_below_zero);
				} else {
					item.quantity = quantity;
					item.total_price_with_tax = item.price_with_tax.roundToCurrencyScale().multiply(quantity).roundToCurrencyScale();
				}
				break;
			case 4:
				if (quantity.isNegative()) {
					throw new CloudJsonException("Quantity can not be below zero.");
				} else {
					item.quantity = quantity;
					item.total_price_with_tax = item.original_price_with_tax
							.multiply(quantity)
							.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
							.roundToCents();
				}
				break;
			default:
				if (quantity.isNegative()) {
					ErrorReporter.report(R.string.error_quantity_below_zero);
				} else {
					item.quantity = quantity;
					item.total_price_with_tax = item.original_price_with_tax
							.multiply(quantity)
							.multiply(MoneyAmount.ONE.subtract(item.discount_factor))
							.roundToCents();
				}
		}
	}

	/**
	 * Dispatches the consistency check by scheme. Cases 0 and 1 and the default run the shared
	 * check with different log tags. mathType 3 reaches the same check through
	 * checkInvoiceRsCalculations, mathType 2 adds a retry for items not yet saved, and mathType 4
	 * uses its own comparison based on doubles.
	 */
	public void checkInvoiceCalculations(Invoice invoice) throws CloudJsonException {
		switch (mathType) {
			case 0:
			case 1:
				checkInvoiceCalculations(invoice, "BillingPantheon");
				break;
			case 2:
				checkInvoiceMeCalculations(invoice);
				break;
			case 3:
				checkInvoiceRsCalculations(invoice);
				break;
			case 4:
				checkInvoiceSlsolucijeCalculations(invoice);
				break;
			default:
				checkInvoiceCalculations(invoice, "BillingStandard");
				break;
		}
	}

	/**
	 * Shared check: compares the header against item sums from ITEM_CHECK_SQL, then runs
	 * checkTaxAndPayments. A null invoice or a null invoice id is reported, and nothing else is
	 * checked. An invoice with no saved items throws. A net-total mismatch beyond the tolerance is
	 * only logged at level 5, while a gross-total mismatch throws with the signed difference as
	 * the message argument.
	 */
	private void checkInvoiceCalculations(Invoice invoice, String tag) throws CloudJsonException {
		// The tolerance comes from configuration and is applied, bound included, by
		// isWithinTolerance to every comparison here and in checkTaxAndPayments.
		double tolerance = FiscalConfig.getRecalculationTolerance();
		CursorUtils.reset();
		final MoneyAmount millionMoneyAmount = MoneyAmount.ONE_MILLION;
		Log.log(3, tag, "checkCaclulations tolerance=" + tolerance);

		if (invoice == null || invoice.id == null) {
			ErrorReporter.report(R.string.error_invoice_not_found);
			return;
		}
		SQLiteDatabase db = DbSession.getDatabase();
		Cursor c = db.rawQuery(ITEM_CHECK_SQL, new String[]{"" + invoice.id});

		try {
			if (!c.moveToFirst()) {
				throw new CloudJsonException(R.string.error_invoice_calc_no_rows);
			}
			MoneyAmount invoice_amount = CursorUtils.readMoney(c, "invoice_amount");
			MoneyAmount invoice_amount_with_tax = CursorUtils.readMoney(c, "invoice_amount_with_tax");
			// The two quantity-times-price sums are divided by one million before comparison,
			// while calc_total_with_tax2, a plain sum of stored line totals, is read as it is.
			MoneyAmount calc_total = CursorUtils.readMoney(c, "calc_total").divideRounded6(millionMoneyAmount);
			MoneyAmount calc_total_with_tax = CursorUtils.readMoney(c, "calc_total_with_tax").divideRounded6(millionMoneyAmount);
			MoneyAmount calc_total_with_tax2 = CursorUtils.readMoney(c, "calc_total_with_tax2");

			Log.log(3, tag, "invoice_amount=" + invoice_amount + ", calc_total=" + calc_total + ", invoice_amount_with_tax=" + invoice_amount_with_tax + ", calc_total_with_tax=" + calc_total_with_tax2);

			if (!isWithinTolerance(invoice_amount, calc_total, tolerance)) {
				Log.log(5, tag, "price w/o tax difference in items and total: " + invoice_amount.subtract(calc_total).toPlainString());
			}
			// At this stage only this gross comparison can fail the check; the net comparison
			// above only logs.
			if (!isWithinTolerance(invoice_amount_with_tax, calc_total_with_tax2, tolerance)) {
				throw new CloudJsonException(R.string.error_invoice_calc_bad_total_with_tax_arg, new Object[]{"" + invoice_amount_with_tax.subtract(calc_total_with_tax2)});
			}
		} finally {
			// The cursor is closed before the tax and payment queries open their own cursors.
			c.close();
		}

		checkTaxAndPayments(invoice, db, tolerance);
	}

	// Compares invoice tax totals with stored taxes (only when in VAT) and the invoice total with its payments.
	private static void checkTaxAndPayments(Invoice invoice, SQLiteDatabase db, double tolerance) throws CloudJsonException {
		if (invoice.is_in_pdv) {
			Cursor c = db.rawQuery(TAX_CHECK_SQL, new String[]{String.valueOf(invoice.id)});

			try {
				// Values are read before moveToNext advances the cursor. Because the query groups
				// by invoice, the loop body runs at most once.
				boolean gotTaxRow = c.moveToFirst();
				while (gotTaxRow) {
					MoneyAmount total_tax = CursorUtils.readMoney(c, "total_tax");
					MoneyAmount amount_calculated = CursorUtils.readMoney(c, "tax_calculated");
					MoneyAmount tax_calculated = CursorUtils.readMoney(c, "tax_from_taxes");

					gotTaxRow = c.moveToNext();

					// The stored total_tax must match both the header difference (gross minus net)
					// and the sum of the tax rows. For example, gross 122.00 and net 100.00
					// require a total_tax within the tolerance of 22.00, and the tax rows must
					// also sum to within the tolerance of it.
					if (!isWithinTolerance(total_tax, amount_calculated, tolerance)) {
						throw new CloudJsonException(R.string.error_invoice_calc_bad_total_with_tax_arg, new Object[]{"" + total_tax.subtract(amount_calculated)});
					}
					if (!isWithinTolerance(total_tax, tax_calculated, tolerance)) {
						throw new CloudJsonException(R.string.error_invoice_calc_bad_total_with_tax_arg, new Object[]{"" + total_tax.subtract(tax_calculated)});
					}
				}
			} finally {
				c.close();
			}
		}

		Cursor c = db.rawQuery(PAYMENT_CHECK_SQL, new String[]{String.valueOf(invoice.id)});

		try {
			boolean gotRow = c.moveToFirst();
			while (gotRow) {
				MoneyAmount total_amount = CursorUtils.readMoney(c, "total_amount");
				MoneyAmount paid_amount = CursorUtils.readMoney(c, "paid_amount");
				MoneyAmount payment_amount = CursorUtils.readMoney(c, "payment_amount");
				MoneyAmount return_amount = CursorUtils.readMoney(c, "return_amount");

				// For a canceled invoice whose header total is negative but whose paid_amount is
				// stored as positive, paid_amount is negated so that it carries the same sign as
				// the payment sum. With a total of -50.00 and paid 50.00, paid becomes -50.00.
				if (invoice.is_canceled && paid_amount.isGreaterThan(MoneyAmount.ZERO) && total_amount.isLessThan(MoneyAmount.ZERO)) {
					paid_amount = paid_amount.negate();
				}

				gotRow = c.moveToNext();

				// Net payments, meaning payments minus returns, must equal the gross total; for
				// example, 120.00 paid with 20.00 returned matches a 100.00 invoice. Next, the
				// payment sum must match paid_amount.
				if (!isWithinTolerance(total_amount, (payment_amount.subtract(return_amount)), tolerance)) {
					throw new CloudJsonException(R.string.error_invoice_calc_bad_invoice_types, new Object[]{"" + total_amount.subtract(payment_amount.subtract(return_amount))});
				}
				if (!isWithinTolerance(payment_amount, paid_amount, tolerance)) {
					throw new CloudJsonException(R.string.error_invoice_calc_bad_returns, new Object[]{"" + payment_amount.subtract(paid_amount)});
				}
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Same as the shared check, except that an invoice with no saved item rows gets a second
	 * chance: items held only in memory are saved and the query runs again. If there are still no
	 * rows, the check returns early without checkTaxAndPayments, but only for a corrective invoice
	 * that has corrective_original_zki_code set and no zki_code of its own. Any other invoice
	 * throws.
	 */
	private final void checkInvoiceMeCalculations(Invoice invoice) throws CloudJsonException {
		double tolerance = FiscalConfig.getRecalculationTolerance();
		CursorUtils.reset();
		final MoneyAmount millionMoneyAmount = MoneyAmount.ONE_MILLION;
		Log.log(3, "BillingPantheonME", "checkCaclulations tolerance=" + tolerance);

		if (invoice == null || invoice.id == null) {
			ErrorReporter.report(R.string.error_invoice_not_found);
			return;
		}
		SQLiteDatabase db = DbSession.getDatabase();
		Cursor c = db.rawQuery(ITEM_CHECK_SQL, new String[]{"" + invoice.id});

		try {
			if (c.moveToFirst()) {
				MoneyAmount invoice_amount = CursorUtils.readMoney(c, "invoice_amount");
				MoneyAmount invoice_amount_with_tax = CursorUtils.readMoney(c, "invoice_amount_with_tax");
				MoneyAmount calc_total = CursorUtils.readMoney(c, "calc_total").divideRounded6(millionMoneyAmount);
				MoneyAmount calc_total_with_tax = CursorUtils.readMoney(c, "calc_total_with_tax").divideRounded6(millionMoneyAmount);
				MoneyAmount calc_total_with_tax2 = CursorUtils.readMoney(c, "calc_total_with_tax2");

				Log.log(3, "BillingPantheonME", "invoice_amount=" + invoice_amount + ", calc_total=" + calc_total + ", invoice_amount_with_tax=" + invoice_amount_with_tax + ", calc_total_with_tax=" + calc_total_with_tax2);

				if (!isWithinTolerance(invoice_amount, calc_total, tolerance)) {
					Log.log(5, "BillingPantheonME", "price w/o tax difference in items and total: " + invoice_amount.subtract(calc_total).toPlainString());
				}
				if (!isWithinTolerance(invoice_amount_with_tax, calc_total_with_tax2, tolerance)) {
					throw new CloudJsonException(R.string.error_invoice_calc_bad_total_with_tax_arg, new Object[]{"" + invoice_amount_with_tax.subtract(calc_total_with_tax2)});
				}
			} else { // zero items
				if (!invoice.getInvoiceItems().isEmpty()) { // items exist only in memory: save them and redo the check
					// Each in-memory item without an invoice_id is linked to the invoice, and
					// every item is saved so the rerun query can see it. The check therefore
					// writes to the database as a side effect.
					for (InvoiceItem ii : invoice.getInvoiceItems()) {
						if (ii.invoice_id == null) {
							ii.invoice_id = invoice.id;
						}
						ii.save();
					}
					// The first cursor is closed before c is replaced, because the finally block
					// closes only the cursor that c refers to at the end.
					c.close();
					c = db.rawQuery(ITEM_CHECK_SQL, new String[]{"" + invoice.id});
					if (c.moveToFirst()) {
						MoneyAmount invoice_amount = CursorUtils.readMoney(c, "invoice_amount");
						MoneyAmount invoice_amount_with_tax = CursorUtils.readMoney(c, "invoice_amount_with_tax");
						MoneyAmount calc_total = CursorUtils.readMoney(c, "calc_total").divideRounded6(millionMoneyAmount);
						MoneyAmount calc_total_with_tax2 = CursorUtils.readMoney(c, "calc_total_with_tax2");
						// Checks again after saving; as before, a net mismatch only logs and a
						// gross mismatch throws.
						if (!isWithinTolerance(invoice_amount, calc_total, tolerance)) {
							Log.log(5, "BillingPantheonME", "price w/o tax difference after re-save: " + invoice_amount.subtract(calc_total).toPlainString());
						}
						if (!isWithinTolerance(invoice_amount_with_tax, calc_total_with_tax2, tolerance)) {
							throw new CloudJsonException(R.string.error_invoice_calc_bad_total_with_tax_arg, new Object[]{"" + invoice_amount_with_tax.subtract(calc_total_with_tax2)});
						}
					}
				}
				// Reached both when there were no in-memory items and when the rerun still found
				// no rows. When the rerun did find a row, this call returns true, and control
				// falls through to the tax and payment checks.
				if (!c.moveToFirst()) {
					// All three conditions must hold to skip: is_error_corrective is true,
					// corrective_original_zki_code is non-empty, and zki_code is empty. If any one
					// of them fails, the no-rows error is thrown.
					if (!invoice.is_error_corrective || TextUtils.isEmpty(invoice.corrective_original_zki_code)
							|| !TextUtils.isEmpty(invoice.zki_code)) {
						throw new CloudJsonException(R.string.error_invoice_calc_no_rows);
					}
					Log.log(5, "BillingPantheonME", "checkCaclulations: no rows for ME corrective same-invoice, skipping amount check");
					return;
				}
			}
		} finally {
			c.close();
		}

		checkTaxAndPayments(invoice, db, tolerance);
	}

	/**
	 * mathType 3 has no check logic of its own and runs the shared check under its own log tag.
	 */
	private final void checkInvoiceRsCalculations(Invoice invoice) throws CloudJsonException {
		checkInvoiceCalculations(invoice, "BillingPantheonRS");
	}

	/**
	 * Checks with plain doubles and rounds each line to two decimals in SQL, in line with
	 * recalculateInvoiceSlsolucije, which rounds each line to cents. Unlike the shared check, a
	 * net-total mismatch throws here. Instead of checkTaxAndPayments, it compares per-tax base
	 * amounts computed from the items with the stored tax rows, and payments are not checked.
	 */
	private final void checkInvoiceSlsolucijeCalculations(Invoice invoice) throws CloudJsonException {
		double tolerance = FiscalConfig.getRecalculationTolerance();
		Log.log(3, "BillingSlsolucije", "checkCaclulations tolerance=" + tolerance);

		if (invoice == null || invoice.id == null) {
			ErrorReporter.report(R.string.error_invoice_not_found);
			return;
		}
		SQLiteDatabase db = DbSession.getDatabase();
		// Each line's net product (price minus fee) and gross product are rounded to two decimals
		// before summing, so the sums are sums of rounded line totals.
		String checkSqlTmpl =
				"SELECT (i.total_amount - coalesce(i.total_amount_fee,0.0)) invoice_amount" +
						"      ,i.total_amount_with_tax invoice_amount_with_tax" +
						"      ,SUM(ROUND(ii.quantity * (ii.price - coalesce(ii.original_price_fee,0.0)), 2)) calc_total" +
						"       ,SUM(ROUND(ii.quantity * ii.price_with_tax, 2)) calc_total_with_tax" +
						"   FROM tRA_Move i" +
						"   JOIN tRA_MoveItem ii ON ii.invoice_id=i.invoice_id" +
						"  WHERE i.invoice_id=?" +
						"  GROUP BY i.total_amount, i.total_amount_with_tax";
		Cursor c = db.rawQuery(checkSqlTmpl, new String[]{"" + invoice.id});
		try {
			if (!c.moveToFirst()) {
				throw new CloudJsonException(R.string.error_invoice_calc_no_rows);
			}
			double invoice_amount = CursorUtils.readDouble(c, "invoice_amount");
			double invoice_amount_with_tax = CursorUtils.readDouble(c, "invoice_amount_with_tax");
			double calc_total = CursorUtils.readDouble(c, "calc_total");
			double calc_total_with_tax = CursorUtils.readDouble(c, "calc_total_with_tax");
			Log.log(3, "BillingSlsolucije", "invoice_amount=" + invoice_amount + ", calc_total=" + calc_total + ", invoice_amount_with_tax=" + invoice_amount_with_tax + ", calc_total_with_tax=" + calc_total_with_tax);
			double totalDiff = invoice_amount - calc_total;
			// The negated <= form makes a NaN difference fail the check, just like a difference
			// above the tolerance.
			if (!(Math.abs(totalDiff) <= tolerance)) {
				throw new CloudJsonException(R.string.error_invoice_calc_bad_total_arg, new Object[]{"" + Math.abs(totalDiff)});
			}
			double totalWithTaxDiff = invoice_amount_with_tax - calc_total_with_tax;
			if (!(Math.abs(totalWithTaxDiff) <= tolerance)) {
				throw new CloudJsonException(R.string.error_invoice_calc_bad_total_with_tax_arg, new Object[]{"" + Math.abs(totalWithTaxDiff)});
			}
		} finally {
			c.close();
		}

		// Computes, for each tax id, the item base (net minus fee, times quantity) and the tax,
		// both rounded per line, by joining each item to its tax group and that group's taxes.
		// When the invoice is not flagged is_in_pdv, rows whose tax_type is 'V' are filtered out.
		String taxSql = "SELECT t.tax_id" +
				"      ,sum(round((ii.price - coalesce(ii.original_price_fee,0.0)) * ii.quantity, 2)) base_amount" +
				"       ,sum(round((ii.price - coalesce(ii.original_price_fee,0.0)) * ii.quantity * t.factor, 2)) tax_amount" +
				"   FROM tRA_Move i" +
				"   JOIN tRA_MoveItem ii on ii.invoice_id=i.invoice_id" +
				"   JOIN tRA_BillTaxGroup tg on tg.tax_group_id=ii.tax_group_id" +
				"   JOIN tRA_BillTaxGroupTax tgt on tgt.tax_group_id=tg.tax_group_id" +
				"   JOIN tRA_SetTax t on t.tax_id=tgt.tax_id" +
				"  WHERE i.invoice_id=? " +
				(invoice.is_in_pdv ? "" : " AND t.tax_type!='V' ") +
				" GROUP BY t.tax_id";
		// Null sums from SQL are stored as null and counted as zero in the comparison below.
		HashMap<Long, Double> calcBase = new HashMap<>();
		HashMap<Long, Double> calcTax = new HashMap<>();
		c = db.rawQuery(taxSql, new String[]{"" + invoice.id});
		try {
			for (boolean gotRow = c.moveToFirst(); gotRow; gotRow = c.moveToNext()) {
				Long taxId = CursorUtils.readLong(c, "tax_id");
				Double base = CursorUtils.readNullableDouble(c, "base_amount");
				Double tax = CursorUtils.readNullableDouble(c, "tax_amount");
				calcBase.put(taxId, base);
				calcTax.put(taxId, tax);
			}
		} finally {
			c.close();
		}
		HashMap<Long, Double> dbBase = new HashMap<>();
		HashMap<Long, Double> dbTax = new HashMap<>();
		// Stored tax rows are keyed by tax_id, so a later row with the same tax_id overwrites an
		// earlier one in the maps.
		c = db.rawQuery("SELECT * FROM tRA_MoveTax WHERE invoice_id=?", new String[]{"" + invoice.id});
		try {
			for (boolean gotRow = c.moveToFirst(); gotRow; gotRow = c.moveToNext()) {
				Long taxId = CursorUtils.readLong(c, "tax_id");
				Double base = CursorUtils.readNullableDouble(c, "base_amount");
				Double tax = CursorUtils.readNullableDouble(c, "tax_amount");
				dbBase.put(taxId, base);
				dbTax.put(taxId, tax);
			}
		} finally {
			c.close();
		}
		// Only tax ids found by the item-based query are compared, so a stored tax row that no
		// item produces is never checked. Only bases are compared; tax amounts are logged but not
		// validated.
		for (Long taxId : calcBase.keySet()) {
			double baseCalc = calcBase.get(taxId) != null ? calcBase.get(taxId) : 0.0;
			double baseDb = dbBase.get(taxId) != null ? dbBase.get(taxId) : 0.0;
			Log.log(3, "BillingSlsolucije", "tax_base_calc=" + baseCalc + ", tax_base_db=" + baseDb + ", tax_amount_calc="
					+ (calcTax.get(taxId) != null ? calcTax.get(taxId).doubleValue() : 0.0) + ", tax_amount_db="
					+ (dbTax.get(taxId) != null ? dbTax.get(taxId).doubleValue() : 0.0));
			double baseDiff = baseCalc - baseDb;
			if (!(Math.abs(baseDiff) <= tolerance)) {
				throw new CloudJsonException(R.string.error_invoice_calc_bad_tax_base_arg, new Object[]{"" + Math.abs(baseDiff)});
			}
		}
	}

	/**
	 * Sums the factors of the group's taxes from the map returned by Tax.queryAllTaxesByGroupId.
	 * It skips taxes without a factor and, when pdvEnabled is false, VAT taxes. The group id is
	 * narrowed to int for the lookup, and the group must be present in the map. With factors 0.22
	 * (VAT) and 0.05 the sum is 0.27, or 0.05 with VAT disabled.
	 */
	public MoneyAmount sumTaxFactorForGroup(long taxGroupId) {
		MoneyAmount sum = new MoneyAmount(0);
		ArrayList<Tax> taxes = Tax.queryAllTaxesByGroupId().get((int) taxGroupId);
		for (Tax tax : taxes) {
			if (tax.factor != null && (tax.tax_type != TaxType.PDV || pdvEnabled)) {
				sum = sum.add(tax.factor);
			}
		}
		return sum;
	}

	/**
	 * The five scheme-named wrappers each return sumTaxFactor(taxes) unchanged, so every scheme
	 * uses the same factor rule.
	 */
	public MoneyAmount sumPantheonTaxFactor(ArrayList<Tax> taxes) {
		return sumTaxFactor(taxes);
	}

	public MoneyAmount sumPantheonB2bTaxFactor(ArrayList<Tax> taxes) {
		return sumTaxFactor(taxes);
	}

	public MoneyAmount sumMeTaxFactor(ArrayList<Tax> taxes) {
		return sumTaxFactor(taxes);
	}

	public MoneyAmount sumRsTaxFactor(ArrayList<Tax> taxes) {
		return sumTaxFactor(taxes);
	}

	public MoneyAmount sumStandardTaxFactor(ArrayList<Tax> taxes) {
		return sumTaxFactor(taxes);
	}

	// Sums tax factors, skipping VAT when it is disabled.
	private MoneyAmount sumTaxFactor(ArrayList<Tax> taxes) {
		// An empty list gives zero, so the divisor 1 + factor in the price formulas is then
		// exactly 1.
		MoneyAmount sum = MoneyAmount.ZERO;
		for (Tax tax : taxes) {
			if (tax.factor != null && (tax.tax_type != TaxType.PDV || pdvEnabled)) {
				sum = sum.add(tax.factor);
			}
		}
		return sum;
	}

	/**
	 * Removes VAT taxes from the list in place, iterating backwards so that a removal never shifts
	 * an unvisited element into an index already passed. Recalculation needs this on top of the
	 * factor filter, because it also builds per-tax base and tax amounts from the same list.
	 */
	private static void removeVat(ArrayList<Tax> taxes) {
		for (int i = taxes.size() - 1; i >= 0; i--) {
			if (taxes.get(i).tax_type == TaxType.PDV) {
				taxes.remove(i);
			}
		}
	}

	/**
	 * Scans the invoice's tax SparseArray linearly and matches on tax_id rather than on the array
	 * key. Returns the first match, or null if there is none.
	 */
	private static InvoiceTax findInvoiceTax(Invoice invoice, Long taxId) {
		SparseArray<InvoiceTax> invoiceTaxes = invoice.getInvoiceTaxes();
		for (int i = 0; i < invoiceTaxes.size(); i++) {
			InvoiceTax invoiceTax = invoiceTaxes.get(invoiceTaxes.keyAt(i));
			if (invoiceTax.tax_id.equals(taxId)) {
				return invoiceTax;
			}
		}
		return null;
	}

	/**
	 * Removes the first invoice tax whose entity id equals the given entity's id and then stops,
	 * so the index shift caused by removeAt does not matter. Null slots are skipped.
	 */
	private static void removeFromInvoiceTaxes(Invoice invoice, Entity entity) {
		for (int j = 0; j < invoice.getInvoiceTaxes().size(); j++) {
			if (invoice.getInvoiceTaxes().valueAt(j) != null
					&& invoice.getInvoiceTaxes().valueAt(j).id.equals(entity.id)) {
				invoice.getInvoiceTaxes().removeAt(j);
				break;
			}
		}
	}

	/**
	 * Sets the insurance amount to the total times insurance_factor, or to zero when the factor is
	 * null, and marks the insurance dirty only when the value changed. With a total of 100.00 and
	 * a factor of 0.10 the amount is 10.00. Unlike updateInsuranceAmount, no rounding is applied.
	 * Does nothing when the invoice has no vet insurance.
	 */
	private static void updateVetInsurance(Invoice invoice, MoneyAmount totalAmount, HashSet<Entity> dirty) {
		InvoiceVetInsurance vetInsurance = invoice.getInvoiceVetInsurance();
		if (vetInsurance != null) {
			MoneyAmount insuranceAmount = MoneyAmount.ZERO;

			if (vetInsurance.insurance_factor != null) {
				insuranceAmount = totalAmount.multiply(vetInsurance.insurance_factor);
			}

			if (!insuranceAmount.isEqualTo(vetInsurance.insurance_amount)) {
				vetInsurance.insurance_amount = insuranceAmount;
				dirty.add(vetInsurance);
			}
		}
	}

	/**
	 * Overwrites all four totals and is_in_pdv when any stored total is null, any differs from its
	 * new value, or the VAT flag changed. The invoice is saved here at once and also added to
	 * dirty, so the later batch save writes it again. An unchanged header is left alone and not
	 * saved.
	 */
	private static void updateInvoiceTotals(Invoice invoice, MoneyAmount total_amount_with_tax, MoneyAmount total_amount,
			MoneyAmount total_amount_fee, MoneyAmount total_tax, boolean pdvEnabled, HashSet<Entity> dirty) {
		if (invoice.total_amount_with_tax == null
				|| invoice.total_amount == null
				|| invoice.total_amount_fee == null
				|| invoice.total_tax == null
				|| !invoice.total_amount_with_tax.isEqualTo(total_amount_with_tax)
				|| !invoice.total_amount.isEqualTo(total_amount)
				|| !invoice.total_amount_fee.isEqualTo(total_amount_fee)
				|| !invoice.total_tax.isEqualTo(total_tax)
				|| invoice.is_in_pdv != pdvEnabled) {
			invoice.total_amount_with_tax = total_amount_with_tax;
			invoice.total_amount = total_amount;
			invoice.total_amount_fee = total_amount_fee;
			invoice.total_tax = total_tax;
			invoice.is_in_pdv = pdvEnabled;
			invoice.save();
			dirty.add(invoice);
		}
	}

	/**
	 * Order counterpart of updateInvoiceTotals, with the same comparison, save and dirty-marking
	 * rules.
	 */
	private static void updateOrderTotals(Order order, MoneyAmount total_amount_with_tax, MoneyAmount total_amount,
			MoneyAmount total_amount_fee, MoneyAmount total_tax, boolean pdvEnabled, HashSet<Entity> dirty) {
		if (order.total_amount_with_tax == null
				|| order.total_amount == null
				|| order.total_amount_fee == null
				|| order.total_tax == null
				|| !order.total_amount_with_tax.isEqualTo(total_amount_with_tax)
				|| !order.total_amount.isEqualTo(total_amount)
				|| !order.total_amount_fee.isEqualTo(total_amount_fee)
				|| !order.total_tax.isEqualTo(total_tax)
				|| order.is_in_pdv != pdvEnabled) {
			order.total_amount_with_tax = total_amount_with_tax;
			order.total_amount = total_amount;
			order.total_amount_fee = total_amount_fee;
			order.total_tax = total_tax;
			order.is_in_pdv = pdvEnabled;
			order.save();
			dirty.add(order);
		}
	}

	// Saves changed entities; zero-base invoice taxes are deleted and new ones are registered on the invoice.
	private static void saveInvoiceChanges(Invoice invoice, HashSet<Entity> dirty, boolean manageDbTransaction) {
		// With manageDbTransaction false, the begin, success and end calls below are all
		// conditional, so the saves run in whatever transaction the caller holds, if any.
		DbSession.beginTransactionIf(manageDbTransaction);
		try {
			for (Entity i : dirty) {
				// An InvoiceTax whose base is null or zero is dropped from the invoice's map, and
				// it is deleted only if it has an id; an unsaved one is simply discarded. This is
				// how taxes zeroed during recalculation disappear.
				if (i instanceof InvoiceTax && (((InvoiceTax) i).base_amount == null || ((InvoiceTax) i).base_amount.isEqualTo(MoneyAmount.ZERO))) {
					removeFromInvoiceTaxes(invoice, i);
					if (i.id != null) {
						i.delete();
					}
				} else if (i instanceof InvoiceTax && i.id == null) {
					// New taxes are saved first so they get an id, which then becomes their key in
					// the invoice's SparseArray.
					i.save();
					invoice.getInvoiceTaxes().put(i.id.intValue(), (InvoiceTax) i);
				} else {
					i.save();
				}
			}
			// Reached only after every entity has been handled; a thrown exception skips this
			// call, and the finally block still ends the transaction.
			DbSession.setTransactionSuccessfulIf(manageDbTransaction);
		} finally {
			DbSession.endTransactionIf(manageDbTransaction);
		}
	}

	/**
	 * Saves every dirty entity with no special handling, optionally inside a transaction. Order
	 * recalculation uses it, because it writes no tax rows.
	 */
	private static void saveAll(HashSet<Entity> dirty, boolean manageDbTransaction) {
		DbSession.beginTransactionIf(manageDbTransaction);
		try {
			for (Entity i : dirty) {
				i.save();
			}
			DbSession.setTransactionSuccessfulIf(manageDbTransaction);
		} finally {
			DbSession.endTransactionIf(manageDbTransaction);
		}
	}

	/**
	 * Rebuilds an invoice's header totals, its per-tax InvoiceTax rows and its vet insurance
	 * amount from the item line totals, then persists whatever changed. Canceled invoices and
	 * invoices with a jir_code are refused through ErrorsAndCallbacks.fail and left untouched.
	 * Cases 0, 1 and the default are written inline, while 2, 3 and 4 delegate to private methods.
	 * The stored line totals are taken as given, so they must be current, for example set through
	 * the apply and set methods, before this is called.
	 */
	public void recalculateInvoice(Invoice invoice, boolean manageDbTransaction) {
		switch (mathType) {
			case 0: {
				// A local copy, so the flag stays fixed for the whole recalculation.
				boolean pdvEnabled = this.pdvEnabled;
				if (invoice.is_canceled) {
					org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Cannot recalculate canceled invoice");
					return;
				} else if (invoice.jir_code != null) {
					org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Cannot recalculate fiscalized invoice");
					return;
				}

				Log.log(3, "BillingPantheon", "Recalculate Invoice math type Pantheon");

				// The three getters are called before the loop and their return values discarded;
				// the item and tax collections are read again below through the same getters.
				invoice.getInvoiceItems();
				invoice.getInvoiceTaxes();
				invoice.getPaymentTypes();
				HashSet<Entity> dirty = new HashSet<Entity>();
				HashMap<Long, TaxPair> taxMap = new HashMap<Long, TaxPair>();
				MoneyAmount total_amount_with_tax = MoneyAmount.ZERO;
				MoneyAmount total_amount = MoneyAmount.ZERO;
				MoneyAmount total_amount_fee = MoneyAmount.ZERO;

				for (InvoiceItem it : invoice.getInvoiceItems()) {
					// Null quantity, fee and commission count as zero, so those fields never hold
					// null in the arithmetic below.
					MoneyAmount quantity = it.quantity == null ? MoneyAmount.ZERO : it.quantity;
					MoneyAmount original_price_fee = it.original_price_fee == null ? MoneyAmount.ZERO : it.original_price_fee;
					MoneyAmount original_price_commission = it.original_price_commission == null ? MoneyAmount.ZERO : it.original_price_commission;

					ArrayList<Tax> taxes = Tax.queryByTaxGroupId(it.tax_group_id);
					// Removing VAT here keeps it out of both the factor and the per-tax breakdown
					// below.
					if (!pdvEnabled) { // VAT is disabled
						removeVat(taxes);
					}
					MoneyAmount taxFactor = sumPantheonTaxFactor(taxes);

					MoneyAmount totalPriceWithTax = it.total_price_with_tax;
					MoneyAmount totalPriceFee = original_price_fee.multiply(quantity);
					// Net base of the line: the gross line total minus quantity times (fee +
					// commission), divided by (1 + factor). With a total of 24.40, quantity 2, no
					// fee or commission and factor 0.22, this gives 20.00. The fee total is added
					// back into total_amount below, but the commission is not.
					MoneyAmount total = totalPriceWithTax.subtract(quantity.multiply(original_price_fee.add(original_price_commission))).divideRounded15(BigDecimal.ONE.add(taxFactor));

					total_amount = total_amount.add(total.add(totalPriceFee));
					total_amount_with_tax = total_amount_with_tax.add(totalPriceWithTax);
					total_amount_fee = total_amount_fee.add(totalPriceFee);

					// Accumulates, per tax id, the summed base in TaxPair.first and base times
					// factor in TaxPair.second. The same line base counts once for every tax in
					// the group, so a group with two taxes adds it to both entries.
					for (Tax tax : taxes) {
						TaxPair taxLink = taxMap.get(tax.id);
						if (taxLink == null) {
							taxMap.put(tax.id, new TaxPair(tax, total, total.multiply(tax.factor)));
						} else {
							MoneyAmount taxAmount = total.multiply(tax.factor);
							taxLink.first = taxLink.first.add(total);
							taxLink.second = taxLink.second.add(taxAmount);
						}
					}
				}

				// Totals are summed unrounded and rounded to cents once at the end. total_tax is
				// then derived as gross minus net, so the three header amounts always agree
				// exactly.
				total_amount_with_tax = total_amount_with_tax.roundToCents();
				total_amount = total_amount.roundToCents();
				total_amount_fee = total_amount_fee.roundToCents();
				MoneyAmount total_tax = total_amount_with_tax.subtract(total_amount);

				// Insurance is computed from the rounded net total.
				updateVetInsurance(invoice, total_amount, dirty);
				updateInvoiceTotals(invoice, total_amount_with_tax, total_amount, total_amount_fee, total_tax, pdvEnabled, dirty);

				// Walks every defined tax so that InvoiceTax rows for taxes no item uses any more
				// are found as well. A tax with an invoice row but no item usage is zeroed, which
				// saveInvoiceChanges turns into a delete. A used tax without a row gets a new
				// InvoiceTax, and a used tax whose sums differ from its row is updated. Amounts
				// are rounded to cents when written.
				for (Tax tax : Tax.query()) {
					TaxPair taxLink = taxMap.get(tax.id);
					InvoiceTax invoiceTax = findInvoiceTax(invoice, tax.id);

					if (taxLink == null && invoiceTax != null) {
						invoiceTax.base_amount = MoneyAmount.ZERO;
						invoiceTax.tax_amount = MoneyAmount.ZERO;
						dirty.add(invoiceTax);
					} else if (taxLink != null && invoiceTax == null) {
						InvoiceTax newTax = new InvoiceTax();
						newTax.invoice_tax_uid = FormatUtils.generateUid();
						newTax.tax_id = taxLink.tax.id;
						newTax.tax_amount = taxLink.second.roundToCents();
						newTax.base_amount = taxLink.first.roundToCents();
						newTax.invoice_id = invoice.id;
						dirty.add(newTax);
					} else if (taxLink != null && (!taxLink.first.isEqualTo(invoiceTax.base_amount) || !taxLink.second.isEqualTo(invoiceTax.tax_amount))) {
						invoiceTax.base_amount = taxLink.first.roundToCents();
						invoiceTax.tax_amount = taxLink.second.roundToCents();
						dirty.add(invoiceTax);
					}
				}
				saveInvoiceChanges(invoice, dirty, manageDbTransaction);
			}
			break;

			// Same flow as case 0, except that total_amount and total_tax are built from the net
			// original prices instead of being backed out of the gross line totals.
			case 1: {
				boolean pdvEnabled = this.pdvEnabled;
				if (invoice.is_canceled) {
					org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Cannot recalculate canceled invoice");
					return;
				} else if (invoice.jir_code != null) {
					org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Cannot recalculate fiscalized invoice");
					return;
				}

				Log.log(3, "BillingPantheon", "Recalculate Invoice math type Pantheon B2B");

				invoice.getInvoiceItems();
				invoice.getInvoiceTaxes();
				invoice.getPaymentTypes();
				HashSet<Entity> dirty = new HashSet<Entity>();
				HashMap<Long, TaxPair> taxMap = new HashMap<Long, TaxPair>();
				MoneyAmount total_amount_with_tax = MoneyAmount.ZERO;
				MoneyAmount total_amount = MoneyAmount.ZERO;
				MoneyAmount total_amount_fee = MoneyAmount.ZERO;
				MoneyAmount total_tax = MoneyAmount.ZERO;

				for (InvoiceItem it : invoice.getInvoiceItems()) {
					MoneyAmount quantity = it.quantity == null ? MoneyAmount.ZERO : it.quantity;
					MoneyAmount original_price_fee = it.original_price_fee == null ? MoneyAmount.ZERO : it.original_price_fee;
					MoneyAmount original_price_commission = it.original_price_commission == null ? MoneyAmount.ZERO : it.original_price_commission;

					ArrayList<Tax> taxes = Tax.queryByTaxGroupId(it.tax_group_id);
					if (!pdvEnabled) { // VAT is disabled
						removeVat(taxes);
					}
					MoneyAmount taxFactor = sumPantheonB2bTaxFactor(taxes);

					// Header net and tax come from the net original_price. With original_price
					// 10.00, quantity 3, discount 0.10 and factor 0.22, the line adds 27.00 to
					// total_amount and 5.94 to total_tax. The per-tax breakdown still uses the
					// gross-derived base computed just below.
					MoneyAmount originalTotal = it.original_price.multiply(quantity);
					MoneyAmount discount = originalTotal.multiply(it.discount_factor);
					MoneyAmount itemTax = originalTotal.subtract(discount).multiply(taxFactor);
					MoneyAmount totalPriceWithTax = it.total_price_with_tax;
					MoneyAmount totalPriceFee = original_price_fee.multiply(quantity);
					MoneyAmount total = totalPriceWithTax.subtract(quantity.multiply(original_price_fee.add(original_price_commission))).divideRounded15(BigDecimal.ONE.add(taxFactor));

					total_amount = total_amount.add(originalTotal.subtract(discount));
					total_amount_with_tax = total_amount_with_tax.add(totalPriceWithTax);
					total_amount_fee = total_amount_fee.add(totalPriceFee);
					total_tax = total_tax.add(itemTax);

					for (Tax tax : taxes) {
						TaxPair taxLink = taxMap.get(tax.id);
						if (taxLink == null) {
							taxMap.put(tax.id, new TaxPair(tax, total, total.multiply(tax.factor)));
						} else {
							MoneyAmount taxAmount = total.multiply(tax.factor);
							taxLink.first = taxLink.first.add(total);
							taxLink.second = taxLink.second.add(taxAmount);
						}
					}
				}
				total_amount_with_tax = total_amount_with_tax.roundToCents();
				total_amount = total_amount.roundToCents();
				total_amount_fee = total_amount_fee.roundToCents();
				// total_tax is rounded on its own here instead of being derived as gross minus
				// net.
				total_tax = total_tax.roundToCents();

				updateVetInsurance(invoice, total_amount, dirty);
				updateInvoiceTotals(invoice, total_amount_with_tax, total_amount, total_amount_fee, total_tax, pdvEnabled, dirty);

				for (Tax tax : Tax.query()) {
					TaxPair taxLink = taxMap.get(tax.id);
					InvoiceTax invoiceTax = findInvoiceTax(invoice, tax.id);

					if (taxLink == null && invoiceTax != null) {
						invoiceTax.base_amount = MoneyAmount.ZERO;
						invoiceTax.tax_amount = MoneyAmount.ZERO;
						dirty.add(invoiceTax);
					} else if (taxLink != null && invoiceTax == null) {
						InvoiceTax newTax = new InvoiceTax();
						newTax.invoice_tax_uid = FormatUtils.generateUid();
						newTax.tax_id = taxLink.tax.id;
						newTax.tax_amount = taxLink.second.roundToCents();
						newTax.base_amount = taxLink.first.roundToCents();
						newTax.invoice_id = invoice.id;
						dirty.add(newTax);
					} else if (taxLink != null && (!taxLink.first.isEqualTo(invoiceTax.base_amount) || !taxLink.second.isEqualTo(invoiceTax.tax_amount))) {
						invoiceTax.base_amount = taxLink.first.roundToCents();
						invoiceTax.tax_amount = taxLink.second.roundToCents();
						dirty.add(invoiceTax);
					}
				}
				saveInvoiceChanges(invoice, dirty, manageDbTransaction);
			}
			break;

			case 2:
				recalculateInvoiceMe(invoice, manageDbTransaction);
				break;

			case 3:
				recalculateInvoiceRs(invoice, manageDbTransaction);
				break;

			case 4:
				recalculateInvoiceSlsolucije(invoice, manageDbTransaction);
				break;

			// Same as case 0, except that the totals are compared before rounding, written rounded
			// to currency scale, and the invoice update is done inline instead of through
			// updateInvoiceTotals.
			default: {
				boolean pdvEnabled = this.pdvEnabled;
				if (invoice.is_canceled) {
					org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Cannot recalculate canceled invoice");
					return;
				} else if (invoice.jir_code != null) {
					org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Cannot recalculate fiscalized invoice");
					return;
				}

				Log.log(3, "BillingStandard", "Recalculate Invoice math type Standard");

				invoice.getInvoiceItems();
				invoice.getInvoiceTaxes();
				invoice.getPaymentTypes();
				HashSet<Entity> dirty = new HashSet<Entity>();
				HashMap<Long, TaxPair> taxMap = new HashMap<Long, TaxPair>();
				MoneyAmount total_amount_with_tax = MoneyAmount.ZERO;
				MoneyAmount total_amount = MoneyAmount.ZERO;
				MoneyAmount total_amount_fee = MoneyAmount.ZERO;

				for (InvoiceItem it : invoice.getInvoiceItems()) {
					MoneyAmount quantity = it.quantity == null ? MoneyAmount.ZERO : it.quantity;
					MoneyAmount original_price_fee = it.original_price_fee == null ? MoneyAmount.ZERO : it.original_price_fee;
					MoneyAmount original_price_commission = it.original_price_commission == null ? MoneyAmount.ZERO : it.original_price_commission;

					ArrayList<Tax> taxes = Tax.queryByTaxGroupId(it.tax_group_id);
					if (!pdvEnabled) { // VAT is disabled
						removeVat(taxes);
					}
					MoneyAmount taxFactor = sumStandardTaxFactor(taxes);

					MoneyAmount totalPriceWithTax = it.total_price_with_tax;
					MoneyAmount totalPriceFee = original_price_fee.multiply(quantity);
					MoneyAmount total = totalPriceWithTax.subtract(quantity.multiply(original_price_fee.add(original_price_commission))).divideRounded15(BigDecimal.ONE.add(taxFactor));

					total_amount = total_amount.add(total.add(totalPriceFee));
					total_amount_with_tax = total_amount_with_tax.add(totalPriceWithTax);
					total_amount_fee = total_amount_fee.add(totalPriceFee);

					for (Tax tax : taxes) {
						TaxPair taxLink = taxMap.get(tax.id);
						if (taxLink == null) {
							taxMap.put(tax.id, new TaxPair(tax, total, total.multiply(tax.factor)));
						} else {
							MoneyAmount taxAmount = total.multiply(tax.factor);
							taxLink.first = taxLink.first.add(total);
							taxLink.second = taxLink.second.add(taxAmount);
						}
					}
				}

				// Derived from the unrounded sums, which are then compared with the stored rounded
				// values and rounded only when written.
				MoneyAmount total_tax = total_amount_with_tax.subtract(total_amount);
				updateVetInsurance(invoice, total_amount, dirty);
				if (invoice.total_amount_with_tax == null
						|| invoice.total_amount == null
						|| invoice.total_amount_fee == null
						|| invoice.total_tax == null
						|| !invoice.total_amount_with_tax.isEqualTo(total_amount_with_tax)
						|| !invoice.total_amount.isEqualTo(total_amount)
						|| !invoice.total_amount_fee.isEqualTo(total_amount_fee)
						|| !invoice.total_tax.isEqualTo(total_tax)
						|| invoice.is_in_pdv != pdvEnabled) {
					invoice.total_amount_with_tax = total_amount_with_tax.roundToCurrencyScale();
					invoice.total_amount = total_amount.roundToCurrencyScale();
					invoice.total_amount_fee = total_amount_fee.roundToCurrencyScale();
					invoice.total_tax = total_tax.roundToCurrencyScale();
					invoice.is_in_pdv = pdvEnabled;
					invoice.save();
					dirty.add(invoice);
				}

				for (Tax tax : Tax.query()) {
					TaxPair taxLink = taxMap.get(tax.id);
					InvoiceTax invoiceTax = findInvoiceTax(invoice, tax.id);

					if (taxLink == null && invoiceTax != null) {
						invoiceTax.base_amount = MoneyAmount.ZERO;
						invoiceTax.tax_amount = MoneyAmount.ZERO;
						dirty.add(invoiceTax);
					} else if (taxLink != null && invoiceTax == null) {
						InvoiceTax newTax = new InvoiceTax();
						newTax.invoice_tax_uid = FormatUtils.generateUid();
						newTax.tax_id = taxLink.tax.id;
						// Here tax rows are rounded to currency scale instead of to cents.
						newTax.tax_amount = taxLink.second.roundToCurrencyScale();
						newTax.base_amount = taxLink.first.roundToCurrencyScale();
						newTax.invoice_id = invoice.id;
						dirty.add(newTax);
					} else if (taxLink != null && (!taxLink.first.isEqualTo(invoiceTax.base_amount) || !taxLink.second.isEqualTo(invoiceTax.tax_amount))) {
						invoiceTax.base_amount = taxLink.first.roundToCurrencyScale();
						invoiceTax.tax_amount = taxLink.second.roundToCurrencyScale();
						dirty.add(invoiceTax);
					}
				}
				saveInvoiceChanges(invoice, dirty, manageDbTransaction);
			}
			break;
		}
	}

	/**
	 * mathType 2 recalculation. It differs from case 0 in rounding: each line's net plus fee is
	 * rounded to cents before it joins total_amount, a null line total counts as zero, and per-tax
	 * amounts are rounded line by line.
	 */
	private final void recalculateInvoiceMe(Invoice invoice, boolean manageDbTransaction) {
		boolean pdvEnabled = this.pdvEnabled;
		if (invoice.is_canceled) {
			org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Cannot recalculate canceled invoice");
			return;
		} else if (invoice.jir_code != null) {
			org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Cannot recalculate fiscalized invoice");
			return;
		}

		Log.log(3, "BillingPantheonME", "Recalculate Invoice math type Pantheon");

		invoice.getInvoiceItems();
		invoice.getInvoiceTaxes();
		invoice.getPaymentTypes();
		HashSet<Entity> dirty = new HashSet<Entity>();
		HashMap<Long, TaxPair> taxMap = new HashMap<Long, TaxPair>();
		MoneyAmount total_amount_with_tax = MoneyAmount.ZERO;
		MoneyAmount total_amount = MoneyAmount.ZERO;
		MoneyAmount total_amount_fee = MoneyAmount.ZERO;

		for (InvoiceItem it : invoice.getInvoiceItems()) {
			MoneyAmount quantity = it.quantity == null ? MoneyAmount.ZERO : it.quantity;
			MoneyAmount original_price_fee = it.original_price_fee == null ? MoneyAmount.ZERO : it.original_price_fee;
			MoneyAmount original_price_commission = it.original_price_commission == null ? MoneyAmount.ZERO : it.original_price_commission;

			ArrayList<Tax> taxes = Tax.queryByTaxGroupId(it.tax_group_id);
			if (!pdvEnabled) { // VAT is disabled
				removeVat(taxes);
			}
			MoneyAmount taxFactor = sumMeTaxFactor(taxes);

			MoneyAmount totalPriceWithTax = it.total_price_with_tax == null ? MoneyAmount.ZERO : it.total_price_with_tax;
			MoneyAmount totalPriceFee = original_price_fee.multiply(quantity);
			MoneyAmount total = totalPriceWithTax.subtract(quantity.multiply(original_price_fee.add(original_price_commission))).divideRounded15(BigDecimal.ONE.add(taxFactor));

			// Because of the per-line rounding, total_amount is a sum of rounded line nets, and
			// total_tax = gross - net reflects those rounded lines.
			total_amount = total_amount.add(total.add(totalPriceFee).roundToCents());
			total_amount_with_tax = total_amount_with_tax.add(totalPriceWithTax);
			total_amount_fee = total_amount_fee.add(totalPriceFee);

			for (Tax tax : taxes) {
				TaxPair taxLink = taxMap.get(tax.id);
				if (taxLink == null) {
					// The first line for a tax stores a rounded base and tax. Later lines add a
					// rounded tax but an unrounded base, and the base is rounded only when the row
					// is written.
					taxMap.put(tax.id, new TaxPair(tax, total.roundToCents(), total.multiply(tax.factor).roundToCents()));
				} else {
					MoneyAmount taxAmount = total.multiply(tax.factor).roundToCents();
					taxLink.first = taxLink.first.add(total);
					taxLink.second = taxLink.second.add(taxAmount);
				}
			}
		}

		total_amount_with_tax = total_amount_with_tax.roundToCents();
		total_amount = total_amount.roundToCents();
		total_amount_fee = total_amount_fee.roundToCents();
		MoneyAmount total_tax = total_amount_with_tax.subtract(total_amount);

		updateVetInsurance(invoice, total_amount, dirty);
		updateInvoiceTotals(invoice, total_amount_with_tax, total_amount, total_amount_fee, total_tax, pdvEnabled, dirty);

		for (Tax tax : Tax.query()) {
			TaxPair taxLink = taxMap.get(tax.id);
			InvoiceTax invoiceTax = findInvoiceTax(invoice, tax.id);

			if (taxLink == null && invoiceTax != null) {
				invoiceTax.base_amount = MoneyAmount.ZERO;
				invoiceTax.tax_amount = MoneyAmount.ZERO;
				dirty.add(invoiceTax);
			} else if (taxLink != null && invoiceTax == null) {
				InvoiceTax newTax = new InvoiceTax();
				newTax.invoice_tax_uid = FormatUtils.generateUid();
				newTax.tax_id = taxLink.tax.id;
				newTax.tax_amount = taxLink.second.roundToCents();
				newTax.base_amount = taxLink.first.roundToCents();
				newTax.invoice_id = invoice.id;
				dirty.add(newTax);
			} else if (taxLink != null && (!taxLink.first.isEqualTo(invoiceTax.base_amount) || !taxLink.second.isEqualTo(invoiceTax.tax_amount))) {
				invoiceTax.base_amount = taxLink.first.roundToCents();
				invoiceTax.tax_amount = taxLink.second.roundToCents();
				dirty.add(invoiceTax);
			}
		}
		saveInvoiceChanges(invoice, dirty, manageDbTransaction);
	}

	/**
	 * mathType 3 recalculation; the arithmetic matches case 0 of recalculateInvoice, and only the
	 * log tag differs.
	 */
	private final void recalculateInvoiceRs(Invoice invoice, boolean manageDbTransaction) {
		boolean pdvEnabled = this.pdvEnabled;
		if (invoice.is_canceled) {
			org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Cannot recalculate canceled invoice");
			return;
		} else if (invoice.jir_code != null) {
			org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Cannot recalculate fiscalized invoice");
			return;
		}

		Log.log(3, "BillingPantheonRS", "Recalculate Invoice math type Pantheon");

		invoice.getInvoiceItems();
		invoice.getInvoiceTaxes();
		invoice.getPaymentTypes();
		HashSet<Entity> dirty = new HashSet<Entity>();
		HashMap<Long, TaxPair> taxMap = new HashMap<Long, TaxPair>();
		MoneyAmount total_amount_with_tax = MoneyAmount.ZERO;
		MoneyAmount total_amount = MoneyAmount.ZERO;
		MoneyAmount total_amount_fee = MoneyAmount.ZERO;

		for (InvoiceItem it : invoice.getInvoiceItems()) {
			MoneyAmount quantity = it.quantity == null ? MoneyAmount.ZERO : it.quantity;
			MoneyAmount original_price_fee = it.original_price_fee == null ? MoneyAmount.ZERO : it.original_price_fee;
			MoneyAmount original_price_commission = it.original_price_commission == null ? MoneyAmount.ZERO : it.original_price_commission;

			ArrayList<Tax> taxes = Tax.queryByTaxGroupId(it.tax_group_id);
			if (!pdvEnabled) { // VAT is disabled
				removeVat(taxes);
			}
			MoneyAmount taxFactor = sumRsTaxFactor(taxes);

			MoneyAmount totalPriceWithTax = it.total_price_with_tax;
			MoneyAmount totalPriceFee = original_price_fee.multiply(quantity);
			MoneyAmount total = totalPriceWithTax.subtract(quantity.multiply(original_price_fee.add(original_price_commission))).divideRounded15(BigDecimal.ONE.add(taxFactor));

			total_amount = total_amount.add(total.add(totalPriceFee));
			total_amount_with_tax = total_amount_with_tax.add(totalPriceWithTax);
			total_amount_fee = total_amount_fee.add(totalPriceFee);

			for (Tax tax : taxes) {
				TaxPair taxLink = taxMap.get(tax.id);
				if (taxLink == null) {
					taxMap.put(tax.id, new TaxPair(tax, total, total.multiply(tax.factor)));
				} else {
					MoneyAmount taxAmount = total.multiply(tax.factor);
					taxLink.first = taxLink.first.add(total);
					taxLink.second = taxLink.second.add(taxAmount);
				}
			}
		}

		total_amount_with_tax = total_amount_with_tax.roundToCents();
		total_amount = total_amount.roundToCents();
		total_amount_fee = total_amount_fee.roundToCents();
		MoneyAmount total_tax = total_amount_with_tax.subtract(total_amount);

		updateVetInsurance(invoice, total_amount, dirty);
		updateInvoiceTotals(invoice, total_amount_with_tax, total_amount, total_amount_fee, total_tax, pdvEnabled, dirty);

		for (Tax tax : Tax.query()) {
			TaxPair taxLink = taxMap.get(tax.id);
			InvoiceTax invoiceTax = findInvoiceTax(invoice, tax.id);

			if (taxLink == null && invoiceTax != null) {
				invoiceTax.base_amount = MoneyAmount.ZERO;
				invoiceTax.tax_amount = MoneyAmount.ZERO;
				dirty.add(invoiceTax);
			} else if (taxLink != null && invoiceTax == null) {
				InvoiceTax newTax = new InvoiceTax();
				newTax.invoice_tax_uid = FormatUtils.generateUid();
				newTax.tax_id = taxLink.tax.id;
				newTax.tax_amount = taxLink.second.roundToCents();
				newTax.base_amount = taxLink.first.roundToCents();
				newTax.invoice_id = invoice.id;
				dirty.add(newTax);
			} else if (taxLink != null && (!taxLink.first.isEqualTo(invoiceTax.base_amount) || !taxLink.second.isEqualTo(invoiceTax.tax_amount))) {
				invoiceTax.base_amount = taxLink.first.roundToCents();
				invoiceTax.tax_amount = taxLink.second.roundToCents();
				dirty.add(invoiceTax);
			}
		}
		saveInvoiceChanges(invoice, dirty, manageDbTransaction);
	}

	/**
	 * mathType 4 recalculation, driven by the unit price and price_with_tax rather than by the
	 * stored line totals. Each line's gross and net totals are rounded to cents and summed, and
	 * per-tax amounts are gathered in TaxData entries keyed by tax id. Any gap between a line's
	 * actual tax (gross minus net) and the sum of base times factor is spread evenly over the
	 * line's applied taxes. The invoice's InvoiceTax entries are then reconciled using the tax id
	 * as their SparseArray key, and everything changed is saved in one optional transaction.
	 */
	private final void recalculateInvoiceSlsolucije(Invoice invoice, boolean manageDbTransaction) {
		boolean pdvEnabled = this.pdvEnabled;
		if (invoice.is_canceled) {
			org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Cannot recalculate canceled invoice");
			return;
		} else if (invoice.jir_code != null) {
			org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Cannot recalculate fiscalized invoice");
			return;
		}

		Log.log(3, "BillingSlsolucije", "Recalculate Invoice math type SL Solucije");

		HashSet<Entity> dirty = new HashSet<Entity>();

		invoice.getInvoiceItems();
		invoice.getInvoiceTaxes();
		invoice.getPaymentTypes();

		SparseArray<TaxData> taxDataMap = new SparseArray<TaxData>();
		MoneyAmount totalPriceWithTax = MoneyAmount.ZERO;
		MoneyAmount totalPriceNoTax = MoneyAmount.ZERO;
		MoneyAmount totalOriginalPriceFee = MoneyAmount.ZERO;
		for (InvoiceItem it : invoice.getInvoiceItems()) {
			MoneyAmount itemQuantity = it.quantity == null ? MoneyAmount.ZERO : it.quantity;
			MoneyAmount itemPriceNoTax = it.price == null ? MoneyAmount.ZERO : it.price;
			MoneyAmount itemOriginalPriceFee = it.original_price_fee == null ? MoneyAmount.ZERO : it.original_price_fee;
			MoneyAmount itemPriceWithTax = it.price_with_tax == null ? MoneyAmount.ZERO : it.price_with_tax;

			// For price_with_tax 12.20 and quantity 2, the line gross is 24.40; the line net is
			// rounded the same way from price.
			MoneyAmount currentItemTotalPriceWithTax = itemPriceWithTax.multiply(itemQuantity).roundToCents();
			MoneyAmount currentItemTotalOriginalPriceFee = itemOriginalPriceFee.multiply(itemQuantity);
			MoneyAmount currentItemTotalPrice = itemPriceNoTax.multiply(itemQuantity).roundToCents();

			totalPriceWithTax = totalPriceWithTax.add(currentItemTotalPriceWithTax);
			totalPriceNoTax = totalPriceNoTax.add(currentItemTotalPrice);
			totalOriginalPriceFee = totalOriginalPriceFee.add(currentItemTotalOriginalPriceFee);

			Long taxIdGroup = it.tax_group_id;
			// Items without a tax group still count in the header totals but add nothing to any
			// tax entry.
			if (taxIdGroup != null) {
				int taxGroupId = taxIdGroup.intValue();
				// The tax base excludes the fee, while the line tax compares the gross total with
				// a net total that still includes it.
				MoneyAmount baseNoTax = currentItemTotalPrice.subtract(currentItemTotalOriginalPriceFee);
				MoneyAmount currentItemTax = currentItemTotalPriceWithTax.subtract(currentItemTotalPrice);

				// Despite its name, factor accumulates tax amounts (the base times each applied
				// factor), and taxListCount counts the applied taxes for the even split.
				MoneyAmount factor = new MoneyAmount(0);
				MoneyAmount zeroAmount = new MoneyAmount(0);
				ArrayList<Tax> taxList = Tax.queryAllTaxesByGroupId().get(taxGroupId);
				int taxListCount = 0;
				for (Tax tax : taxList) {
					if (tax.tax_type != TaxType.PDV || pdvEnabled) {
						factor = factor.add(baseNoTax.multiply(tax.factor));
						taxListCount += 1;
					}
				}
				// difference between the item's tax and the sum of calculated taxes, spread over the applied taxes
				MoneyAmount taxRest = currentItemTax.subtract(factor);

				// Second pass over the same list with the same VAT filter as the first pass, so
				// taxListCount equals the number of entries this loop updates.
				for (Tax tax : taxList) {
					if (tax.tax_type == TaxType.PDV && !pdvEnabled)
						continue;

					TaxData current = taxDataMap.get(tax.id.intValue());
					if (current == null) {
						current = new TaxData();
						current.taxId = tax.id;
						current.taxType = tax.tax_type;
						// A null factor is stored as zero in the TaxData entry.
						current.factor = tax.factor == null ? MoneyAmount.ZERO : tax.factor;
						taxDataMap.put(tax.id.intValue(), current);
					}

					// TaxData fields start out null and are set to zero before anything is added
					// to them.
					current.discount = current.discount == null ? MoneyAmount.ZERO : current.discount;
					current.subtotal = current.subtotal == null ? MoneyAmount.ZERO : current.subtotal;
					current.base = current.base == null ? MoneyAmount.ZERO : current.base;
					current.tax = current.tax == null ? MoneyAmount.ZERO : current.tax;
					current.total = current.total == null ? MoneyAmount.ZERO : current.total;

					current.discount = current.discount.add(currentItemTotalOriginalPriceFee);
					current.subtotal = current.subtotal.add(baseNoTax);
					// base accumulates each line's base rounded to currency scale, while subtotal
					// keeps the unrounded sum.
					current.base = current.base.add(baseNoTax.roundToCurrencyScale());

					// Each tax gets its own base times factor plus an equal share of the
					// remainder. Example: a base of 10.00 with taxes of 0.22 and 0.05 gives 2.70;
					// if the line tax is 2.72, the remainder of 0.02 adds 0.01 to each tax.
					MoneyAmount current_tax = baseNoTax.multiply(current.factor);
					// When the remainder is exactly zero, no share is added and the division is
					// skipped. Whenever this line runs, taxListCount is at least 1, because this
					// loop visits only applied taxes.
					if (taxRest.compareTo(zeroAmount) != 0)
						current_tax = current_tax.add(taxRest.divideRounded15(new MoneyAmount(taxListCount)));

					current.tax = current.tax.add(current_tax.roundToCurrencyScale());
					// total accumulates the line's base, fee and tax, rounded per line.
					current.total = current.total.add(baseNoTax.add(currentItemTotalOriginalPriceFee).add(current_tax).roundToCurrencyScale());
				}
			}
		}

		// The header tax is gross minus net of the rounded line totals, not the sum of the per-tax
		// entries.
		MoneyAmount totalTaxes = totalPriceWithTax.subtract(totalPriceNoTax);

		ArrayList<Tax> taxList = Tax.query();
		for (Tax tax : taxList) {
			int taxId = tax.id.intValue();
			TaxData taxData = taxDataMap.get(taxId);
			// Looks up the invoice tax by using the tax id as the SparseArray key, unlike
			// findInvoiceTax, which scans the values by tax_id.
			InvoiceTax dbTax = invoice.getInvoiceTaxes().get(taxId);
			if (dbTax == null && taxData != null) {
				// A new row is created only for a non-zero base, so a tax whose base sums to zero
				// never gets a row.
				if (!amountsEqual(taxData.base, MoneyAmount.ZERO)) {
					InvoiceTax newTax = new InvoiceTax();
					newTax.invoice_tax_uid = FormatUtils.generateUid();
					newTax.invoice_id = invoice.getOrMakeId();
					newTax.tax_id = (long) taxId;
					newTax.base_amount = taxData.base.roundToCurrencyScale();
					newTax.tax_amount = taxData.tax.roundToCurrencyScale();
					invoice.getInvoiceTaxes().put(taxId, newTax);
					dirty.add(newTax);
				}
			} else if (dbTax != null && taxData == null) {
				dbTax.base_amount = MoneyAmount.ZERO;
				dbTax.tax_amount = MoneyAmount.ZERO;
				invoice.getInvoiceTaxes().remove(taxId);
				dirty.add(dbTax);
			} else if (dbTax != null && (dbTax.id == null || !amountsEqual(dbTax.base_amount, taxData.base) || !amountsEqual(dbTax.tax_amount, taxData.tax))) {
				dbTax.base_amount = taxData.base.roundToCents();
				dbTax.tax_amount = taxData.tax.roundToCents();
				dbTax.tax_amount = taxData.tax.roundToCents();
				dirty.add(dbTax);
			}
		}

		// Insurance is computed from the net total, which is a sum of per-line rounded amounts.
		updateVetInsurance(invoice, totalPriceNoTax, dirty);

		// Header fields are compared at six decimals and written rounded to currency scale. The
		// invoice is only marked dirty here, not saved.
		if (invoice.total_amount_with_tax == null
				|| invoice.total_amount == null
				|| invoice.total_amount_fee == null
				|| invoice.total_tax == null
				|| !invoice.total_amount_with_tax.roundToSixDecimals().isEqualTo(totalPriceWithTax.roundToSixDecimals())
				|| !amountsEqual(invoice.total_amount, totalPriceNoTax)
				|| !amountsEqual(invoice.total_amount_fee, totalOriginalPriceFee)
				|| !amountsEqual(invoice.total_tax, totalTaxes)
				|| invoice.is_in_pdv != pdvEnabled) {
			invoice.total_amount_with_tax = totalPriceWithTax.roundToCurrencyScale();
			invoice.total_amount = totalPriceNoTax.roundToCurrencyScale();
			invoice.total_amount_fee = totalOriginalPriceFee.roundToCurrencyScale();
			invoice.total_tax = totalTaxes.roundToCurrencyScale();
			invoice.is_in_pdv = pdvEnabled;
			dirty.add(invoice);
		}

		DbSession.beginTransactionIf(manageDbTransaction);
		// A changed invoice is saved once here, after the transaction begins and before the loop,
		// and once more inside the loop as a dirty entity.
		if (dirty.contains(invoice)) {
			invoice.save();
		}
		try {
			for (Entity i : dirty) {
				// Same rule as saveInvoiceChanges, but the zero test is done at six decimals. New
				// taxes were already put into the map above, so they need no re-registration here.
				if (i instanceof InvoiceTax && (((InvoiceTax) i).base_amount == null || ((InvoiceTax) i).base_amount.roundToSixDecimals().isEqualTo(MoneyAmount.ZERO.roundToSixDecimals()))) {
					removeFromInvoiceTaxes(invoice, i);
					if (i.id != null) {
						i.delete();
					}
				} else {
					i.save();
				}
			}
			DbSession.setTransactionSuccessfulIf(manageDbTransaction);
		} finally {
			DbSession.endTransactionIf(manageDbTransaction);
		}
	}

	/**
	 * Order counterpart of recalculateInvoice: rebuilds header totals from the item line totals
	 * and saves the order if they changed. There is no canceled or fiscalized check, no per-tax
	 * rows and no insurance, and only the header is written even though per-tax sums are
	 * accumulated. mathType 4 throws RuntimeException.
	 */
	public void recalculateOrder(Order order, boolean manageDbTransaction) {
		switch (mathType) {
			case 0: {
				boolean pdvEnabled = this.pdvEnabled;
				Log.log(3, "BillingPantheon", "Recalculate Order math type Pantheon");
				HashSet<Entity> dirty = new HashSet<Entity>();
				HashMap<Long, TaxPair> taxMap = new HashMap<Long, TaxPair>();
				MoneyAmount total_amount_with_tax = MoneyAmount.ZERO;
				MoneyAmount total_amount = MoneyAmount.ZERO;
				MoneyAmount total_amount_fee = MoneyAmount.ZERO;

				for (OrderItem it : order.getOrderItems()) {
					MoneyAmount quantity = it.quantity == null ? MoneyAmount.ZERO : it.quantity;
					MoneyAmount original_price_fee = it.original_price_fee == null ? MoneyAmount.ZERO : it.original_price_fee;
					MoneyAmount original_price_commission = it.original_price_commission == null ? MoneyAmount.ZERO : it.original_price_commission;

					ArrayList<Tax> taxes = Tax.queryByTaxGroupId(it.tax_group_id);
					if (!pdvEnabled) {
						removeVat(taxes);
					}
					MoneyAmount taxFactor = sumPantheonTaxFactor(taxes);

					MoneyAmount totalPriceWithTax = it.total_price_with_tax;
					MoneyAmount totalPriceFee = original_price_fee.multiply(quantity);
					// Same gross-to-net back calculation as the invoice path: (line total -
					// quantity x (fee + commission)) / (1 + factor).
					MoneyAmount total = totalPriceWithTax.subtract(quantity.multiply(original_price_fee.add(original_price_commission))).divideRounded15(BigDecimal.ONE.add(taxFactor));

					total_amount = total_amount.add(total.add(totalPriceFee));
					total_amount_with_tax = total_amount_with_tax.add(totalPriceWithTax);
					total_amount_fee = total_amount_fee.add(totalPriceFee);

					for (Tax tax : taxes) {
						TaxPair taxLink = taxMap.get(tax.id);
						if (taxLink == null) {
							taxMap.put(tax.id, new TaxPair(tax, total, total.multiply(tax.factor)));
						} else {
							MoneyAmount taxAmount = total.multiply(tax.factor);
							taxLink.first = taxLink.first.add(total);
							taxLink.second = taxLink.second.add(taxAmount);
						}
					}
				}

				total_amount_with_tax = total_amount_with_tax.roundToCents();
				total_amount = total_amount.roundToCents();
				total_amount_fee = total_amount_fee.roundToCents();
				MoneyAmount total_tax = total_amount_with_tax.subtract(total_amount);

				// updateOrderTotals saves a changed order right away and adds it to dirty, so
				// saveAll writes it a second time.
				updateOrderTotals(order, total_amount_with_tax, total_amount, total_amount_fee, total_tax, pdvEnabled, dirty);
				saveAll(dirty, manageDbTransaction);
			}
			break;

			case 1: {
				boolean pdvEnabled = this.pdvEnabled;
				Log.log(3, "BillingPantheon", "Recalculate Order math type Pantheon B2B");
				HashSet<Entity> dirty = new HashSet<Entity>();
				HashMap<Long, TaxPair> taxMap = new HashMap<Long, TaxPair>();
				MoneyAmount total_amount_with_tax = MoneyAmount.ZERO;
				MoneyAmount total_amount = MoneyAmount.ZERO;
				MoneyAmount total_amount_fee = MoneyAmount.ZERO;
				MoneyAmount total_tax = MoneyAmount.ZERO;

				for (OrderItem it : order.getOrderItems()) {
					MoneyAmount quantity = it.quantity == null ? MoneyAmount.ZERO : it.quantity;
					MoneyAmount original_price_fee = it.original_price_fee == null ? MoneyAmount.ZERO : it.original_price_fee;
					MoneyAmount original_price_commission = it.original_price_commission == null ? MoneyAmount.ZERO : it.original_price_commission;

					ArrayList<Tax> taxes = Tax.queryByTaxGroupId(it.tax_group_id);
					if (!pdvEnabled) {
						removeVat(taxes);
					}
					MoneyAmount taxFactor = sumPantheonB2bTaxFactor(taxes);

					// As in the invoice path for mathType 1, header net and tax come from the net
					// original_price after the discount.
					MoneyAmount originalTotal = it.original_price.multiply(quantity);
					MoneyAmount discount = originalTotal.multiply(it.discount_factor);
					MoneyAmount itemTax = originalTotal.subtract(discount).multiply(taxFactor);
					MoneyAmount totalPriceWithTax = it.total_price_with_tax;
					MoneyAmount totalPriceFee = original_price_fee.multiply(quantity);
					MoneyAmount total = totalPriceWithTax.subtract(quantity.multiply(original_price_fee.add(original_price_commission))).divideRounded15(BigDecimal.ONE.add(taxFactor));

					total_amount = total_amount.add(originalTotal.subtract(discount));
					total_amount_with_tax = total_amount_with_tax.add(totalPriceWithTax);
					total_amount_fee = total_amount_fee.add(totalPriceFee);
					total_tax = total_tax.add(itemTax);

					for (Tax tax : taxes) {
						TaxPair taxLink = taxMap.get(tax.id);
						if (taxLink == null) {
							taxMap.put(tax.id, new TaxPair(tax, total, total.multiply(tax.factor)));
						} else {
							MoneyAmount taxAmount = total.multiply(tax.factor);
							taxLink.first = taxLink.first.add(total);
							taxLink.second = taxLink.second.add(taxAmount);
						}
					}
				}
				total_amount_with_tax = total_amount_with_tax.roundToCents();
				total_amount = total_amount.roundToCents();
				total_amount_fee = total_amount_fee.roundToCents();
				total_tax = total_tax.roundToCents();

				updateOrderTotals(order, total_amount_with_tax, total_amount, total_amount_fee, total_tax, pdvEnabled, dirty);
				saveAll(dirty, manageDbTransaction);
			}
			break;

			case 2: {
				boolean pdvEnabled = this.pdvEnabled;
				Log.log(3, "BillingPantheonME", "Recalculate Order math type Pantheon");
				HashSet<Entity> dirty = new HashSet<Entity>();
				HashMap<Long, TaxPair> taxMap = new HashMap<Long, TaxPair>();
				MoneyAmount total_amount_with_tax = MoneyAmount.ZERO;
				MoneyAmount total_amount = MoneyAmount.ZERO;
				MoneyAmount total_amount_fee = MoneyAmount.ZERO;

				for (OrderItem it : order.getOrderItems()) {
					MoneyAmount quantity = it.quantity == null ? MoneyAmount.ZERO : it.quantity;
					MoneyAmount original_price_fee = it.original_price_fee == null ? MoneyAmount.ZERO : it.original_price_fee;
					MoneyAmount original_price_commission = it.original_price_commission == null ? MoneyAmount.ZERO : it.original_price_commission;

					ArrayList<Tax> taxes = Tax.queryByTaxGroupId(it.tax_group_id);
					if (!pdvEnabled) {
						removeVat(taxes);
					}
					MoneyAmount taxFactor = sumMeTaxFactor(taxes);

					MoneyAmount totalPriceWithTax = it.total_price_with_tax;
					MoneyAmount totalPriceFee = original_price_fee.multiply(quantity);
					MoneyAmount total = totalPriceWithTax.subtract(quantity.multiply(original_price_fee.add(original_price_commission))).divideRounded15(BigDecimal.ONE.add(taxFactor));

					total_amount = total_amount.add(total.add(totalPriceFee));
					total_amount_with_tax = total_amount_with_tax.add(totalPriceWithTax);
					total_amount_fee = total_amount_fee.add(totalPriceFee);

					for (Tax tax : taxes) {
						TaxPair taxLink = taxMap.get(tax.id);
						if (taxLink == null) {
							// Per-tax amounts are rounded line by line, as in
							// recalculateInvoiceMe.
							taxMap.put(tax.id, new TaxPair(tax, total.roundToCents(), total.multiply(tax.factor).roundToCents()));
						} else {
							MoneyAmount taxAmount = total.multiply(tax.factor).roundToCents();
							taxLink.first = taxLink.first.add(total);
							taxLink.second = taxLink.second.add(taxAmount);
						}
					}
				}

				total_amount_with_tax = total_amount_with_tax.roundToCents();
				total_amount = total_amount.roundToCents();
				total_amount_fee = total_amount_fee.roundToCents();
				MoneyAmount total_tax = total_amount_with_tax.subtract(total_amount);

				updateOrderTotals(order, total_amount_with_tax, total_amount, total_amount_fee, total_tax, pdvEnabled, dirty);
				saveAll(dirty, manageDbTransaction);
			}
			break;

			case 3: {
				boolean pdvEnabled = this.pdvEnabled;
				Log.log(3, "BillingPantheonRS", "Recalculate Order math type PantheonRS");
				HashSet<Entity> dirty = new HashSet<Entity>();
				HashMap<Long, TaxPair> taxMap = new HashMap<Long, TaxPair>();
				MoneyAmount total_amount_with_tax = MoneyAmount.ZERO;
				MoneyAmount total_amount = MoneyAmount.ZERO;
				MoneyAmount total_amount_fee = MoneyAmount.ZERO;

				for (OrderItem it : order.getOrderItems()) {
					MoneyAmount quantity = it.quantity == null ? MoneyAmount.ZERO : it.quantity;
					MoneyAmount original_price_fee = it.original_price_fee == null ? MoneyAmount.ZERO : it.original_price_fee;
					MoneyAmount original_price_commission = it.original_price_commission == null ? MoneyAmount.ZERO : it.original_price_commission;

					ArrayList<Tax> taxes = Tax.queryByTaxGroupId(it.tax_group_id);
					if (!pdvEnabled) {
						removeVat(taxes);
					}
					MoneyAmount taxFactor = sumRsTaxFactor(taxes);

					MoneyAmount totalPriceWithTax = it.total_price_with_tax;
					MoneyAmount totalPriceFee = original_price_fee.multiply(quantity);
					MoneyAmount total = totalPriceWithTax.subtract(quantity.multiply(original_price_fee.add(original_price_commission))).divideRounded15(BigDecimal.ONE.add(taxFactor));

					total_amount = total_amount.add(total.add(totalPriceFee));
					total_amount_with_tax = total_amount_with_tax.add(totalPriceWithTax);
					total_amount_fee = total_amount_fee.add(totalPriceFee);

					for (Tax tax : taxes) {
						TaxPair taxLink = taxMap.get(tax.id);
						if (taxLink == null) {
							taxMap.put(tax.id, new TaxPair(tax, total, total.multiply(tax.factor)));
						} else {
							MoneyAmount taxAmount = total.multiply(tax.factor);
							taxLink.first = taxLink.first.add(total);
							taxLink.second = taxLink.second.add(taxAmount);
						}
					}
				}

				total_amount_with_tax = total_amount_with_tax.roundToCents();
				total_amount = total_amount.roundToCents();
				total_amount_fee = total_amount_fee.roundToCents();
				MoneyAmount total_tax = total_amount_with_tax.subtract(total_amount);

				updateOrderTotals(order, total_amount_with_tax, total_amount, total_amount_fee, total_tax, pdvEnabled, dirty);
				saveAll(dirty, manageDbTransaction);
			}
			break;

			// mathType 4 has no order recalculation and always throws here, so callers using that
			// scheme must not call this method.
			case 4:
				Log.log(3, "BillingSlsolucije", "NOT IMPLEMENTED");
				throw new RuntimeException("Not implemented for this type of mathematics");

			default: {
				boolean pdvEnabled = this.pdvEnabled;
				Log.log(3, "BillingStandard", "Recalculate Order math type Standard");
				HashSet<Entity> dirty = new HashSet<Entity>();
				HashMap<Long, TaxPair> taxMap = new HashMap<Long, TaxPair>();
				MoneyAmount total_amount_with_tax = MoneyAmount.ZERO;
				MoneyAmount total_amount = MoneyAmount.ZERO;
				MoneyAmount total_amount_fee = MoneyAmount.ZERO;

				for (OrderItem it : order.getOrderItems()) {
					MoneyAmount quantity = it.quantity == null ? MoneyAmount.ZERO : it.quantity;
					MoneyAmount original_price_fee = it.original_price_fee == null ? MoneyAmount.ZERO : it.original_price_fee;
					MoneyAmount original_price_commission = it.original_price_commission == null ? MoneyAmount.ZERO : it.original_price_commission;

					ArrayList<Tax> taxes = Tax.queryByTaxGroupId(it.tax_group_id);
					if (!pdvEnabled) {
						removeVat(taxes);
					}
					MoneyAmount taxFactor = sumStandardTaxFactor(taxes);

					MoneyAmount totalPriceWithTax = it.total_price_with_tax;
					MoneyAmount totalPriceFee = original_price_fee.multiply(quantity);
					MoneyAmount total = totalPriceWithTax.subtract(quantity.multiply(original_price_fee.add(original_price_commission))).divideRounded15(BigDecimal.ONE.add(taxFactor));

					total_amount = total_amount.add(total.add(totalPriceFee));
					total_amount_with_tax = total_amount_with_tax.add(totalPriceWithTax);
					total_amount_fee = total_amount_fee.add(totalPriceFee);

					for (Tax tax : taxes) {
						TaxPair taxLink = taxMap.get(tax.id);
						if (taxLink == null) {
							taxMap.put(tax.id, new TaxPair(tax, total, total.multiply(tax.factor)));
						} else {
							MoneyAmount taxAmount = total.multiply(tax.factor);
							taxLink.first = taxLink.first.add(total);
							taxLink.second = taxLink.second.add(taxAmount);
						}
					}
				}

				total_amount_with_tax = total_amount_with_tax.roundToCents();
				total_amount = total_amount.roundToCents();
				total_amount_fee = total_amount_fee.roundToCents();
				MoneyAmount total_tax = total_amount_with_tax.subtract(total_amount);

				updateOrderTotals(order, total_amount_with_tax, total_amount, total_amount_fee, total_tax, pdvEnabled, dirty);
				saveAll(dirty, manageDbTransaction);
			}
			break;
		}
	}

	/**
	 * Sets insurance_amount to the invoice's current total_amount times insurance_factor, rounded
	 * to cents; nothing happens when either argument is null. Cases 0 to 3 first force a null
	 * factor, or one outside [0, 1], to zero and write that zero back to the entity. mathType 4
	 * and the default leave the factor as it is and use zero as the amount when the factor is null
	 * or not positive.
	 */
	public void updateInsuranceAmount(Invoice invoice, InvoiceVetInsurance invoiceVetInsurance) {
		switch (mathType) {
			case 0:
			case 1:
			case 2:
			case 3: {
				if (invoice != null && invoiceVetInsurance != null) {
					// Example: a total of 80.00 with factor 0.25 gives 20.00, while a factor of
					// 1.5 is reset to 0 and gives 0.00.
					if (invoiceVetInsurance.insurance_factor == null
							|| invoiceVetInsurance.insurance_factor.isLessThan(MoneyAmount.ZERO)
							|| invoiceVetInsurance.insurance_factor.isGreaterThan(MoneyAmount.ONE)) {
						invoiceVetInsurance.insurance_factor = MoneyAmount.ZERO;
					}

					invoiceVetInsurance.insurance_amount = invoice.total_amount.multiply(invoiceVetInsurance.insurance_factor).roundToCents();
				}
			}
			break;

			case 4:
			default: {
				// No upper bound applies in this branch, so a factor of 1.5 on 80.00 gives 120.00.
				if (invoice != null && invoiceVetInsurance != null && invoiceVetInsurance.insurance_factor != null && invoiceVetInsurance.insurance_factor.isGreaterThan(MoneyAmount.ZERO)) {
					invoiceVetInsurance.insurance_amount = invoice.total_amount.multiply(invoiceVetInsurance.insurance_factor).roundToCents();
				} else if (invoice != null && invoiceVetInsurance != null && invoiceVetInsurance.insurance_factor == null) {
					invoiceVetInsurance.insurance_amount = MoneyAmount.ZERO;
				} else if (invoice != null && invoiceVetInsurance != null && invoiceVetInsurance.insurance_factor != null && !invoiceVetInsurance.insurance_factor.isGreaterThan(MoneyAmount.ZERO)) {
					invoiceVetInsurance.insurance_amount = MoneyAmount.ZERO;
				}
			}
			break;
		}
	}

}
