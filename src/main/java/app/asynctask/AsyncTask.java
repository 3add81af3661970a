/*
 * Base class for background jobs tied to an activity. Subclasses supply doInBackground and
 * onPostExecute. Each execute method runs onPreExecute on the caller's thread, then hands the
 * background step to an executor, and the result or cancellation is posted back to the main
 * thread. The constructor attaches a retained fragment keyed by tag, so getActivity can still
 * reach the activity after execute clears the stored reference. execute and executeOnIoPool
 * register the future with the shared UiTaskRunner under this task as owner; executeOnExecutor
 * does not.
 */
package app.asynctask;

import app.holder.ErrorReporter;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import si.a1.blagajna.R;

public abstract class AsyncTask<Tt_C, Tt_T, Tt_R> {

	public Activity activity;

	public final RetainedTaskFragment retainedFragment;

	public volatile boolean cancelled = false;
	public volatile Future future;
	public final UiTaskRunner runner=UiTaskRunner.INSTANCE;

	/**
	 * The activity must be non-null and a FragmentActivity whose fragment manager is non-null. Otherwise the failure is
	 * reported and the constructor throws NullPointerException.
	 */
	public AsyncTask(Activity activity, String tag) {
		if (activity == null) {
			ErrorReporter.fail(PantheonRAApplication.context.getString(R.string.error_async_task_activity_null));
			throw null;
		}
		this.activity = activity;
		// With no tag, every instance of one subclass in an activity looks up the same retained
		// fragment.
		if (tag == null)
			tag = getClass().getName();

		if (activity instanceof FragmentActivity){
			FragmentManager m = ((FragmentActivity) activity).getSupportFragmentManager();
			if (m == null) {
				ErrorReporter.abort(PantheonRAApplication.context.getString(R.string.error_async_task_fragment_manager_null));
				throw null;
			}

			// If a fragment of another type already holds this tag, the cast throws
			// ClassCastException.
			RetainedTaskFragment f = (RetainedTaskFragment) m.findFragmentByTag(tag);
			if (f == null) {
				f = new RetainedTaskFragment();
				FragmentTransaction transaction = m.beginTransaction();
				transaction.add(f, tag);
				// The add is committed asynchronously and is allowed even after the activity's
				// state has been saved.
				transaction.commitAllowingStateLoss();
			}


			this.retainedFragment = f;
		} else {
			ErrorReporter.abort(PantheonRAApplication.context.getString(R.string.error_async_task_fragment_manager_null));
			throw null;
		}
	}

	public abstract Tt_R doInBackground(Tt_C... params);

	public void onProgressUpdate(Tt_T... progress) {
	}

	public final void execute(Tt_C... params) {
		cancelled=false;
		onPreExecute();
		// Once the reference is cleared, getActivity resolves through the retained fragment, which
		// is reattached to the recreated activity.
		activity= null;
		UiTaskRunner runner = this.runner;
		AsyncCallable callable = new AsyncCallable(this, params, 0);
		// runs on the serial executor, tracked with this task as its owner
		ExecutorService executor = runner.serialExecutor;
		// The one-slot array lets the inner callable reach the RunnerFutureTask that wraps it,
		// which can only be built after the callable.
		FutureTask[] taskHolder = new FutureTask[1];
		RunnerFutureTask task = new RunnerFutureTask(runner, new TrackedCallable(runner, taskHolder, callable, executor, 0), this, 2);
		taskHolder[0] = task;
		// Registering before execute ensures done(), which unregisters, cannot run before the task
		// is recorded.
		runner.register(this, task);
		executor.execute(task);
		future = task;
	}

	public void onPreExecute() {
	}

	public abstract void onPostExecute(Tt_R result);

	public final Activity getActivity() {
		// Before execute this is the constructor's activity. After execute it is the fragment's
		// current activity, or null while the fragment is detached.
		return (activity!= null) ? activity : retainedFragment.getActivity();
	}

	public final void executeOnExecutor(Executor executor, Tt_C... params) {
		cancelled=false;
		onPreExecute();
		activity = null;
		AsyncRunnable runnable = new AsyncRunnable(this,params,0);
		// Only the ExecutorService path sets future. Neither path registers with UiTaskRunner, so
		// cancelGroup cannot reach these runs.
		if(executor instanceof ExecutorService) {
			future=((ExecutorService)executor).submit(new AsyncCallable(this,params,2));
		}else
			executor.execute(runnable);
	}

	public final void executeOnIoPool(Tt_C... params) {
		cancelled = false;
		onPreExecute();
		activity = null;
		UiTaskRunner runner = this.runner;
		AsyncCallable callable = new AsyncCallable(this, params, 1);
		// Unlike execute, this uses the three-thread io pool, so several tasks may run at once
		// instead of one after another.
		ExecutorService executor = runner.ioExecutor;
		FutureTask[] taskHolder = new FutureTask[1];
		RunnerFutureTask task = new RunnerFutureTask(runner, new TrackedCallable(runner, taskHolder, callable, executor, 0), this, 2);
		taskHolder[0] = task;
		runner.register(this, task);
		executor.execute(task);
		future = task;
	}
}
