/*
 * Shows one internal document. onCreate sets the layout and title, and records whether a second
 * pane (container2) exists. It takes the invoice id from the intent on first launch or from saved
 * state after recreation, then hands it to a FenraTorTask run through UiTaskRunner.executeIo. Both
 * onSaveInstanceState overloads store the loaded invoice's id under "invoiceId", so a recreated
 * activity asks for the same document. The activity listens on the default EventBus only between
 * onStart and onStop.
 */
package eu.ralsaren.pantheonra.view.fenrator;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;

import app.asynctask.UiTaskRunner;
import app.fenrator.FenraTorTask;
import app.navigation.DefaultHelpActivity;
import app.product2.InvoiceChangedEvent;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.view.ProcessesActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

public class FenraTorActivity extends DefaultHelpActivity {
    public final Handler mainThreadExecutor = new Handler(Looper.getMainLooper());
    public static final int NO_ID = 0;

    public Invoice invoice;
    public boolean twoPane = false;
    public final UiTaskRunner taskRunner = UiTaskRunner.INSTANCE;
    public int requestCounter = 0;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        parentActivity = ProcessesActivity.class;
        setContentView(R.layout.activity_internal_document);
        setTitle(R.string.title_internal_document);
        twoPane = findViewById(R.id.container2) != null;

        // Stays null when neither the intent (first launch) nor the saved state (recreation)
        // carries "invoiceId". The task then receives null.
        Long invoiceId = null;

        if (savedInstanceState == null
                && getIntent().hasExtra("invoiceId")) {
            invoiceId = getIntent().getLongExtra("invoiceId", NO_ID);

        } else if (savedInstanceState != null
                && savedInstanceState.containsKey("invoiceId")) {
            invoiceId = savedInstanceState.getLong("invoiceId");
        }

        // True only on a first launch and false when the activity is being recreated. The flag is
        // passed to the task as is.
        boolean canUseUi = (savedInstanceState == null);

        // Each start increments the counter, so the task carries a fresh id. Starting from 0, the
        // first task gets 1.
        int callerTaskId = ++requestCounter;

        FenraTorTask task =
                new FenraTorTask(this, invoiceId, callerTaskId, canUseUi);

        taskRunner.executeIo(task);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onInvoiceChanged(InvoiceChangedEvent evt) {
    }

    @Override
    public final void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        // Skipped while no invoice is loaded, so a recreation then finds no "invoiceId" and the id
        // stays null.
        if (invoice != null)
            outState.putLong("invoiceId", invoice.getOrMakeId());

        super.onSaveInstanceState(outState, outPersistentState);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Pairing register here with unregister in onStop means events arrive only while the
        // activity is started. ThreadMode.MAIN delivers them on the UI thread.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        if (invoice != null)
            outState.putLong("invoiceId", invoice.getOrMakeId());

        super.onSaveInstanceState(outState);
    }
}
