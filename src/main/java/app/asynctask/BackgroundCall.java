/*
 * Callable behind UiTaskRunner.executeBackground. It runs the BackgroundWork on a pool thread and
 * records that thread's name under the wrapping future, for cancellation logs. It then posts the
 * result to onResult, or the exception to onError, on the main thread. Thread bookkeeping and
 * slow-task timing are settled in finally, whatever the outcome.
 */
package app.asynctask;

import app.receiver.DispatchTask;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

public final class BackgroundCall implements Callable {
	public final BackgroundWork background;
	public final ResultCallback onResult;
	public final ErrorCallback onError;
	public final ExecutorService executor;
	public final UiTaskRunner runner;
	public final FutureTask[] tasks;

	public BackgroundCall(UiTaskRunner runner, FutureTask[] tasks, BackgroundWork work, ResultCallback onResult, ErrorCallback onError, ExecutorService executor) {
		this.runner = runner;
		this.tasks = tasks;
		this.background = work;
		this.onResult = onResult;
		this.onError = onError;
		this.executor = executor;
	}

	@Override
	public Object call() {
		BackgroundWork work = background;
		ResultCallback callback = onResult;
		ExecutorService executor = this.executor;
		long start = System.currentTimeMillis();
		// tasks[0] has already been filled in by executeBackground before the task is executed.
		runner.taskThreads.put(tasks[0], Thread.currentThread().getName());
		try {
			Object result = work.run();
			runner.postToMain(new DispatchTask(23,callback,result,false));
		} catch (Exception e) {
			ErrorCallback error = onError;
			// With no error callback, the exception is dropped and nothing is posted. Errors other
			// than Exception are not caught here and reach the future.
			if (error != null) {
				runner.postToMain(new DispatchTask(24,error,e,false));
			}
		} finally {
			runner.forgetThread(tasks[0]);
			runner.logSlowTask(executor, start);
		}
		// The value goes out only through the callback, so the future's result is always null.
		return null;
	}
}
