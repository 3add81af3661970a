/*
 * Builds a CheckSyncWorker directly with hand-made WorkerParameters, the way WorkManager would,
 * and runs doWork synchronously. Before that it sets up a signed-in admin, running servers, the
 * device memory the system reports and a stored sync-off time. The test then reads the two
 * booleans the worker puts in its result Data.
 */
package eu.ralsaren.pantheonra.view.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import app.config.ConfigStore;
import eu.ralsaren.pantheonra.view.CatalogState;
import java.util.Collections;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import si.a1.blagajna.tools.Servers;

/** The worker, made as WorkManager makes it, reports that the cloud answers and whether to prompt about sync. */
@RunWith(RobolectricTestRunner.class)
public class CheckSyncWorkerTest {

  @Test
  public void reportsTheCloudsAnswerAndTheSyncPrompt() throws Exception {
    CatalogState.signedInAdmin();
    Servers.start();
    android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo(); // a device with 1 of its 2 GiB free
    memory.totalMem = 2L << 30;
    memory.availMem = 1L << 30;
    org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.app.ActivityManager.class)).setMemoryInfo(memory);
    // One hour in milliseconds since sync was turned off. The input below caps the duration at
    // half an hour (1,800,000 ms), and with 3,600,000 already past that cap the test expects the
    // prompt.
    ConfigStore.setLong(3_600_000L, "time_elapsed_since_sync_was_turned_off", true);
    Data input = new Data.Builder().putLong("max_duration_milliseconds", 1_800_000L).build();
    // Runnable::run as the executor runs any submitted task inline on the calling thread, so no
    // work is left pending once doWork returns.
    WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
        new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);

    ListenableWorker.Result result = new CheckSyncWorker(RuntimeEnvironment.getApplication(), params).doWork();

    assertTrue(result.toString(), result instanceof ListenableWorker.Result.Success);
    assertTrue(result.getOutputData().getBoolean("server_response", false));
    assertEquals(true, result.getOutputData().getBoolean("show_turn_off_sync_prompt", false));
  }
}
