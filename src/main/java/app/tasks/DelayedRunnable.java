package app.tasks;


public class DelayedRunnable {
}
