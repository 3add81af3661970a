package app.tasks;

/**
 * Hands the first status text of a storno task to its payment service on the main thread, while
 * the task runs and is not cancelled.
 */
public final class StatusRunnable implements Runnable {
    public final int kind;
    public final StornoTask task;
    public final String[] messages;

    public StatusRunnable(int kind, StornoTask task, String[] messages) {
        this.kind = kind;
        this.task = task;
        this.messages = messages;
    }

    @Override
    public void run() {
        if (!task.cancelled && task.started) {
            task.paymentService.setToken(messages[0]);
        }
    }
}
