/*
 * FutureTask that drops itself from UiTaskRunner's registries when it finishes. FutureTask calls
 * done() after normal completion, after an exception and after cancellation. Every mode
 * unregisters under the same owner; mode 2 first casts the owner to AsyncTask.
 */
package app.asynctask;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class RunnerFutureTask extends FutureTask {
	public final Object owner;
	public final UiTaskRunner runner;
	public final int mode;

	public RunnerFutureTask(UiTaskRunner runner, Callable callable, Object owner, int mode) {
		super(callable);
		this.mode = mode;
		this.runner = runner;
		this.owner = owner;
	}

	@Override
	public void done() {
		switch (mode) {
			case 0:
				UiTaskRunner.unregister(runner, owner, this);
				return;
			case 1:
				UiTaskRunner.unregister(runner, owner, this);
				return;
			default:
				AsyncTask task = (AsyncTask) owner;
				UiTaskRunner.unregister(runner, task, this);
				return;
		}
	}
}
