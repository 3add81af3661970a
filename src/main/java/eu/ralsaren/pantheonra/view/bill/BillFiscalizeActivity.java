/*
 * Fiscalizes invoices one at a time, taking their ids from the launch intent and listing only
 * those that still need fiscalizing. A retained fragment holds the list, the scan position and the
 * task flags. fiscalizeNext submits a PayTask for the next invoice without a jir code, and
 * onResult updates that row and calls fiscalizeNext again, so the batch runs as a chain of
 * callbacks. The chain ends when the list runs out or stopRequested is set, and the invoice in
 * flight still finishes. At the end a sync is scheduled, and the screen either returns a result to
 * the caller (auto mode) or hides its progress views after two seconds.
 */
package eu.ralsaren.pantheonra.view.bill;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.asynctask.UiTaskRunner;
import eu.ralsaren.pantheonra.entity.Invoice.InvoiceListItem;
import eu.ralsaren.pantheonra.entity.Invoice.ObvimexStatus;
import app.bluetooth.PrinterCommands;
import app.config.FiscalConfig;
import app.divider.ListDividerDecoration;
import app.enums.Country2;
import app.fiscal2.FiscalManager;
import app.fiscal3.ListAdapter2;
import app.navigation.DefaultHelpActivity;
import app.protocol.DiffHelper;
import app.sync.SyncScheduler;
import app.sync.TransferDirection;
import app.tasks.FiscalizeResult;
import app.tasks.PayTask;
import tasks.PaymentCallback;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.Invoice;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

import si.a1.blagajna.R;

/**
 * Fiscalizes the given unfiscalized invoices one after another.
 */
public class BillFiscalizeActivity extends DefaultHelpActivity {

	/**
	 * Key for the long[] of invoice ids that onAttach reads.
	 */
	public static final String EXTRA_LIST_OF_ID = "InvoiceList";
	/**
	 * Tells the fragment that this activity was started for auto-fiscalize.
	 * The fragment will start fiscalizing automatically and exit when all are done. 
	 */
	public static final String EXTRA_AUTO_FISCALIZE = "AUTO_FISCALIZE";	
	
	/**
	 * Ids keep the list's order, and an empty list ends at the toast in launchForInvoiceIds.
	 */
	public static void launchForInvoices(AppCompatActivity caller, ArrayList<Invoice> invoices) {
		long[] ids = new long[invoices.size()];
		for (int i = 0; i < invoices.size(); i++) {
			ids[i] = invoices.get(i).id;
		}
		launchForInvoiceIds(caller, ids);
	}
	
	/**
	 * Starts the screen only when there is at least one id, otherwise it only shows a toast. The
	 * auto-fiscalize extra is not set here.
	 */
	public static void launchForInvoiceIds(AppCompatActivity caller, long[] ids) {
		if (ids.length > 0) {
			Intent i = new Intent(caller.getApplicationContext(), BillFiscalizeActivity.class);
			i.putExtra(EXTRA_LIST_OF_ID, ids);
			caller.startActivity(i);
			return;
		}
		ViewUtil.showShortToast(R.string.toast_no_unfiscalized_invoices);
	}
	
	public static class BillFiscalizeFragment extends Fragment implements PaymentCallback {
		public RecyclerView recyclerView;
		
		/**
		 * Rows shown by the adapter, in intent order; nextIndex indexes into this list.
		 */
		public final ArrayList<InvoiceListItem> items = new ArrayList<>();
		public ListAdapter2 adapter;
		public PayTask currentTask;
		/**
		 * Position of the next row to examine. It moves past every row checked, fiscalized or not,
		 * and also drives the progress percentage.
		 */
		public int nextIndex = 0;
		/**
		 * Maps invoice id to its row so that onResult can find the row for result.invoice.
		 */
		public final HashMap<Long, InvoiceListItem> entriesById = new HashMap<>();
		/**
		 * Set by the stop button and the back press. It is read only before a new task starts, so
		 * it never interrupts the task already running.
		 */
		public boolean stopRequested;
		/**
		 * True from a successful submit until onResult. While it is true, fiscalizeNext does not
		 * start a second task.
		 */
		public boolean taskRunning;
		/**
		 * Guards onResume so auto mode starts the chain once, although onResume runs on every
		 * return to the foreground.
		 */
		public boolean autoStarted;
		
		public final UiTaskRunner executor = UiTaskRunner.INSTANCE;

		@Override
		public void setToken(String message) {
			// Shows the given message in the status line and makes the line visible.
			ViewUtil.setViewText(getView(), R.id.textCurrentStatus, message);
			ViewUtil.setViewVisibility(getView(), R.id.textCurrentStatus, View.VISIBLE);
		}

		@Override
		public void onResult(FiscalizeResult result) {
			// Cleared before the isAdded check, so a detached fragment is not left marked as busy.
			taskRunning = false;
			
			InvoiceListItem listItem = entriesById.get(result.invoice.id);
			
			if (!isAdded()) {
				// Fragment is no longer attached; nothing to update.
				return;
			}

			// A general error takes precedence over a fiscal error. Only when both are null is the
			// row marked fiscalized, with the invoice's jir code appended to the success text.
			if (result.error != null) {
				listItem.message = result.error.getLocalizedMessage();
				listItem.status = ObvimexStatus.OBVIMEX_ERROR;
			} else if (result.fiscalError != null) {
				listItem.message = result.fiscalError.getLocalizedMessage();
				listItem.status = ObvimexStatus.OBVIMEX_ERROR;
			} else {
				listItem.message = getString(R.string.label_fiscalize_result_success) + listItem.invoice.jir_code;
				listItem.status = ObvimexStatus.FISCALIZED;
			}
			ViewUtil.setViewText(getView(), R.id.textCurrentStatus, listItem.message);
			
			// The adapter exists only once the view has been created.
			if (adapter != null) DiffHelper.dispatchChanges(adapter, adapter.items, adapter.data, new PrinterCommands(26));
			
			// Each result starts the next invoice, and this call is what keeps the batch going.
			fiscalizeNext();
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Retaining the instance keeps items, nextIndex and the flags across configuration
			// changes, so a running batch is neither lost nor restarted.
			setRetainInstance(true);
			setHasOptionsMenu(true);
		}
		
		@Override
		public void onAttach(Context activity) {
			super.onAttach(activity);

			// Because the instance is retained, onAttach runs again after recreation and a filled
			// list is kept as it is. If no invoice passed the filter, the list stays empty and is
			// rebuilt on the next attach.
			if (items.size() == 0) {
				// Only on first attach.
				Intent i = getActivity().getIntent();
				long[] invoiceIds = i.getExtras().getLongArray(EXTRA_LIST_OF_ID);

				if (invoiceIds != null) {
					Date startDate = null;
					if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
						// Cut-off date passed to the obvimex check.
						Calendar cal = Calendar.getInstance();
						cal.set(2015, Calendar.DECEMBER, 1);
						startDate = cal.getTime();
					}
					for (long id : invoiceIds) {
						Invoice invoice = Invoice.get(id);
						// Only invoices that still need obvimex are listed. For Slovenia the
						// check gets the cut-off date; elsewhere it gets null.
						if (FiscalManager.needsObvimex(invoice, startDate)) {
							InvoiceListItem item = new InvoiceListItem(invoice, ObvimexStatus.NOT_FISCALIZED, null);
							items.add(item);
							entriesById.put(invoice.id, item);
						}
					}
				}
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_bill_fiscalize, container, false);
			
			recyclerView = view.findViewById(R.id.listView);
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			recyclerView.addItemDecoration(new ListDividerDecoration(requireActivity(), R.drawable.list_divider_horizontal_browse));
			// The adapter is given the same items list, so status and message changes on a row
			// show once dispatchChanges runs.
			adapter = new ListAdapter2(inflater, items, 1);
			recyclerView.setAdapter(adapter);

			// The button only raises the flag, and the current invoice still completes.
			view.findViewById(R.id.buttonStop).setOnClickListener(new StopClickListener(this));

			return view;
		}
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			default:
				return super.onOptionsItemSelected(item);
			
			// Restarts from the top and clears any stop. Rows whose invoice already has a jir code
			// are skipped by fiscalizeNext, so only pending or failed ones are sent again.
			case Menu.FIRST + 4:
				stopRequested = false;
				nextIndex = 0;
				fiscalizeNext();
				return true;
			}
		}

		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
			// Its id, Menu.FIRST + 4, is the one matched in onOptionsItemSelected.
			MenuItem item5 = menu.add(Menu.FIRST, Menu.FIRST + 4, 1, R.string.menu_fiscalize);
			item5.setIcon(R.drawable.ic_send_grey);
			item5.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			
			super.onCreateOptionsMenu(menu, menuInflater);
		}
		
		@Override
		public void onResume() {
			super.onResume();

			if (getActivity() == null) {
				return;
			}
			
			Intent intent = getActivity().getIntent();
			// In auto mode an empty list ends the screen at once with RESULT_CANCELED.
			if (intent.getBooleanExtra(EXTRA_AUTO_FISCALIZE, false)) {
				if (items.size() == 0) {
					// Nothing to fiscalize, so return to the caller.
					getActivity().setResult(Activity.RESULT_CANCELED);
					getActivity().finish();
					return;
				}

				// Start only once.
				if (!autoStarted) {
					autoStarted = true;
					fiscalizeNext();
				}
			}
		}

		@Override
		public void onDestroy() {
			// Cancels the task in flight and any work the executor holds for this activity's
			// group. getActivity() can already be null at this point.
			if (currentTask != null) {
				currentTask.cancel();
				currentTask = null;
			}

			FragmentActivity activity = getActivity();
			if (activity != null) executor.cancelGroup(activity);
			
			super.onDestroy();
		}
		
		public void fiscalizeNext() {
			Invoice invoice = null;

			// Scans forward from nextIndex, skipping rows that have a jir code, and stops at the
			// first row without one. Example: rows [A with a code, B without] and nextIndex 0 give
			// A skipped, B chosen and nextIndex 2.
			while ((items.size() > nextIndex) && (invoice == null)) {
				InvoiceListItem item = items.get(nextIndex);
				nextIndex += 1;
				if (item.invoice.jir_code == null) {
					invoice = item.invoice;
				}
			}

			// Progress is taken after the scan advanced. Example: 4 rows with nextIndex 2 give
			// 50%.
			updateProgress(false);

			// The else branch runs when nothing is left or a stop was requested, and it finishes
			// the batch.
			if ((invoice != null) && !stopRequested) {
				if ((currentTask == null) || !taskRunning) {
					currentTask = new PayTask(1, this);
					try {
						currentTask.executeAsync(executor.serialExecutor, new FiscalizeResult(invoice, false));
					} catch (RejectedExecutionException rex) {
						taskRunning = false;
						ViewUtil.showShortToastMessage(
							getString(R.string.error_invoice_cancel)
						);
						return;
					}
					// Set only after the submit succeeded.
					taskRunning = true;
				}
			} else {
				if (isAdded() && (getActivity() != null)) {
					// After the batch a sync in both directions is scheduled, and then the toast
					// and full progress are shown.
					SyncScheduler.scheduleSync(getActivity(), TransferDirection.BOTH, false, false);

					ViewUtil.showShortToastText("Done!");

					updateProgress(true);

					Intent intent = getActivity().getIntent();
					// Auto mode returns the first row's invoice id to the caller and finishes. The
					// size check keeps get(0) in range.
					if (intent.getBooleanExtra(EXTRA_AUTO_FISCALIZE, false) && (items.size() > 0)) {
						long invoiceId = items.get(0).invoice.id;
						Intent returnIntent = new Intent();
						returnIntent.putExtra("fiscalized_invoice_id", invoiceId);
						getActivity().setResult(Activity.RESULT_OK, returnIntent);
						getActivity().finish();
					} else {
						// A Handler on the current thread's looper hides the progress views after
						// 2000 ms.
						new Handler().postDelayed(new HideProgressRunnable(this), 2000);
					}
				}
			}
		}

		public void updateProgress(boolean done) {
			View frameView = getView();
			if (frameView != null) {
				int progress;
				if (!done) {
					// Example: 3 of 4 rows scanned gives 0.75, shown as 75. With no rows, 0.0/0.0
					// is NaN, and the int cast turns it into 0.
					double percent = (double)nextIndex / (double)items.size();
					progress = (int)(percent * 100);
				} else {
					progress = 100; // Done.
				}
				ProgressBar progressBar = frameView.findViewById(R.id.progressBar);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(progress);
				ViewUtil.setViewVisibility(frameView, R.id.buttonStop, View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registering with the activity as lifecycle owner ties the callback to this activity's
		// lifecycle.
		getOnBackPressedDispatcher().addCallback(this, new BackPressCallback(this));

		setContentView(R.layout.activity_bill_fiscalize);
	}
}
