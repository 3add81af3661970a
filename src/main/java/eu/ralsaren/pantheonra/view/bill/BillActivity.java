/*
 * Lists the bills of one document type in a paged RecyclerView, with a search bar of date,
 * id-range, partner and status filters and a menu for new incoming documents, reports and bulk
 * fiscalization. onCreate resolves the type from the intent or saved state, builds matching column
 * keys and view ids for the adapter, fills the filter spinners and hides the search bar. onResume
 * then calls fetchBills, which builds a BillFilter and runs it as a BackgroundTask on the shared
 * UiTaskRunner. The needsRefresh flag makes the next onResume reload, and stateLimit with the
 * saved row count keeps a restored list at least as long as before.
 */
package eu.ralsaren.pantheonra.view.bill;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.asynctask.UiTaskRunner;
import app.bill.BillClickListener;
import app.bill.BillFilter;
import app.bill.BillPartnerFilterCallback;
import app.bill.DateRangeSpinnerListener;
import app.config.FiscalConfig;
import app.crypto.XmlUtil;
import app.divider.ListDividerDecoration;
import app.document.scan.BackgroundTask;
import app.enums.CancelledFlag;
import app.enums.CodedEnum;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.FiscalizedFilter;
import app.enums.OpenClosedFilter;
import app.enums.PaidFilter;
import app.fiscal2.DateRange;
import app.holder.ListScrollListener;
import app.layout.RecyclerViewLayouts;
import navigation.ProcessSection;
import app.navigation.DefaultHelpActivity;
import app.orders.ConfigurableListAdapter;
import app.util.ViewUtil;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.pantheonra.view.register.IncomingInvoiceActivity;
import eu.ralsaren.pantheonra.view.report.ReportActivity;
import licensing.SecurityArea;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import si.a1.blagajna.R;

public class BillActivity extends DefaultHelpActivity implements DatePickerDialog.OnDateSetListener {

	public static final int INITIAL_STATE = 0;

	public DocumentType2 invoiceType;

	public ConfigurableListAdapter adapter;

	/**
	 * Row count for the first fetch in onResume; onCreate can raise it from saved state but never
	 * lowers it below 50.
	 */
	public long stateLimit = 50L;
	public long lastOffset = 0;

	/**
	 * Row maps passed to the adapter in onCreate; the fiscalize action reads each row's "column0"
	 * key back as an invoice id.
	 */
	public final ArrayList rows = new ArrayList();

	public RecyclerView recyclerView;

	/**
	 * Registered as a field initializer because AndroidX accepts registerForActivityResult only
	 * before the activity is started.
	 */
	public final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new BillPartnerFilterCallback(this));

	/**
	 * Clears the time to midnight, adds one day and subtracts one second, so 14:30 on any day
	 * becomes 23:59:59.000 of that same day; null input gives null.
	 */
	public static Date endOfDay(Date checkDate) {
		if (checkDate == null) return null;
		Calendar toDateCal = Calendar.getInstance();
		toDateCal.setTime(checkDate);
		toDateCal.set(Calendar.HOUR_OF_DAY, 0);
		toDateCal.set(Calendar.MINUTE, 0);
		toDateCal.set(Calendar.SECOND, 0);
		toDateCal.set(Calendar.MILLISECOND, 0);
		toDateCal.add(Calendar.DATE, 1);
		toDateCal.add(Calendar.SECOND, -1);
		return toDateCal.getTime();
	}

	/**
	 * Does nothing when the INVOICE permission check fails; otherwise passes the type's code,
	 * which onCreate turns back into the enum, and the help URL as extras.
	 */
	public static void start(Context context, DocumentType2 invoiceType, String helpURL) {
		if (ViewUtil.checkPermission(SecurityArea.INVOICE)) {
			Intent starter = new Intent(context.getApplicationContext(), BillActivity.class);
			starter.putExtra("INVOICE_TYPE", invoiceType.code);
			starter.putExtra("helpURL", helpURL);
			context.startActivity(starter);
		}
	}

	/**
	 * Picks the adapter's data keys by layout: five keys when isPhone() is false in portrait,
	 * seven for Kosovo non-B2B, eight otherwise. Each branch has the same length as the matching
	 * branch of getColumnViewIds, since the two arrays are handed to the adapter together.
	 */
	public String[] getColumnKeys() {
		String[] invoiceColumnKeys;
		boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		// Together with the next branch this covers every tablet portrait case. The two differ
		// only in the third key: column6 when obvimex or Kosovo non-B2B is on, column4
		// otherwise.
		if ((!isPhone() && isPortrait && FiscalConfig.isFiscalEnabled()) || (!isPhone() && isPortrait && FiscalConfig.isKosovoNonB2b())) {
			invoiceColumnKeys = new String[]{
					"column2",
					"column5",
					"column6",
					"column9",
					"column11"
			};
		} else if ((!isPhone() && isPortrait && !FiscalConfig.isFiscalEnabled())) {
			invoiceColumnKeys = new String[]{
					"column2",
					"column5",
					"column4",
					"column9",
					"column11"
			};
		} else if (FiscalConfig.isKosovoNonB2b()) {
			invoiceColumnKeys = new String[]{
					"column1",
					"column2",
					"column5",
					"column6",
					"column7",
					"column9",
					"column11"
			};
		} else {
			invoiceColumnKeys = new String[]{
					"column1",
					"column2",
					"column4",
					"column5",
					"column6",
					"column7",
					"column9",
					"column11"
			};
		}
		return invoiceColumnKeys;
	}

	/**
	 * View ids for the row layout, one per key from getColumnKeys. For example, with isPhone()
	 * false in portrait, both methods return five entries whatever the fiscal settings are.
	 */
	public int[] getColumnViewIds() {
		int[] invoiceColumnKeys;
		boolean isPortrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

		if (!isPhone() && isPortrait) {
			invoiceColumnKeys = new int[]{
					R.id.invoice_num,
					R.id.is_payed,
					R.id.is_fiskaled,
					R.id.total_amount_with_tax,
					R.id.is_scanned
			};
		} else if (FiscalConfig.isKosovoNonB2b()) {
			invoiceColumnKeys = new int[]{
					R.id.invoice_uts,
					R.id.invoice_num,
					R.id.is_payed,
					R.id.is_fiskaled,
					R.id.partner_name,
					R.id.total_amount_with_tax,
					R.id.is_scanned
			};
		} else {
			invoiceColumnKeys = new int[]{
					R.id.invoice_uts,
					R.id.invoice_num,
					R.id.is_canceled,
					R.id.is_payed,
					R.id.is_fiskaled,
					R.id.partner_name,
					R.id.total_amount_with_tax,
					R.id.is_scanned
			};
		}
		return invoiceColumnKeys;
	}

	/**
	 * Wraps parseDate for callers that treat bad text as no date: the error is logged and null is
	 * returned.
	 */
	public final Date readDate(int idDate) {
		try {
			return parseDate(idDate);
		} catch (ParseException pe) {
			Log.d("BillActivity", "error parsing date", pe);
		}
		return null;
	}

	/**
	 * Returns null when the view is absent or empty. It parses with the user's locale short date
	 * format, the same format onDateSet writes, so picked dates round-trip.
	 */
	public final Date parseDate(int idDate) throws ParseException {
		TextView dateTextView = (TextView) findViewById(idDate);
		if (dateTextView != null && !TextUtils.isEmpty(dateTextView.getText())) {
			String dateFromInput = dateTextView.getText().toString();
			java.text.DateFormat format = DateFormat.getDateFormat(this);
			return format.parse(dateFromInput);
		}
		return null;
	}

	/**
	 * Outgoing types (INVOICE and VKR) get the outgoing row layout; every other type, including
	 * null, gets the incoming one.
	 */
	public int getRowLayout() {
		return invoiceType == DocumentType2.INVOICE || invoiceType == DocumentType2.VKR ?
				R.layout.bill_row_outgoing :
				R.layout.bill_row_incoming;
	}

	/**
	 * Fills a BillFilter with paging and, only while the search bar is visible, with the search
	 * fields, then runs it on the IO side of the task runner. Invalid id ranges return early, so
	 * no request is made.
	 */
	public final void fetchBills(long limit, long offset) {

		final BillFilter filter = new BillFilter();
		filter.offset = offset;
		filter.limit = limit;

		View searchBar = findViewById(R.id.search_bar);
		boolean searchActive = searchBar != null && searchBar.getVisibility() == View.VISIBLE;
		filter.filtersEnabled = searchActive;

		if (searchActive) {

			Date fromDate = readDate(R.id.from_date);
			filter.dateFrom = fromDate;
			Date toDate = readDate(R.id.to_date);
			filter.dateTo = toDate;
			// The end date is pushed to 23:59:59 so that a To date includes bills from later on
			// that day.
			if (toDate != null) filter.dateTo = endOfDay(toDate);

			EditText idFromView = (EditText) findViewById(R.id.id_from);
			EditText idToView = (EditText) findViewById(R.id.id_to);
			filter.rangeFrom = (idFromView == null || idFromView.getText() == null || idFromView.getText().length() == 0) ? null : String.valueOf(idFromView.getText());
			filter.rangeTo = (idToView == null || idToView.getText() == null || idToView.getText().length() == 0) ? null : String.valueOf(idToView.getText());
			// The check runs only when both ends are filled. "20" to "10" and any non-integer
			// text, such as "A1", show the same toast and stop the fetch.
			if (filter.rangeFrom != null && filter.rangeTo != null) {
				try {
					if (Integer.parseInt(filter.rangeFrom) > Integer.parseInt(filter.rangeTo)) {
						ViewUtil.showShortToast(R.string.lable_wrong_inputs_inovice_id);
						return;
					}
				} catch(NumberFormatException e) {
					ViewUtil.showShortToast(R.string.lable_wrong_inputs_inovice_id);
					return;
				}
			}

			CodedEnum<String> canceledFlag = (CodedEnum<String>) ViewUtil.getActivitySelectedEnum(BillActivity.this, R.id.filter_by_canceled, CancelledFlag.class);
			filter.cancelledCode = canceledFlag != null ? canceledFlag.getCode() : null;

			CodedEnum<String> paidFlag;
			// CASH_RECEIPT uses OpenClosedFilter on the paid spinner, matching how onCreate
			// populated it, so the selected enum is read with the right class.
			if (invoiceType != DocumentType2.CASH_RECEIPT) {
				paidFlag = (CodedEnum<String>) ViewUtil.getActivitySelectedEnum(this, R.id.filter_by_paid, PaidFilter.class);
			} else {
				paidFlag = (CodedEnum<String>) ViewUtil.getActivitySelectedEnum(this, R.id.filter_by_paid, OpenClosedFilter.class);
			}
			filter.statusCode = paidFlag != null ? paidFlag.getCode() : null;

			CodedEnum<String> fiscalizedFilter = (CodedEnum<String>) ViewUtil.getActivitySelectedEnum(BillActivity.this, R.id.filter_by_fiskaled, FiscalizedFilter.class);
			filter.fiscalCode = fiscalizedFilter != null ? fiscalizedFilter.getCode() : null;

			EditText partnerNameFilter = (EditText) findViewById(R.id.filtered_by_partner_name);
			if (partnerNameFilter != null) {
				// Blank partner text leaves filter.partner unset rather than sending whitespace.
				if (!XmlUtil.isBlank(partnerNameFilter.getText().toString())) filter.partner = partnerNameFilter.getText().toString();
			}

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// With nothing focused, a new View stands in so there is an object to ask for a window
			// token.
			View view = this.getCurrentFocus();
			if (view == null) {
				view = new View(this);
			}
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}

		// Each fetch takes a fresh number, so a task started earlier always carries a lower id
		// than the current requestId.
		int taskId = ++requestId;
		final BackgroundTask requestTask = new BackgroundTask(taskId, 6, this, filter);
		taskRunner.executeIo(requestTask);

	}

	/**
	 * Opening only shows the bar. Closing clears the date and partner fields, hides the bar and
	 * reloads the first 50 rows without filters, because fetchBills ignores the fields while the
	 * bar is hidden.
	 */
	public final void toggleSearchBar() {
		View searchBar = findViewById(R.id.search_bar);
		if (searchBar != null) {
			if (searchBar.getVisibility() != View.VISIBLE) {
				searchBar.setVisibility(View.VISIBLE);
			} else {
				TextView dateFromSearch = (TextView) findViewById(R.id.from_date);
				if (dateFromSearch != null) dateFromSearch.setText("");
				TextView dateToSearch = (TextView) findViewById(R.id.to_date);
				if (dateToSearch != null) dateToSearch.setText("");
				TextView partnerNameFilter = (TextView) findViewById(R.id.filtered_by_partner_name);
				if (partnerNameFilter != null) partnerNameFilter.setText("");
				searchBar.setVisibility(View.GONE);
				fetchBills(50L, 0);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the type is resolved, so the parent applies to every document type.
		parentActivity = ProcessesActivity.class;

		// A fresh start reads the type from the launch intent; a recreation reads the values saved
		// by onSaveInstanceState instead.
		if (savedInstanceState == null) {
			invoiceType = null;
			if ((getIntent().getExtras() != null) && getIntent().getExtras().containsKey("INVOICE_TYPE")) {
				invoiceType = DocumentType2.fromCode(getIntent().getExtras().getString("INVOICE_TYPE"));
			}
		} else {
			if (savedInstanceState.containsKey("INVOICE_TYPE")) {
				invoiceType = DocumentType2.fromCode(savedInstanceState.getString("INVOICE_TYPE"));
			}
			if (savedInstanceState.containsKey("state_limit")) {
				// Restores at least as many rows as were loaded: a saved 120 gives 120, a saved 10
				// keeps 50.
				stateLimit = Math.max(stateLimit, savedInstanceState.getInt("state_limit"));
			}
			needsRefresh = savedInstanceState.getBoolean("refreshOnRestart", false);
		}

		// The INVOICE area is passed only when a type was resolved; otherwise null is passed.
		ViewUtil.handlePermissionResult(invoiceType != null ? SecurityArea.INVOICE : null, this);

		setContentView(R.layout.activity_bill);

		// Types without a case here, such as CASH_RECEIPT, keep the default title.
		if (invoiceType != null) switch (invoiceType) {
			case INVOICE:
				setTitle(getString(R.string.label_invoices));
				break;
			case INCOMING_INVOICE:
				setTitle(getString(R.string.label_incoming_invoices));
				break;
			case INCOMING_RETURN:
				setTitle(getString(R.string.label_return_to_sender));
				break;
			case VKR:
				setTitle(getString(R.string.label_vkr_invoices));
				break;
		}

		recyclerView = (RecyclerView) findViewById(R.id.listview);
		final int rowLayout = getRowLayout();
		final String[] columnKeys = getColumnKeys();
		final int[] columnViewIds = getColumnViewIds();

		// Keys and view ids come from the same orientation and configuration read, so their
		// lengths agree.
		adapter = new ConfigurableListAdapter(this
				, rows
				, rowLayout
				, columnKeys
				, columnViewIds
		);

		RecyclerViewLayouts.setLayoutManager(1, recyclerView);
		recyclerView.addItemDecoration(new ListDividerDecoration(this, R.drawable.list_divider_horizontal_browse));
		recyclerView.setAdapter(adapter);

		adapter.pendingAction = new BillPartnerFilterCallback(this);

		final TextView dateFromSearch = (TextView) findViewById(R.id.from_date);
		dateFromSearch.setOnClickListener(new BillClickListener(this, 0));
		final TextView dateToSearch = (TextView) findViewById(R.id.to_date);
		dateToSearch.setOnClickListener(new BillClickListener(this, 1));

		final EditText partnerNameFilter = (EditText) findViewById(R.id.filtered_by_partner_name);
		partnerNameFilter.setOnClickListener(new BillClickListener(this, 2));

		final Button fetchBills = (Button) findViewById(R.id.button_go);
		fetchBills.setOnClickListener(new BillClickListener(this, 3));

		// Only the paid spinner differs by type; the canceled spinner is filled the same way in
		// both branches.
		if (invoiceType != DocumentType2.CASH_RECEIPT) {
			ViewUtil.populateEnumSpinnerOnActivity(BillActivity.this, R.id.filter_by_canceled,
					CancelledFlag.class, CancelledFlag.Blank);
			ViewUtil.populateEnumSpinnerOnActivity(BillActivity.this, R.id.filter_by_paid,
					PaidFilter.class, PaidFilter.Blank);
		} else {
			ViewUtil.populateEnumSpinnerOnActivity(BillActivity.this, R.id.filter_by_canceled,
					CancelledFlag.class, CancelledFlag.Blank);
			ViewUtil.populateEnumSpinnerOnActivity(BillActivity.this, R.id.filter_by_paid,
					OpenClosedFilter.class, OpenClosedFilter.Blank);
		}
		ViewUtil.populateEnumSpinnerOnActivity(BillActivity.this, R.id.filter_by_fiskaled,
				FiscalizedFilter.class, FiscalizedFilter.Blank);
		ViewUtil.populateEnumSpinnerOnActivity(BillActivity.this, R.id.filter_predefined_date,
				app.enums.DateRange.class, app.enums.DateRange.BLANK);

		// The predefined-range spinner writes into the same date views that fetchBills and the
		// report actions read.
		final Spinner predefinedDates = (Spinner) findViewById(R.id.filter_predefined_date);
		predefinedDates.setOnItemSelectedListener(new DateRangeSpinnerListener(BillActivity.this, dateFromSearch, dateToSearch));

		// the fiscalized filter is only hidden, never forced visible
		if (FiscalConfig.isFiscalEnabled()) {
			if (invoiceType != DocumentType2.INVOICE && invoiceType != DocumentType2.VKR) {
				ViewUtil.setActivityVisibility(this, R.id.filter_by_fiskaled, View.GONE);
			}
		} else {
			ViewUtil.setActivityVisibility(this, R.id.filter_by_fiskaled, View.GONE);
		}

		// The fiscalized column header shows only with fiscalization on and an outgoing type.
		int headerVisibilityFiscalized = FiscalConfig.isFiscalEnabled() && (invoiceType == DocumentType2.INVOICE || invoiceType == DocumentType2.VKR) ?
				View.VISIBLE :
				View.GONE;
		ViewUtil.setActivityVisibility(this, R.id.headerFiscalled, headerVisibilityFiscalized);

		// The canceled header is the opposite case: shown without fiscalization, for any type
		// except incoming invoices.
		int headerVisibilityCanceled = !FiscalConfig.isFiscalEnabled() && invoiceType != DocumentType2.INCOMING_INVOICE ? View.VISIBLE : View.GONE;
		ViewUtil.setActivityVisibility(this, R.id.headerCanceled, headerVisibilityCanceled);

		int headerVisibilityScanned = invoiceType == DocumentType2.INCOMING_INVOICE ? View.VISIBLE : View.GONE;
		ViewUtil.setActivityVisibility(this, R.id.headerScanned, headerVisibilityScanned);

		// For Kosovo non-B2B outgoing invoices, this overrides the header rules above: both
		// canceled headers are hidden and the fiscalized header is shown whatever isFiscalEnabled
		// returned.
		if (FiscalConfig.isKosovoNonB2b()) {
			if (invoiceType == DocumentType2.INVOICE) {
				ViewUtil.setActivityVisibility(this, R.id.headerCanceled_HWFisk, View.GONE);
				ViewUtil.setActivityVisibility(this, R.id.headerCanceled, View.GONE);
				ViewUtil.setActivityVisibility(this, R.id.headerFiscalled, View.VISIBLE);
			}
		}

		recyclerView.addOnScrollListener(new ListScrollListener(this, 1));
		// The bar starts hidden, so the first fetch from onResume runs unfiltered.
		findViewById(R.id.search_bar).setVisibility(View.GONE);
	}

	/**
	 * These ids both add items in onCreateOptionsMenu and dispatch them in onOptionsItemSelected,
	 * so each value must stay unique.
	 */
	private static final int MENU_NEW = 1;
	private static final int MENU_DEBUG_CHECK_OUT = 6;
	private static final int MENU_SEARCH = 8;
	private static final int MENU_DURS_REPORT = 220;
	private static final int MENU_REPORT = 221;
	private static final int MENU_FISCALIZE = 222;

	/**
	 * New appears only for incoming invoices and returns. The DURS report needs Slovenia and an
	 * outgoing type, and fiscalize needs fiscalization and an outgoing type; fiscalize always sits
	 * in the overflow.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (invoiceType == DocumentType2.INCOMING_INVOICE) {
			menu.add(Menu.NONE, MENU_NEW, 1, R.string.menu_new).setIcon(R.drawable.ic_plus_grey).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else if (invoiceType == DocumentType2.INCOMING_RETURN) {
			menu.add(Menu.NONE, MENU_NEW, 1, R.string.menu_new).setIcon(R.drawable.ic_plus_grey).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		menu.add(Menu.FIRST, MENU_SEARCH, 1, R.string.menu_search).setIcon(R.drawable.ic_menu_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		if (FiscalConfig.getCountry() == Country2.SLOVENIA && (invoiceType == DocumentType2.INVOICE || invoiceType == DocumentType2.VKR)) {
			menu.add(Menu.FIRST, MENU_DURS_REPORT, 3, R.string.title_durs_report).setIcon(R.drawable.ic_durs_report).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		menu.add(Menu.FIRST, MENU_REPORT, 4, R.string.report_title).setIcon(R.drawable.ic_report).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		if (FiscalConfig.isFiscalEnabled() && (invoiceType == DocumentType2.INVOICE || invoiceType == DocumentType2.VKR)) {
			menu.add(Menu.FIRST, MENU_FISCALIZE, 5, R.string.menu_fiscalize_shown).setIcon(R.drawable.ic_send_grey).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Target view for onDateSet; when it is null, a picked date is dropped.
	 */
	public TextView selectedDateView;

	/**
	 * DatePicker months are zero-based, as Calendar.set expects. The current time of day stays in
	 * cal, but the date-only format drops it.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day);
		if (selectedDateView != null) selectedDateView.setText(DateFormat.getDateFormat(this).format(cal.getTime()));
	}

	/**
	 * A single shared runner instance, so onDestroy's cancelAll reaches it.
	 */
	public final UiTaskRunner taskRunner = UiTaskRunner.INSTANCE;
	public int requestId = 0;
	/**
	 * A separate counter for report tasks, so starting a report does not change requestId.
	 */
	public int reportRequestId = 0;

	/**
	 * Bumps requestId first, so any fetch still running holds an older id, then asks the shared
	 * runner to cancel.
	 */
	@Override
	public final void onDestroy() {
		requestId++;
		taskRunner.cancelAll();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Cases return true when they handle the item; other ids fall through to the superclass.
		switch (item.getItemId()) {
			case MENU_NEW:
				// Opens the fiscal connection before the new-document screen starts.
				FiscalConfig.createFiscalConnection();
				if (invoiceType == DocumentType2.INCOMING_INVOICE) {
					String newReceivedInvoice = PantheonRAApplication.instance.getString(ProcessSection.INCOMING_INVOICES.labelRes);
					IncomingInvoiceActivity.startNewInvoice(this, DocumentType2.INCOMING_INVOICE, newReceivedInvoice);
				} else if (invoiceType == DocumentType2.INCOMING_RETURN) {
					String newIncomingReturnInvoice = PantheonRAApplication.instance.getString(ProcessSection.INCOMING_RETURNS.labelRes);
					IncomingInvoiceActivity.startNewInvoice(this, DocumentType2.INCOMING_RETURN, newIncomingReturnInvoice);
				}
				// The list reloads on return, because onResume checks this flag.
				needsRefresh = true;
				return true;
			case MENU_DURS_REPORT: {
				final Date dateFrom;
				final Date dateTo;

				// Both dates are required. Unparseable text shows the warning; an empty field also
				// opens the search bar so the user can fill it in.
				try {
					dateFrom = parseDate(R.id.from_date);
					dateTo = parseDate(R.id.to_date);
				} catch (ParseException pe) {
					ViewUtil.showShortToast(R.string.report_durs_date_warning);
					return true;
				}
				if (dateFrom == null || dateTo == null) {
					ViewUtil.showShortToast(R.string.report_durs_date_warning);
					if (findViewById(R.id.search_bar).getVisibility() == View.GONE) toggleSearchBar();
					return true;
				}
				// The end moves to 23:59:59 of the chosen day, as in fetchBills.
				final Date toDate = endOfDay(dateTo);

				DateRange dateRange = new DateRange();
				dateRange.start = dateFrom;
				dateRange.end = toDate;
				int taskId = ++reportRequestId;
				final BackgroundTask requestTask = new BackgroundTask(taskId, 7, this, dateRange);
				taskRunner.executeIo(requestTask);

				return true;
			}
			case MENU_REPORT: {
				// Dates are optional here: parse errors become null. The start is truncated to
				// midnight and the end extended to 23:59:59.
				final Date dateFrom = readDate(R.id.from_date);
				final Date dateTo = readDate(R.id.to_date);
				final Date fromDate;
				if (dateFrom == null) {
					fromDate = null;
				} else {
					Calendar fromDateCal = Calendar.getInstance();
					fromDateCal.setTime(dateFrom);
					fromDateCal.set(Calendar.HOUR_OF_DAY, 0);
					fromDateCal.set(Calendar.MINUTE, 0);
					fromDateCal.set(Calendar.SECOND, 0);
					fromDateCal.set(Calendar.MILLISECOND, 0);
					fromDate = fromDateCal.getTime();
				}
				final Date toDate = endOfDay(dateTo);
				final CodedEnum<String> canceledFlag = (CodedEnum<String>) ViewUtil.getActivitySelectedEnum(BillActivity.this, R.id.filter_by_canceled, CancelledFlag.class);
				final CodedEnum<String> paidFlag;
				if (invoiceType != DocumentType2.CASH_RECEIPT) {
					paidFlag = (CodedEnum<String>) ViewUtil.getActivitySelectedEnum(this, R.id.filter_by_paid, PaidFilter.class);
				} else {
					paidFlag = (CodedEnum<String>) ViewUtil.getActivitySelectedEnum(this, R.id.filter_by_paid, OpenClosedFilter.class);
				}
				final CodedEnum<String> fiscalizedFilter = (CodedEnum<String>) ViewUtil.getActivitySelectedEnum(BillActivity.this, R.id.filter_by_fiskaled, FiscalizedFilter.class);

				final EditText partnerNameFilter = (EditText) findViewById(R.id.filtered_by_partner_name);
				// Filters are read whether or not the search bar is visible, and each one is added
				// as an extra only when set. ReportActivity therefore sees a missing key, not a
				// null, for unset filters.
				final String partnerName = partnerNameFilter != null && !XmlUtil.isBlank(partnerNameFilter.getText().toString()) ?
						partnerNameFilter.getText().toString() :
						null;

				DocumentType2 aType = invoiceType;
				Intent reportIntent = new Intent(BillActivity.this, ReportActivity.class);
				if (aType != null) reportIntent.putExtra("reportParameters.invoiceType", aType.code);
				if (fromDate != null) reportIntent.putExtra("fromDate", fromDate.getTime());
				if (toDate != null) reportIntent.putExtra("toDate", toDate.getTime());
				if (canceledFlag != null) reportIntent.putExtra("canceled", canceledFlag.getCode());
				if (paidFlag != null) reportIntent.putExtra("paid", paidFlag.getCode());
				if (fiscalizedFilter != null) reportIntent.putExtra("fiscaled", fiscalizedFilter.getCode());
				if (partnerName != null) reportIntent.putExtra("partnerName", partnerName);
				startActivity(reportIntent);
				return true;
			}
			case MENU_FISCALIZE: {
				// Sends the ids of every row currently loaded, parsing each "column0" string as a
				// long.
				long[] invoiceIds = new long[rows.size()];
				for (int i=0;i<rows.size();i++) {
					HashMap row = (HashMap) rows.get(i);
					invoiceIds[i] = Long.parseLong((String) row.get("column0"));
				}
				BillFiscalizeActivity.launchForInvoiceIds(this, invoiceIds);
				needsRefresh = true;
				return true;
			}
			case MENU_SEARCH: {
				toggleSearchBar();
				return true;
			}
			case MENU_DEBUG_CHECK_OUT: {
				// Shows a toast only when the application instance exists; the item is otherwise a
				// no-op.
				PantheonRAApplication application = PantheonRAApplication.instance;
				if (application != null) {
					ViewUtil.showToastSafely(Toast.makeText(application, R.string.toast_disabled_in_demo, Toast.LENGTH_SHORT));
				}
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Set by actions that open other screens, and cleared by each onResume after it acts on the
	 * flag.
	 */
	public boolean needsRefresh = false;

	/**
	 * An empty or missing list loads stateLimit rows. An existing list reloads only when flagged,
	 * from offset 0, keeping at least its current length: 80 loaded with a stateLimit of 50
	 * reloads 80.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		if (adapter == null || ((ArrayList) adapter.extra).size() == 0) {
			fetchBills(stateLimit, 0);
		} else {
			if (needsRefresh) {
				fetchBills(Math.max(stateLimit, ((ArrayList) adapter.extra).size()), 0);
			}
		}
		needsRefresh = false;
	}

	/**
	 * Relies on invoiceType and adapter set in onCreate. The loaded row count becomes state_limit
	 * for the next onCreate.
	 */
	@Override
	public final void onSaveInstanceState(Bundle outState) {
		outState.putString("INVOICE_TYPE", invoiceType.code);
		outState.putInt("state_limit", ((ArrayList) adapter.extra).size());
		outState.putBoolean("refreshOnRestart", needsRefresh);
		super.onSaveInstanceState(outState);
	}

	/**
	 * findItem returns null when the DURS item was not added. Otherwise the item is disabled and
	 * its icon alpha lowered when QueryHelpers.n() returns false.
	 */
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(MENU_DURS_REPORT);
		if (!com.bumptech.glide.QueryHelpers.n() && menuItem != null) {
			menuItem.setEnabled(false);
			menuItem.getIcon().setAlpha(130);
		}
		// Returning true keeps the menu shown.
		return true;
	}
}
