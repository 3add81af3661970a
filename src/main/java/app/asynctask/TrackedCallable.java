/*
 * Wraps work for UiTaskRunner's executors. It records the running thread's name under the wrapping
 * future and logs runs lasting two seconds or more. Mode 0 treats the work as a Callable, returns
 * its result and lets exceptions reach the future. Any other mode runs a Runnable, logs any
 * Exception instead of rethrowing it, and returns null.
 */
package app.asynctask;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

public final class TrackedCallable implements Callable {
	public final Object work;
	public final ExecutorService executor;
	public final UiTaskRunner runner;
	public final FutureTask[] tasks;
	public final int mode;

	public TrackedCallable(UiTaskRunner runner, FutureTask[] tasks, Object work, ExecutorService executor, int mode) {
		this.mode = mode;
		this.runner = runner;
		this.tasks = tasks;
		this.work = work;
		this.executor = executor;
	}

	@Override
	public Object call() throws Exception {
		switch (mode) {
			case 0:
				Callable c = (Callable) work;
				long start = System.currentTimeMillis();
				runner.taskThreads.put(tasks[0], Thread.currentThread().getName());
				try {
					return c.call();
				} finally {
					// The thread entry is cleared on every exit, so cancelGroup names only threads
					// whose tasks are still running.
					runner.forgetThread(tasks[0]);
					runner.logSlowTask(executor, start);
				}
		default:
			Runnable command = ((Runnable)work);
			ExecutorService executor = this.executor;
			// start is declared in case 0 and reused here, because all cases of a switch share one
			// scope.
			start = System.currentTimeMillis();
			runner.taskThreads.put(tasks[0], Thread.currentThread().getName());
			try {
				command.run();
			} catch (Exception e) {
				Log.errorWithException("UiTaskRunner", "Background task failed", e);
			} finally {
				runner.forgetThread(tasks[0]);
				runner.logSlowTask(executor, start);
			}
			return null;
		}
	}
}
