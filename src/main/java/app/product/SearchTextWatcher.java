/*
 * Debounces typing in a product search field for one of four owner types. Which constructor runs
 * decides the owner type, recorded in mode. Each onTextChanged removes the task still waiting on
 * the handler and posts a new one 200 ms later, so a task runs only after a pause in typing. The
 * task class and its number depend on mode. beforeTextChanged and afterTextChanged do nothing in
 * any mode.
 */
package app.product;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;

import app.fragments.ProductBrowseFragment;
import app.holder.DeferredTask;
import app.tasks.DelayedRunnable;

import eu.ralsaren.pantheonra.view.product.ProductActivity;

public final class SearchTextWatcher implements TextWatcher {

    /**
     * Stored as Object. Its type follows mode: 2 is ProductActivity, 0 is ProductListController,
     * and 1 and 3 are the two ProductBrowseFragment classes.
     */
    public final Object owner;
    public final Handler handler;
    /**
     * The last posted task, kept so the next change can remove it before posting again.
     */
    public Runnable pendingRunnable;

    public final int mode;

    public SearchTextWatcher(ProductActivity activity) {
        mode = 2;
        owner = activity;
        // Only this constructor binds the handler to the main looper explicitly; the others use
        // Handler(), which binds to the looper of the thread that creates the watcher.
        handler = new Handler(Looper.getMainLooper());
        pendingRunnable = null;
    }

    public SearchTextWatcher(ProductListController controller) {
        mode = 0;
        owner = controller;
        handler = new Handler();
        pendingRunnable = null;
    }

    public SearchTextWatcher(ProductBrowseFragment fragment) {
        mode = 1;
        owner = fragment;
        handler = new Handler();
        pendingRunnable = null;
    }

    public SearchTextWatcher(app.invoice.ProductBrowseFragment controller) {
        mode = 3;
        owner = controller;
        handler = new Handler();
        pendingRunnable = null;
    }

    @Override
    public void afterTextChanged(Editable s) {
        switch (mode) {
            case 2: {
                break;
            }
            default: break;
            case 3: {
                break;
            }
            case 1: {
                break;
            }
            case 0: {
                break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (mode) {
            case 2: {
                break;
            }
            default: break;
            case 3: {
                break;
            }
            case 1: {
                break;
            }
            case 0: {
                break;
            }
        }
    }

    // Each change reschedules the pending task 200 ms later
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (mode) {
            case 2: {
                // A call with start, before and count all zero schedules nothing.
                if (start != 0 || before != 0 || count != 0) {
                    DelayedRunnable pending = (DelayedRunnable) pendingRunnable;
                    if (pending != null) {
                        // Example: typing three letters 100 ms apart removes the first two tasks,
                        // and one task runs 200 ms after the last letter.
                        handler.removeCallbacks(pending);
                    }
                    pendingRunnable = pending = new DelayedRunnable(this, 11);
                    handler.postDelayed(pending, 200);
                }
                break;
            }
            // There is no case 3 here, so mode 3 lands in default and posts a DelayedRunnable like
            // mode 2, while modes 0 and 1 post a DeferredTask.
            default: {
                if (start != 0 || before != 0 || count != 0) {
                    DelayedRunnable pending = (DelayedRunnable) pendingRunnable;
                    if (pending != null) {
                        handler.removeCallbacks(pending);
                    }
                    pendingRunnable = pending = new DelayedRunnable(this, 19);
                    handler.postDelayed(pending, 200);
                }
                break;
            }
            case 1: {
                if (start != 0 || before != 0 || count != 0) {
                    // The cast matches the type this same mode posted, since a watcher's mode
                    // never changes.
                    DeferredTask pending = (DeferredTask) pendingRunnable;
                    if (pending != null) {
                        handler.removeCallbacks(pending);
                    }
                    pendingRunnable = pending = new DeferredTask(this, 22);
                    handler.postDelayed(pending, 200);
                }
                break;
            }
            case 0: {
                if (start != 0 || before != 0 || count != 0) {
                    DeferredTask pending = (DeferredTask) pendingRunnable;
                    if (pending != null) {
                        handler.removeCallbacks(pending);
                    }
                    pendingRunnable = pending = new DeferredTask(this, 13);
                    handler.postDelayed(pending, 200);
                }
                break;
            }
        }
    }
}
