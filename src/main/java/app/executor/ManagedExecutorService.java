/*
 * Wraps a ThreadPoolExecutor behind the ExecutorService interface, forwarding each interface call
 * unchanged to it, and adds close so the pool can be used in try-with-resources. close shuts the
 * pool down and blocks until the queued and running tasks have finished, so leaving such a block
 * waits for submitted work.
 */
package app.executor;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@SuppressWarnings("NullableProblems")
public final class ManagedExecutorService implements ExecutorService, AutoCloseable {
    public final ThreadPoolExecutor executor;
    public static volatile int instances;

    public ManagedExecutorService(ThreadPoolExecutor threadPoolExecutor) {
        this.executor = threadPoolExecutor;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return executor.awaitTermination(timeout, unit);
    }

    // Shuts down and waits for termination; an interrupt triggers shutdownNow once and is re-asserted afterwards.
    @Override
    public void close() {
        if ((ExecutorService) this != ForkJoinPool.commonPool()) {
            boolean terminationDone = false;
            // An already-terminated pool returns at once without calling shutdown.
            if (!executor.isTerminated()) {
                boolean interrupted = false;
                shutdown();
                do {
                    try {
                        // Waits in one-day slices. A timeout returns false and the loop waits
                        // again, so close blocks for as long as any task keeps running.
                        terminationDone = executor.awaitTermination(1, TimeUnit.DAYS);
                    } catch (InterruptedException e) {
                        // Only the first interrupt escalates to shutdownNow. Later interrupts are
                        // ignored and waiting continues, since the loop exits only on termination.
                        if (!interrupted) {
                            shutdownNow();
                            interrupted = true;
                        }
                    }

                } while (!terminationDone);

                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }

    @Override
    public List invokeAll(Collection tasks) throws InterruptedException {
        return executor.invokeAll(tasks);
    }

    @Override
    public Object invokeAny(Collection tasks) throws InterruptedException, ExecutionException {
        return executor.invokeAny(tasks);
    }

    @Override
    public boolean isShutdown() {
        return executor.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return executor.isTerminated();
    }

    @Override
    public void shutdown() {
        executor.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return executor.shutdownNow();
    }

    @Override
    public Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

    @Override
    public java.lang.String toString() {
        return executor.toString();
    }

    @Override
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException {
        return executor.invokeAll(tasks, timeout, unit);
    }

    @Override
    public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        return executor.invokeAny(tasks, timeout, unit);
    }

    @Override
    public <T> Future<T> submit(Runnable task, T result) {
        return executor.submit(task, result);
    }

    @Override
    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }
}
