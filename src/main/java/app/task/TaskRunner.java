/*
 * Runs one of many deferred jobs, chosen by the integer kind and applied to the single payload,
 * which each case casts to the type it needs. A runner is built either from a payload and a kind,
 * or through the session-and-statement constructor, which fixes kind 15 for a database backup. It
 * is then handed to a thread, executor or handler that calls run. Jobs range from main-thread
 * refreshes of entity screens and list adapters to blocking work such as transactions, printing,
 * network scans and payment processing. Results travel back through event bus posts, a handler
 * post or fields written on the payload, and a payload of the wrong type for its kind fails with a
 * ClassCastException.
 */
package app.task;

import app.holder.ErrorReporter;
import app.holder.TypedHolder2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.ScreenBackPressCallback;
import androidx.room.SelectionState;
import androidx.work.impl.workers.ConstraintTrackingWorker;

import app.payment.PaymentProcessor;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.InventoryItem;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceChange;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.PrinterContainerService;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;
import eu.ralsaren.pantheonra.view.measure.MeasureActivity;
import eu.ralsaren.pantheonra.view.order.orderdetail.OrderDetailActivity;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;
import eu.ralsaren.pantheonra.view.paymenttype.PaymentTypeActivity;
import eu.ralsaren.pantheonra.view.product.ProductActivity;
import eu.ralsaren.pantheonra.view.product.ProductCategoryActivity;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;
import eu.ralsaren.pantheonra.view.tax.TaxActivity;
import eu.ralsaren.pantheonra.view.tax.TaxGroupActivity;
import eu.ralsaren.pantheonra.view.user.UserActivity;
import eu.ralsaren.pantheonra.view.warehouse.inventory.InventoryDetailActivity;

import app.core.AppException;

import app.fiscal2.CloudJsonException;
import app.fiscal2.MoneyAmount;

import app.util.FormatUtils;
import app.util.ViewUtil;

import app.menu.NetworkScanTask;

import app.print.BusinessPremises;

import app.tasks.PosTerminalController;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.inventory.ui.InventoryRefreshedEvent;

import app.detail.EntityAdapter;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.config.FiscalConfig;
import app.config.ConfigStore;

import app.database.DbSession;

import app.bill.BillPaymentFragment;
import app.bill.ProgressEvent;

import si.a1.blagajna.R;

import app.enums.Country2;
import app.enums.DocumentStatus;
import app.enums.PaymentMethod3;

import app.background.ConfigValue;
import app.background.NetworkScanner;
import app.background.SelectIpDialogFragment;
import app.background.TaskRunnable;

import prirazo.CrashReporter;

import app.print2.PdfException;

import report.CashDepositReport;
import report.ReportBuilder;

/**
 * A fixed pair of job selector and argument; both fields are final and set only in the
 * constructors, so a runner performs the same job every time run is called.
 */
public final class TaskRunner implements Runnable {
	/**
	 * Selects the branch in run; a value without its own case falls to the default print job.
	 */
	public final int kind;
	/**
	 * Argument for the selected job; its type depends on kind, for example a Runnable for 16 or a
	 * String for 15.
	 */
	public final Object payload;

	/**
	 * The session argument is not stored. Only statement is kept as the payload, and kind is fixed
	 * at 15, so running this runner calls DbSession.backupDatabase with that string.
	 */
	public TaskRunner(DbSession session, String statement) {
		this.kind = 15;
		this.payload = statement;
	}

	/**
	 * Each case runs on the calling thread and leaves through break, except kind 4, which returns
	 * directly, and the early returns inside the payment job.
	 */
	@Override
	public final void run() {
		switch (kind) {
			// Runs the payload Runnable inside one transaction of the shared session. The
			// transaction is marked successful only if run returns normally; an exception is
			// logged and not rethrown.
			case 16: {
				Runnable runnable = (Runnable)payload;
				Log.log(3, "DbSession", "runInThread run");
				DbSession session = DbSession.getInstance();
				session.startTransaction();

				try {
					runnable.run();
					session.markTransactionSuccessful();
				} catch (Exception e) {
					Log.debugWithException("DbSession", "Error while running a threaded transaction", e);
				} finally {
					// finishTransaction sits in finally so that the transaction is ended on both
					// the success path and the exception path.
					session.finishTransaction();
				}

				Log.log(3, "DbSession", "runInThread end");
				break;
			}
			// Closes the screen hosting the product detail fragment, and does so only while its
			// activity is neither finishing nor destroyed.
			case 24: {
				androidx.fragment.app.FragmentActivity activity = ((app.product3.ProductDetailFragment)payload).instance.getActivity();
				if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
					try {
						// Once state has been saved, a back dispatch may need a fragment
						// transaction the manager rejects, so the activity is finished instead. An
						// IllegalStateException from the dispatcher also falls back to finish.
						if (activity.getSupportFragmentManager().isStateSaved()) {
							activity.finish();
						} else {
							activity.getOnBackPressedDispatcher().onBackPressed();
						}
					} catch (IllegalStateException e) {
						activity.finish();
					}
				}
				break;
			}
			case 25:
				((app.orders.ConfigurableListAdapter)payload).refreshItems();
				break;
			// Builds and prints the cash-deposit report for the deposit held in the holder's
			// connection payload. Any failure is stored in productData for whoever reads the
			// holder after run returns.
			case 26: {
				app.invoice.SessionHolder data = (app.invoice.SessionHolder)payload;
				CashDeposit deposit = (CashDeposit)data.connection.payload;
				AppException result = null;

				try {
					// lets the checked exception be caught although no call here declares it
					if (false) {
						throw (CloudJsonException)null;
					}
					// The report is rendered at printer width into a ReportBuilder named after the
					// report's file name, and its buffer is logged before printing.
					CashDepositReport cdr = new CashDepositReport(deposit.id);
					String filename = cdr.getFilename();
					ReportBuilder report = new ReportBuilder(filename);
					cdr.printByWidth(report);
					report.logBuffer();
					// This check picks the printing path: when true, the report goes through a new
					// PrinterDriver; otherwise the report prints itself.
					if (com.bumptech.glide.QueryHelpers.n()) {
						androidx.emoji2.text.PrinterDriver driver = new androidx.emoji2.text.PrinterDriver(12);

						try {
							driver.print(report, 1);
						} catch (PdfException e) {
							Log.debugWithException("DepositeRegisterTask", "Printer error", e);
							// The driver failure is wrapped in an AppException that carries the
							// driver's localized message as its format argument; unlike the cloud
							// case, no toast is shown here.
							result = new AppException(R.string.error_print_driver_error_arg, e, new Object[]{e.getLocalizedMessage()});
						}
					} else {
						cdr.print(report);
					}
				} catch (CloudJsonException e) {
					result = e;
					ViewUtil.showShortToast(result.messageRes);
					Log.debugWithException("DepositeRegisterTask", "Error printing invoice", result);
					CrashReporter.reportException(result);
				} catch (RuntimeException e) {
					Log.debugWithException("DepositeRegisterTask", "Error printing invoice", e);
					CrashReporter.reportException(e);
					result = new AppException(e, R.string.error_print);
				}

				// productData stays null on success. Every caught failure, including a driver
				// PdfException, ends up here instead of propagating.
				data.productData = result;
				break;
			}
			case 27: {
				String message = ((Exception)payload).getMessage();
				ViewUtil.showShortToastMessage(message);
				break;
			}
			case 28: {
				// Recreates the activity the way the library does on every SDK level.
				androidx.core.app.ActivityCompat.recreate((Activity)payload);
				break;
			}
			case 3:
				// The font-request emoji config's loading: fetches the emoji font and hands its
				// metadata to EmojiCompat, the library's public way.
				androidx.emoji2.text.EmojiCompat.init((androidx.emoji2.text.FontRequestEmojiCompatConfig)this.payload);
				break;
			case 1:
				// The activity's pending fully-drawn report, made once through the library's public call.
				((androidx.activity.ComponentActivity)this.payload).reportFullyDrawn();
				break;
			// Saves the printer's bill footer and non-fiscal text settings from the fragment's
			// current view.
			case 0: {
				RsPrinterDetailFragment closeableRunnable = (RsPrinterDetailFragment)this.payload;
				// Lines are counted by splitting on newlines, and Java's split drops trailing
				// empty strings. For example, "a\nb\nc" gives 3, so with footerVariant 2 it is
				// rejected with a toast naming 2, while "a\nb\n" gives 2 and is saved.
				int footerLines = ((EditText)closeableRunnable.getView().findViewById(R.id.bill_footer)).getText().toString().split("\n").length;
				int maxLines = closeableRunnable.footerVariant;
				String footer;
				if (footerLines <= maxLines) {
					footer = ViewUtil.getViewText(closeableRunnable.getView(), R.id.bill_footer);
					ConfigStore.setString("printer_bill_footer", footer, true);
				} else {
					ViewUtil.showFormattedToast(R.string.toast_bill_footer_warning, maxLines);
				}

				// The non-fiscal text and its checkbox are saved whether or not the footer was
				// accepted.
				footer = ViewUtil.getViewText(closeableRunnable.getView(), R.id.non_fiscal_text);
				ConfigStore.setString("non_fiscal_text", footer, true);
				ConfigStore.setBoolean("print_non_fiscal_text", ViewUtil.isViewChecked(closeableRunnable.getView(), R.id.cbNonFiscalText), true);
				break;
			}
			case 23: {
				// Refreshes the category screen from its current entity. The header is always
				// updated, even with a null entity, but the detail fragment only gets the entity
				// when one is selected.
				ProductCategoryActivity productCategoryActivity = (ProductCategoryActivity)((registry.WizardLoader)payload).owner;
				productCategoryActivity.updateHeader(productCategoryActivity.headerFor((ProductCategory)productCategoryActivity.currentEntity));
				if (productCategoryActivity.currentEntity != null) {
					productCategoryActivity.getDetailFragment(true).setEntity((ProductCategory)productCategoryActivity.currentEntity, false, false);
				}
				break;
			}
			case 22: {
				// Same header-and-detail refresh as the category case, but here the payload is the
				// ProductActivity itself rather than a loader wrapping it.
				ProductActivity productActivity = (ProductActivity)payload;
				productActivity.updateHeader(productActivity.headerFor((Product)productActivity.currentEntity));
				if (productActivity.currentEntity != null) {
					productActivity.getDetailFragment(true).setEntity((Product)productActivity.currentEntity, false, false);
				}
				break;
			}
			case 21: {
				// Same header-and-detail refresh, for the payment-type screen owned by the loader.
				PaymentTypeActivity paymentTypeActivity = (PaymentTypeActivity)((registry.WizardLoader)payload).owner;
				paymentTypeActivity.updateHeader(paymentTypeActivity.headerFor((PaymentType)paymentTypeActivity.currentEntity));
				if (paymentTypeActivity.currentEntity != null) {
					paymentTypeActivity.getDetailFragment(true).setEntity((PaymentType)paymentTypeActivity.currentEntity, false, false);
				}
				break;
			}
			case 20: {
				// Same header-and-detail refresh, for the partner screen owned by the loader.
				PartnerActivity partnerActivity = (PartnerActivity)((registry.WizardLoader)payload).owner;
				partnerActivity.updateHeader(partnerActivity.headerFor((Partner)partnerActivity.currentEntity));
				if (partnerActivity.currentEntity != null) {
					partnerActivity.getDetailFragment(true).setEntity((Partner)partnerActivity.currentEntity, false, false);
				}
				break;
			}
			case 19: {
				// Scans every address held by the dialog's scanner, one NetworkScanTask per host
				// on the shared application executor. It then waits up to two minutes and posts a
				// ConfigValue marking the end of the scan.
				SelectIpDialogFragment selectIpDialogFragment = (SelectIpDialogFragment)payload;
				NetworkScanner scanner = selectIpDialogFragment.scanner;
				// The latch wait below blocks, so on the main thread the scan is refused through
				// ErrorReporter.fail instead.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					ErrorReporter.fail("NetworkScanner.getIpFromManufacturer must not run on main thread");
				} else {
					scanner.cancelled = false;
					Log.log(4, "NetworkScanner", "Scan started for company name:ingenico");
					ThreadPoolExecutor executor = PantheonRAApplication.executor;
					// The latch is sized to every address, submitted or not, so the loop after the
					// submissions must make up the count for hosts skipped after cancellation.
					CountDownLatch countDownLatch = new CountDownLatch(scanner.addresses.length);
					// One HTTP client is built per scan and shared by all of that scan's tasks.
					OkHttpClient client = (new OkHttpClient.Builder()).build();
					int hostsToTrack = 0;
					String[] strings = scanner.addresses;
					int count = strings.length;

					for(int index = 0; index < count; ++index) {
						String host = strings[index];
						// A cancellation seen mid-loop stops further submissions; tasks already
						// submitted keep running.
						if (scanner.cancelled) {
							break;
						}

						executor.execute(new NetworkScanTask(scanner, host, client, countDownLatch, 1));
						++hostsToTrack;
					}

					// releases the latch for hosts that were never submitted
					while(hostsToTrack < scanner.addresses.length) {
						countDownLatch.countDown();
						++hostsToTrack;
					}

					try {
						// await returns false when the two minutes run out first. The case only
						// logs this and still goes on to post the end event.
						if (!countDownLatch.await(2L, TimeUnit.MINUTES)) {
							Log.log(5, "NetworkScanner", "Scan timed out before all hosts were checked");
						}
					} catch (InterruptedException e) {
						// Restoring the interrupt flag keeps the interruption visible to the
						// owning thread after the job ends.
						Thread.currentThread().interrupt();
						Log.warnWithException("NetworkScanner", "Scan interrupted", e);
					}

					// Posted after completion, timeout or interrupt alike, with a null string and
					// 0.
					org.greenrobot.eventbus.EventBus.getDefault().post(new ConfigValue((String)null, 0));
					Log.log(4, "NetworkScanner", "Scan finished");
				}
				break;
			}
			case 18: {
				// Returns the config screen to its section list: the list is shown, the detail
				// pane hidden, and HomeActivity becomes the parent for up navigation.
				ConfigActivity configActivity = (ConfigActivity)((ScreenBackPressCallback)payload).owner;
				configActivity.sectionList.setVisibility(View.VISIBLE);
				configActivity.detailContainer.setVisibility(View.GONE);
				configActivity.parentActivity = HomeActivity.class;
				break;
			}
			case 17: {
				// Applies the payment types edited in the fragment to its invoice. It validates
				// them, logs a changelog entry if they differ, reverses and deletes dropped
				// payments, charges new ones, then saves the invoice and posts a ProgressEvent.
				// Any failure shows a payment error and returns early, which skips the save and
				// the event.
				BillPaymentFragment billPaymentFragment = (BillPaymentFragment)payload;
				app.bluetooth.PrinterCommands invoiceSorter = billPaymentFragment.invoiceSorter;
				Log.log(3, "BillPaymentFragment", "Process payments thread start");
				BillPaymentFragment.calculatePaidAmount(billPaymentFragment.paymentTypes, billPaymentFragment.invoice.total_amount_with_tax);
				// Both the edited list and the invoice's saved list must pass the moneta check and
				// then the POS terminal check. A failing check shows its error, and its break
				// leaves the whole switch before anything is changed.
				if (BillPaymentFragment.isMonetaValid(billPaymentFragment.paymentTypes) && BillPaymentFragment.isMonetaValid(billPaymentFragment.invoice.getPaymentTypes())) {
					if (!BillPaymentFragment.isPosTerminalValid(billPaymentFragment.paymentTypes) || !BillPaymentFragment.isPosTerminalValid(billPaymentFragment.invoice.getPaymentTypes())) {
						BillPaymentFragment.showPaymentError("Pos terminal not available or transaction data corrupted", "Pos terminal not available or transaction data corrupted", (AppException)null);
						break;
					}
				} else {
					BillPaymentFragment.showPaymentError("Moneta service not available or transaction data corrupted", "Moneta service not available or transaction data corrupted", (AppException)null);
					break;
				}

				// a changelog entry is written when the new payments differ from the saved ones
				boolean changed;
				if (billPaymentFragment.invoice.getPaymentTypes().size() == 0 && (billPaymentFragment.paymentTypes == null || billPaymentFragment.paymentTypes.size() == 0)) {
					changed = false;
				} else if (billPaymentFragment.invoice.getPaymentTypes().size() != billPaymentFragment.paymentTypes.size()) {
					changed = true;
				} else {
					changed = false;
					// With equal counts, each saved payment must find an entry of the same payment
					// type whose net amount matches.
					Iterator oldIterator = billPaymentFragment.invoice.getPaymentTypes().iterator();

					while(!changed && oldIterator.hasNext()) {
						InvoicePaymentType old = (InvoicePaymentType)oldIterator.next();
						boolean matched = false;
						Iterator newIterator = billPaymentFragment.paymentTypes.iterator();

						while(newIterator.hasNext()) {
							InvoicePaymentType newpt = (InvoicePaymentType)newIterator.next();
							if (old.payment_type_id.equals(newpt.payment_type_id)) {
								MoneyAmount oldAmount = old.amount;
								if (old.return_amount != null) {
									oldAmount = oldAmount.subtract(old.return_amount);
								}

								// Net amounts are compared, meaning amount minus return on both
								// sides. For example, a saved 20.00 with a 5.00 return against a
								// new 15.00 with no return gives a difference of 0 and no change,
								// while a new 15.01 gives 0.01 and counts as a change.
								MoneyAmount difference = oldAmount.subtract(newpt.amount);
								if (newpt.return_amount != null) {
									difference = difference.add(newpt.return_amount);
								}

								// Differences of 0.003 or less in absolute value are treated as
								// equal.
								if (Math.abs(difference.doubleValue()) > 0.003D) {
									changed = true;
								}

								matched = true;
								break;
							}
						}

						// A saved payment type that is absent from the new list is a change.
						if (!matched) {
							changed = true;
						}
					}
				}

				if (changed) {
					Long invoiceId = billPaymentFragment.invoice.id;
					// Old and new values are stored as JSON arrays with one object per payment,
					// each holding PaymentTypeName, PaymentTypeCode and the net Amount.
					InvoiceChange invoiceChange = new InvoiceChange(invoiceId, "payment", (String)null, (String)null);
					JSONArray json = new JSONArray();
					Iterator originalIterator = billPaymentFragment.invoice.getPaymentTypes().iterator();

					JSONObject paymenttypeobj;
					while(originalIterator.hasNext()) {
						InvoicePaymentType original = (InvoicePaymentType)originalIterator.next();
						paymenttypeobj = new JSONObject();

						try {
							paymenttypeobj.put("PaymentTypeName", original.payment_type_name);
							paymenttypeobj.put("PaymentTypeCode", PaymentType.get(original.payment_type_id.longValue()).code);
							MoneyAmount oldAmount = original.amount;
							if (original.return_amount != null) {
								oldAmount = oldAmount.subtract(original.return_amount);
							}

							paymenttypeobj.put("Amount", oldAmount);
						} catch (JSONException e) {
							// A JSON failure aborts the whole job before the changelog is saved or
							// any payment is touched.
							BillPaymentFragment.showPaymentError("Error saving changes to changelog", "Error creating payment changes", e);
							return;
						}

						json.put(paymenttypeobj);
					}

					invoiceChange.old_value = json.toString();
					JSONArray json2 = new JSONArray();
					Iterator newIterator = billPaymentFragment.paymentTypes.iterator();

					while(newIterator.hasNext()) {
						InvoicePaymentType newpt = (InvoicePaymentType)newIterator.next();
						paymenttypeobj = new JSONObject();

						try {
							paymenttypeobj.put("PaymentTypeName", newpt.payment_type_name);
							paymenttypeobj.put("PaymentTypeCode", PaymentType.get(newpt.payment_type_id.longValue()).code);
							MoneyAmount newAmount = newpt.amount;
							if (newpt.return_amount != null) {
								newAmount = newAmount.subtract(newpt.return_amount);
							}

							paymenttypeobj.put("Amount", newAmount);
						} catch (JSONException e) {
							BillPaymentFragment.showPaymentError("Error saving changes to changelog", "Error creating payment changes", e);
							return;
						}

						json2.put(paymenttypeobj);
					}

					invoiceChange.new_value = json2.toString();
					// The changelog is committed before any payment is reversed or charged, so it
					// remains even if a later step fails and returns.
					invoiceChange.saveAndCommit();
				}

				PaymentType monetaPaymentType = null;
				// Only for Slovenia is a payment type looked up by the code stored under
				// moneta_payment_type. Elsewhere it stays null, so the moneta branches below never
				// run.
				if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
					monetaPaymentType = PaymentType.getByCode(ConfigStore.getString("moneta_payment_type"));
				}

				// payments that are no longer present are reversed and deleted
				Iterator<InvoicePaymentType> existingIterator = billPaymentFragment.invoice.getPaymentTypes().iterator();

				// The label lets a match jump straight to the next saved payment, skipping
				// reversal and deletion for it.
				existing:
				while(existingIterator.hasNext()) {
					InvoicePaymentType old = existingIterator.next();
					Iterator newIterator = billPaymentFragment.paymentTypes.iterator();

					while(newIterator.hasNext()) {
						InvoicePaymentType newpt = (InvoicePaymentType)newIterator.next();
						// A payment survives when it is the same object or has equal amount,
						// invoice_id and payment_type_id. Matched new entries are removed here, so
						// after this loop paymentTypes holds only payments that still have to
						// be charged.
						if (old == newpt || (old.amount == null ? newpt.amount == null : old.amount.equals(newpt.amount)) && (old.invoice_id == null ? newpt.invoice_id == null : old.invoice_id.equals(newpt.invoice_id)) && (old.payment_type_id == null ? newpt.payment_type_id == null : old.payment_type_id.equals(newpt.payment_type_id))) {
							newIterator.remove();
							continue existing;
						}
					}

					// An unmatched saved payment is first undone at its provider. The moneta type
					// goes through PaymentProcessor, and a card payment with a payment number goes
					// through the POS terminal when pos_terminal_use is set. Because unmatched
					// includes edited amounts, an edited payment is reversed here and charged
					// again as new below.
					if (monetaPaymentType != null && old.payment_type_id.equals(monetaPaymentType.id)) {
						try {
							// lets the checked exception be caught although the call does not declare it
							if (false) {
								throw (AppException)null;
							}
							PaymentProcessor.reverseMonetaPayment(old);
						} catch (AppException ex) {
							BillPaymentFragment.showPaymentError(ex.getMessage(), ex.getMessage(), ex);
							// Returning skips the remaining payments, the invoice save and the
							// ProgressEvent; reversals already made stay done.
							return;
						}
					} else if (ConfigStore.getBoolean("pos_terminal_use") && PaymentType.get(old.payment_type_id.longValue()).payment_method == PaymentMethod3.CARD && old.payment_number != null) {
						PosTerminalController posController = new PosTerminalController(invoiceSorter);

						try {
							posController.cancelPayment(old);
						} catch (AppException ex) {
							String message = ex.getMessage();
							BillPaymentFragment.showPaymentError(message, message, ex);
							return;
						}
					}

					// Deleted from storage and removed from the list that getPaymentTypes
					// returned, so that list no longer holds it.
					old.deleteAndCommit();
					existingIterator.remove();
				}

				// What remains in paymentTypes are new or edited payments. Each is charged at its
				// provider where one applies and then attached to the invoice.
				Iterator addedIterator = billPaymentFragment.paymentTypes.iterator();

				while(addedIterator.hasNext()) {
					InvoicePaymentType paymentType = (InvoicePaymentType)addedIterator.next();
					if (monetaPaymentType != null && paymentType.payment_type_id.equals(monetaPaymentType.id)) {
						PaymentProcessor monetaProcessor = new PaymentProcessor(1);

						try {
							monetaProcessor.startMonetaPayment(paymentType, billPaymentFragment.processorContext);
						} catch (AppException ex) {
							BillPaymentFragment.showPaymentError(ex.getMessage(), ex.getMessage(), ex);
							return;
						}
					} else if (ConfigStore.getBoolean("pos_terminal_use") && PaymentType.get(paymentType.payment_type_id.longValue()).payment_method == PaymentMethod3.CARD) {
						PosTerminalController posController = new PosTerminalController(invoiceSorter);

						try {
							posController.chargePayment(paymentType);
						} catch (AppException ex) {
							String message = ex.getMessage();
							BillPaymentFragment.showPaymentError(message, message, ex);
							return;
						}
					}

					// A payment is attached only after its charge succeeded. A failed charge
					// returns before this line, leaving payments attached earlier in the loop in
					// place.
					billPaymentFragment.invoice.addInvoicePaymentType(paymentType);
				}

				Invoice invoice = billPaymentFragment.invoice;
				// The paid amount is recomputed from the invoice's final payment list just before
				// the save.
				invoice.paid_amount = BillPaymentFragment.calculatePaidAmount(invoice.getPaymentTypes(), billPaymentFragment.invoice.total_amount_with_tax);
				billPaymentFragment.invoice.save();
				org.greenrobot.eventbus.EventBus.getDefault().post(new ProgressEvent((String)null, true, false));
				Log.log(3, "BillPaymentFragment", "Process payments thread end");
				break;
			}
			case 14: {
				// Refreshes the order detail screen by diffing the order's items into the adapter,
				// then updating the total and the delivery footers.
				OrderDetailActivity orderDetailActivity = (OrderDetailActivity)payload;
				app.orders.ConfigurableListAdapter adapter = orderDetailActivity.itemAdapter;
				if (adapter != null && orderDetailActivity.order != null) {
					ArrayList items = orderDetailActivity.order.getOrderItems();
					// A copy is handed to the diff helper, so later changes to the order's own
					// list do not alter the adapter's data.
					ArrayList newItems = new ArrayList(items);
					// The helper returns a pair: primary becomes the displayed items and secondary
					// the adapter's new comparison state. The selection state is then told that
					// the items changed.
					TypedHolder2 result = com.bumptech.glide.AppHelpers.updateListAdapter(adapter, (ArrayList)adapter.state, newItems, new app.bluetooth.PrinterCommands(11), new org.apache.xml.security.stax.ext.ErrorsAndCallbacks(3));
					ArrayList displayedItems = (ArrayList)result.primary;
					adapter.items = displayedItems;
					adapter.state = (ArrayList)result.secondary;
					((SelectionState)adapter.selectionState).onItemsChanged(adapter, displayedItems);
					app.fiscal3.CloudUtil.showOnlyTag(orderDetailActivity.stateContainer, orderDetailActivity.state);
				}

				TextView totalAmount = orderDetailActivity.totalView;
				if (totalAmount != null) {
					Order order = orderDetailActivity.order;
					if (order != null) {
						totalAmount.setText(FormatUtils.formatMoney(order.total_amount_with_tax));
					}
				}

				// Without an order, the footers are left as they were.
				if (orderDetailActivity.order == null) {
					break;
				}

				boolean isDelivered = orderDetailActivity.order.isDelivered();
				View vw = orderDetailActivity.findViewById(R.id.footer_text_delivered);
				if (vw != null) {
					// Shown only for delivered orders.
					ViewUtil.setViewVisibility(vw, R.id.footer_text_delivered, isDelivered ? View.VISIBLE : View.GONE);
				}

				// The delivery date follows the same visibility rule and, for delivered orders,
				// shows payment_uts formatted as a display date and time.
				isDelivered = orderDetailActivity.order.isDelivered();
				vw = orderDetailActivity.findViewById(R.id.footer_text_deliverydate);
				if (vw != null) {
					ViewUtil.setViewVisibility(vw, R.id.footer_text_deliverydate, isDelivered ? View.VISIBLE : View.GONE);
				}

				if (orderDetailActivity.order.isDelivered()) {
					ViewUtil.setActivityText(orderDetailActivity, R.id.footer_text_deliverydate, FormatUtils.formatDisplayDateTime(orderDetailActivity.order.payment_uts));
				}
				break;
			}
			case 13: {
				// Same header-and-detail refresh, for the measure screen owned by the loader.
				MeasureActivity measureActivity = (MeasureActivity)((registry.WizardLoader)payload).owner;
				measureActivity.updateHeader(measureActivity.headerFor((Measure)measureActivity.currentEntity));
				if (measureActivity.currentEntity != null) {
					measureActivity.getDetailFragment(true).setEntity((Measure)measureActivity.currentEntity, false, false);
				}
				break;
			}
			case 12: {
				// Publishes a fresh copy of the adapter's items as its snapshot and notifies the
				// view of the change.
				EntityAdapter entityAdapter = (EntityAdapter)payload;
				ArrayList oldList = entityAdapter.snapshot;
				List items = entityAdapter.items;
				ArrayList newList = new ArrayList(items);
				// The first fill, from an empty snapshot to a non-empty list, is announced as one
				// range insert from 0; every other transition is diffed. For example, 0 old and 5
				// new items gives notifyItemRangeInserted(0, 5), while 3 old and 4 new goes
				// through dispatchDiff.
				if (!oldList.isEmpty() || newList.isEmpty()) {
					entityAdapter.snapshot = newList;
					// When dispatchDiff returns false, the whole list is reported changed instead.
					if (!app.graphics.ColorUtils.dispatchDiff(entityAdapter, new app.detail.EntityDiffCallback(oldList, newList, 0))) {
						entityAdapter.notifyDataSetChanged();
					}
					// The pending action runs after the notification on both paths.
					entityAdapter.runPendingAction();
				} else {
					entityAdapter.snapshot = newList;
					entityAdapter.notifyItemRangeInserted(0, newList.size());
					entityAdapter.runPendingAction();
				}
				break;
			}
			case 11: {
				// Refreshes each inventory line's stock from its warehouse item inside one
				// transaction, then posts InventoryRefreshedEvent.
				InventoryDetailActivity inventoryDetailActivity = (InventoryDetailActivity)payload;
				DbSession.beginTransactionIf(true);

				try {
					Iterator iterator = inventoryDetailActivity.inventory.getItems().iterator();

					while(iterator.hasNext()) {
						InventoryItem inventoryItem = (InventoryItem)iterator.next();
						WarehouseItem warehouseItem = WarehouseItem.getWarehouseItem(inventoryDetailActivity.inventory.warehouse_id, inventoryItem.product_id);
						if (warehouseItem != null) {
							inventoryItem.warehouse_item_id = warehouseItem.id;
							inventoryItem.quantity_stock = warehouseItem.quantity;
						} else {
							inventoryItem.warehouse_item_id = null;
							inventoryItem.quantity_stock = MoneyAmount.ZERO;
						}

						// Surplus or deficit is recomputed after the stock changed, and the line
						// is then saved with status WORK.
						InventoryDetailActivity.computeSurplusDeficit(inventoryItem);
						inventoryItem.save(DocumentStatus.WORK);
					}

					DbSession.setTransactionSuccessfulIf(true);
				} finally {
					// Being in finally, this ends the transaction even when a save throws. In that
					// case the success mark is missing, and the exception leaves run before the
					// event is posted.
					DbSession.endTransactionIf(true);
				}

				org.greenrobot.eventbus.EventBus.getDefault().post(new InventoryRefreshedEvent());
				break;
			}
			case 10:
				// The constraint tracking job is cancelled once the worker's future completes.
				((kotlinx.coroutines.Job)payload).cancel((java.util.concurrent.CancellationException)null);
				break;
			case 9:
				((ConstraintTrackingWorker)payload).startWork();
				break;
			case 8: {
				// Same header-and-detail refresh, for the user screen owned by the loader.
				UserActivity userActivity = (UserActivity)((registry.WizardLoader)payload).owner;
				userActivity.updateHeader(userActivity.headerFor((User)userActivity.currentEntity));
				if (userActivity.currentEntity != null) {
					userActivity.getDetailFragment(true).setEntity((User)userActivity.currentEntity, false, false);
				}
				break;
			}
			case 7: {
				// Same header-and-detail refresh, for the tax-group screen owned by the loader.
				TaxGroupActivity taxGroupActivity = (TaxGroupActivity)((registry.WizardLoader)payload).owner;
				taxGroupActivity.updateHeader(taxGroupActivity.headerFor((TaxGroup)taxGroupActivity.currentEntity));
				if (taxGroupActivity.currentEntity != null) {
					taxGroupActivity.getDetailFragment(true).setEntity((TaxGroup)taxGroupActivity.currentEntity, false, false);
				}
				break;
			}
			case 6: {
				// Same header-and-detail refresh, for the tax screen owned by the loader.
				TaxActivity taxActivity = (TaxActivity)((registry.WizardLoader)payload).owner;
				taxActivity.updateHeader(taxActivity.headerFor((Tax)taxActivity.currentEntity));
				if (taxActivity.currentEntity != null) {
					taxActivity.getDetailFragment(true).setEntity((Tax)taxActivity.currentEntity, false, false);
				}
				break;
			}
			case 5:
				// A worker whose future was cancelled is told to stop, the public way.
				((androidx.work.ListenableWorker)payload).onStopped();
				break;
			case 4: {
				// ProcessLifecycleOwner's delayed pause: dispatches pause, then stop, when no activity resumed or started since.
				androidx.lifecycle.ProcessLifecycleOwner lifecycleOwner = (androidx.lifecycle.ProcessLifecycleOwner)payload;
				lifecycleOwner.dispatchPauseIfNeeded$lifecycle_process_release();
				lifecycleOwner.dispatchStopIfNeeded$lifecycle_process_release();
				// Returns instead of breaking; since no code follows the switch, both leave run
				// the same way.
				return;
			}
			case 2:
				// The dialog's back press through its OnBackPressedDispatcher.
				((androidx.activity.ComponentDialog)payload).getOnBackPressedDispatcher().onBackPressed();
				break;
			case 15:
				DbSession.backupDatabase((String)payload); // the auto backup: a copy of the database file, taken while no session is open
				break;
			default: {
				// Finishes the current print on the printer connection if one exists, then prints
				// the job's report with its driver. Afterwards it posts a kind-16 TaskRunnable to
				// the job's handler, carrying the job and any PdfException.
				BusinessPremises job = (BusinessPremises)payload;
				androidx.emoji2.text.PrinterDriver driver = (androidx.emoji2.text.PrinterDriver)job.factory;
				AppException error = null;

				try {
					printer.PrinterServiceHolder holder = PrinterContainerService.printerConnection;
					// The connection is finished only when both the holder and its connection are
					// present; otherwise printing goes straight ahead.
					if (holder != null && holder.connection != null) {
						((connection.DataSource)holder.connection).finishPrint();
					}

					driver.print((ReportBuilder)job.builder, 1);
				} catch (PdfException e) {
					error = e;
				}

				((Handler)job.handler).post(new app.task.TaskRunnable(16, job, error));
				break;
			}
		}

	}

	/**
	 * General constructor; the argument order is payload then kind, the reverse of the field
	 * order.
	 */
	public TaskRunner(Object payload, int kind) {
		this.kind = kind;
		this.payload = payload;
	}
}
