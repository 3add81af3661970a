package si.a1.blagajna.tools;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: runs the program inside Robolectric (not as a test) and lets standard input play
 * the user's hand. Run with: mvn -q test-compile exec:exec [-Dactivity=NAME]. See {@link Screen}.
 */
public final class RunApp {
  private RunApp() {}

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Request.method(Screen.class, "run"));
    for (Failure f : result.getFailures()) {
      System.err.println(f.getTrace());
    }
    // WorkManager's executor threads are non-daemon: exit explicitly.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
