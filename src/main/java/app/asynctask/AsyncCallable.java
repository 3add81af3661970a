/*
 * Runs an AsyncTask's doInBackground on whichever thread calls call(), then posts one message to
 * the main thread through the task's UiTaskRunner. When the cancelled flag is set, that message is
 * a DeferredTask; otherwise it is a DispatchTask carrying the result. The result is also returned,
 * so the wrapping Future holds it.
 */
package app.asynctask;

import app.holder.DeferredTask;
import app.receiver.DispatchTask;

import java.util.concurrent.Callable;

/**
 * Runs an {@link AsyncTask}'s background work and posts either the result or the
 * cancellation to the main thread.
 */
public final class AsyncCallable implements Callable {

	public final Object params[];
	public final AsyncTask task;
	public final int mode;

	public AsyncCallable(final AsyncTask task, final Object params[], int mode) {
		this.mode = mode;
		this.task = task;
		this.params = params;
	}

	@Override
	public Object call() {
		// The mode only selects a branch, and all three branches run the same steps.
		switch (mode) {
		case 0:
			Object val1 = task.doInBackground(params);
			// The flag is read only after doInBackground returns, so a cancelled task's work still
			// runs to the end.
			if(task.cancelled)
				task.runner.postToMain(new DeferredTask(task,18));
			else
				task.runner.postToMain(new DispatchTask(22,task,val1));
			return val1;
		case 1:
			Object val2 = task.doInBackground(params);
			if(task.cancelled)
				task.runner.postToMain(new DeferredTask(task,18));
			else
				task.runner.postToMain(new DispatchTask(22,task,val2));
			return val2;
		default:
        Object val = task.doInBackground(params);
        if(task.cancelled)
            task.runner.postToMain(new DeferredTask(task,18));
        else
            task.runner.postToMain(new DispatchTask(22,task,val));
        return val;
		}
	}

}
