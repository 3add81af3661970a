package si.a1.blagajna.tools;

/**
 * The test JVM's default handler for uncaught exceptions, in place of Android's: it logs the exception with its
 * thread, as Android's does, and leaves the JVM running, so that a background thread still at work when a test
 * ends cannot end the test JVM (the program's crash handler hands every crash on to this default handler).
 * Registered as a JUnit listener in the pom's Surefire configuration.
 */
public final class UncaughtLogger extends org.junit.runner.notification.RunListener {
  @Override
  public void testRunStarted(org.junit.runner.Description description) {
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
      System.out.println("FATAL EXCEPTION: " + thread.getName());
      e.printStackTrace(System.out);
    });
  }
}
