/*
 * Process-wide holder of two executors: a single-thread serial one and a fixed pool of three io
 * threads. It also keeps registries mapping each owner to its futures and each running future to
 * its thread name. Submissions wrap work in a TrackedCallable or BackgroundCall inside a
 * RunnerFutureTask, register it under its owner before executing it, and unregister it from
 * done(). cancelGroup cancels all of one owner's futures together, and postToMain delivers work to
 * the main looper.
 */
package app.asynctask;

import android.os.Handler;
import android.os.Looper;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

public final class UiTaskRunner {
	public static final UiTaskRunner INSTANCE;
	/**
	 * Key used for work submitted without an owner; it is compared by identity.
	 */
	public static final Object NO_OWNER = new Object();
	public final ExecutorService serialExecutor;
	public final ExecutorService ioExecutor;
	public final ConcurrentHashMap<Object, Set<Future<?>>> ownerTasks;
	/**
	 * Holds an entry only while a task body is running on a pool thread.
	 */
	public final ConcurrentHashMap<Future<?>,String> taskThreads;
	public final Set<Future<?>> allTasks;
	/**
	 * Created lazily by postToMain on first use.
	 */
	public Handler mainHandler;

	public UiTaskRunner() {
		serialExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("pantheon-serial-",5));
		ioExecutor = Executors.newFixedThreadPool(3, new NamedThreadFactory("pantheon-io-",5));
		new AtomicInteger(0);
		ownerTasks = new ConcurrentHashMap();
		taskThreads = new ConcurrentHashMap();
		allTasks = Collections.newSetFromMap(new ConcurrentHashMap<Future<?>, Boolean>());
	}

	public final void cancelGroup(Object obj) {
		// A null owner cancels nothing here, although register files null owners under NO_OWNER;
		// cancelAll reaches those.
		if (obj == null) {
			return;
		}
		// The set is removed first, so tasks registered for this owner afterwards start a new set
		// and are left running.
		Set<Future<?>> allFutures = ownerTasks.remove(obj);
		if (allFutures == null || allFutures.isEmpty()) {
			return;
		}
		int cancelled = 0;
		StringBuilder threadList = new StringBuilder();
		for (Future<?> future : allFutures) {
			// done is read before cancelling, so the count covers only unfinished tasks. For
			// example, three futures with one already finished log count=2.
			boolean done = future.isDone();
			String thr = taskThreads.get(future);
			try {
				// cancel(true) interrupts a running thread. Any exception is ignored so that the
				// remaining futures are still cancelled.
				future.cancel(true);
			} catch (Exception exception) {
			}
			if(!done) {
				++cancelled;
				if(thr!=null) {
					if (threadList.length() > 0)
						threadList.append(", ");
					threadList.append(thr);
				}
			}
			allTasks.remove(future);
			taskThreads.remove(future);
		}
		// A specific owner is shown as its simple class name, @, then its identity hash in hex.
		String ownerString = obj == NO_OWNER ? "default" : obj.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(obj));
		String msg = "Background tasks cancelled for owner=" + ownerString + ", count=" + cancelled;
		if(threadList.length() > 0)
			msg+=", threads="+threadList.toString();
		Log.log(4,"UiTaskRunner",msg);
	}

	public final void cancelAll() {
		// Only the NO_OWNER group is cancelled; tasks registered under a specific owner keep
		// running.
		cancelGroup(NO_OWNER);
	}

	public final RunnerFutureTask executeIo(Runnable runnable) {
		// With no owner, these tasks can be cancelled only through cancelAll.
		return submitRunnable(ioExecutor, NO_OWNER, runnable);
	}

	public final RunnerFutureTask submitRunnable(ExecutorService executorService, Object owner, Runnable runnable) {
		FutureTask[] futureTaskHolder = new FutureTask[1];
		RunnerFutureTask futureTask = new RunnerFutureTask(this, new TrackedCallable(this, futureTaskHolder, runnable, executorService, 1), owner, 1);
		// The holder is filled before execution, so TrackedCallable can always read tasks[0].
		futureTaskHolder[0] = futureTask;
		register(owner, futureTask);
		executorService.execute(futureTask);
		return futureTask;
	}

	public final void logSlowTask(ExecutorService executorService, long start) {
		long duration = System.currentTimeMillis() - start;
		// A run of 2500 ms on an io thread logs: Slow io task took 2500 ms on thread
		// pantheon-io-2. Any executor other than serial is labelled io.
		if(duration < 2000L)
			return;
		String poolName = executorService == serialExecutor ? "serial" : "io";
		Thread thread = Thread.currentThread();
		Log.log(5,"UiTaskRunner","Slow "+poolName+" task took "+duration+" ms on thread "+thread.getName());
	}

	public final void postToMain(Runnable runnable) {
		// When Looper.getMainLooper() returns null, no handler exists and the runnable runs on the
		// calling thread.
		mainHandler = mainHandler!=null ? mainHandler : (Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null);
		if (mainHandler != null) {
			mainHandler.post(runnable);
		} else {
			runnable.run();
		}
	}

	public final void register(Object owner, FutureTask futureTask) {
		Object key = owner == null ? NO_OWNER : owner;
		allTasks.add(futureTask);
		NewSetFactory newSetFactory = new NewSetFactory();
		// compute makes concurrent registrations for the same owner share one set, and adds to it
		// atomically with respect to removal of an empty set.
		ownerTasks.compute(key, (k, set) -> {
			Set<Future<?>> s = set != null ? set : (Set<Future<?>>) newSetFactory.apply(k);
			s.add(futureTask);
			return s;
		});
	}

	public final void forgetThread(FutureTask task) {
		taskThreads.remove(task);
	}

	/**
	 * Called from RunnerFutureTask.done() on whichever thread finished or cancelled the task.
	 */
	public static void unregister(UiTaskRunner uiTaskRunner, Object owner, FutureTask futureTask) {
		ConcurrentHashMap<Object, Set<Future<?>>> taskMap = uiTaskRunner.ownerTasks;
		Object key = owner == null ? NO_OWNER : owner;
		uiTaskRunner.allTasks.remove(futureTask);
		uiTaskRunner.taskThreads.remove(futureTask);
		// The set is updated and dropped when empty in one atomic step, so a concurrent
		// registration for the key is never lost.
		taskMap.computeIfPresent(key, (k, taskSet) -> {
			taskSet.remove(futureTask);
			return taskSet.isEmpty() ? null : taskSet;
		});
	}

	static {
		// The singleton is created when the class loads, so every AsyncTask shares these
		// executors.
		UiTaskRunner runner = new UiTaskRunner();
		INSTANCE = runner;
	}

	/**
	 * A null key files the task under NO_OWNER. The returned future's result is always null;
	 * results arrive through the callbacks.
	 */
	public final RunnerFutureTask executeBackground(Object key, BackgroundWork work, ResultCallback onResult, ErrorCallback onError) {
		FutureTask<Object>[] taskHolder = new FutureTask[1];
		BackgroundCall callable = new BackgroundCall(this, taskHolder, work, onResult, onError, ioExecutor);
		RunnerFutureTask task = new RunnerFutureTask(this, callable, key, 0);
		taskHolder[0] = task;
		register(key, task);
		ioExecutor.execute(task);
		return task;
	}
}
