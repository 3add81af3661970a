/*
 * Holds a shared factory for daemon threads named with a background prefix and run at priority 4.
 */
package app.asynctask;

public abstract class BackgroundThreads {

	public static final NamedThreadFactory factory = new NamedThreadFactory("PantheonRA-bg-", 4);

}
