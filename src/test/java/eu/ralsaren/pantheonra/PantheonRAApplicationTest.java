package eu.ralsaren.pantheonra;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import androidx.work.WorkManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The Application starts under Robolectric: onCreate runs and initializes WorkManager. */
@RunWith(RobolectricTestRunner.class)
public class PantheonRAApplicationTest {

  @Test
  public void onCreateRunsAndInitializesWorkManager() {
    PantheonRAApplication app = (PantheonRAApplication) RuntimeEnvironment.getApplication();
    assertSame(app, PantheonRAApplication.instance);
    // getInstance throws IllegalStateException when WorkManager was not initialized
    assertNotNull(WorkManager.getInstance(app));
  }
}
