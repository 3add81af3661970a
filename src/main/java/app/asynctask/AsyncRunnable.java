/*
 * Runnable form of an AsyncTask's background step, used by executeOnExecutor for executors that
 * are not ExecutorServices. Mode 0 runs doInBackground and posts the cancel or result message to
 * the main thread. Any other mode queues a DeferredTask wrapping this runnable on the task's
 * retained fragment.
 */
package app.asynctask;

import app.holder.DeferredTask;
import app.receiver.DispatchTask;

public final class AsyncRunnable implements java.lang.Runnable {

	public final Object params[];
	public final AsyncTask task;
	public final int mode;

	public AsyncRunnable(final AsyncTask task, final Object[] params, int mode) {
		this.mode = mode;
		this.task = task;
		this.params = params;
	}

	@Override
	public void run() {
		switch(mode) {
			default:
				task.retainedFragment.postWhenReady(new DeferredTask(this, 16));
			break;
		case 0:
			Object val2 = task.doInBackground(params);
			if(task.cancelled)
				task.runner.postToMain(new DeferredTask(task,18));
			else
				task.runner.postToMain(new DispatchTask(22,task,val2));
			break;
		}
	}
}
