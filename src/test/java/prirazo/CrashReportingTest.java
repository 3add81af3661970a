/*
 * Tests the log and the crash reporter against CloudServer. Setup loads a site, starts the servers
 * and empties the reports the cloud holds. A report is zipped log text, read back with unzip. A
 * report that could not be sent waits as a file in the site's monitor directory, which
 * waitingReports lists. Sending runs on the reporter's own thread, so tests wake it with
 * ensureReporter and poll. count scans the log's ring of 2000 entries for lines the reporter
 * wrote.
 */
package prirazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteConstraintException;
import app.core.Site;
import eu.ralsaren.pantheonra.monitor.Log;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import si.a1.blagajna.stub.cloud.CloudServer;
import si.a1.blagajna.tools.Servers;

/** The log and the crash reporter that the Application installs: reports are zipped logs sent to the vendor cloud. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportingTest {

    @Before
    public void registeredSiteAndCloud() {
        // a registered device's site (the licence server grants none: the test begins behind that check)
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        Site.loadSites();
        Servers.start();
        // The report map is shared with the server's thread; each access in this file holds the
        // lock on CloudServer.class.
        synchronized (CloudServer.class) {
            CloudServer.reports.clear();
        }
    }

    /**
     * Files still waiting to be sent; the list is empty once all have reached the cloud.
     */
    private static File[] waitingReports() {
        return RuntimeEnvironment.getApplication().getDir(Site.getMonitorDir(), 0).listFiles();
    }

    /**
     * Reads only the zip's first entry, as UTF-8 text.
     */
    private static String unzip(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            in.getNextEntry();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Wakes the reporter until the cloud holds a report (at most 5 s). */
    private static String sentReport() throws Exception {
        for (int i = 0; i < 100; i++) {
            // Wakes the reporter on every round, so a report written after a pass is still picked
            // up within the 100 × 50 ms.
            CrashReporter.ensureReporter(true);
            synchronized (CloudServer.class) {
                if (!CloudServer.reports.isEmpty()) {
                    // Returns the first report found; setup emptied the map, so it belongs to this
                    // test.
                    return unzip(CloudServer.reports.values().iterator().next());
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no report reached the cloud");
    }

    @Test
    public void anUncaughtFailureIsReportedWithTheLogToTheCloud() throws Exception {
        Log.error("Checkout", "paying table 4");
        Thread worker = new Thread(() -> {
            throw new SQLiteConstraintException("FOREIGN KEY constraint failed (code 787)");
        });
        worker.start();
        // join returns only after the thread has died, so the uncaught-exception handler has
        // already run.
        worker.join();

        String report = sentReport();
        assertTrue(report, report.contains("ERROR Checkout : paying table 4"));
        assertTrue(report, report.contains("FOREIGN KEY constraint failed"));
        // The constraint failure is tagged by kind in a tags section after the log.
        assertTrue(report, report.contains("---tags---\nSqliteForeignKey"));
        assertTrue(report, report.contains("shop.test"));
        // A sent report's file is removed; up to 20 × 50 ms = 1 s is allowed for that.
        for (int i = 0; i < 20 && waitingReports().length > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, waitingReports().length);
    }

    @Test
    public void withoutTheCloudReportsWaitAndRepeatsAreDropped() throws Exception {
        // Points the cloud at a port with nothing listening, so every send fails.
        RuntimeEnvironment.getApplication().getSharedPreferences("PantheonRA", 0).edit()
                .putString("cloud_server_url", "http://127.0.0.1:9").commit();
        // Baselines, since the ring can still hold lines from earlier tests.
        int failures = count("Failed to send error reports");
        int throttled = count("Signal throttled");
        CrashReporter.reportException(new IOException("printer gone"), "Print");
        // An identical report straight after the first is throttled: one more throttle line, and
        // only one file waits.
        CrashReporter.reportException(new IOException("printer gone"), "Print");
        assertEquals(throttled + 1, count("Signal throttled"));
        // Waits up to 100 × 50 ms = 5 s for a failed send to be logged.
        for (int i = 0; i < 100 && count("Failed to send error reports") == failures; i++) {
            CrashReporter.ensureReporter(true);
            Thread.sleep(50);
        }
        File[] waiting = waitingReports();
        assertEquals(1, waiting.length);
        String report = unzip(Files.readAllBytes(waiting[0].toPath()));
        assertTrue(report.contains("printer gone"));
        assertTrue(count("Failed to send error reports") > failures);
    }

    @Test
    public void theReportHoldsTheNewestLogEntries() throws Exception {
        for (int i = 0; i < 2500; i++) {
            Log.debug("Load", "line " + i + ";");
        }
        CrashReporter.reportException(new IllegalStateException("full log"), "Log");
        String report = sentReport();
        assertTrue(report.contains("line 2499;"));
        assertTrue(report.contains("line 1000;"));
        assertFalse(report.contains("line 100;"));
    }

    private static int count(String text) {
        int n = 0;
        // Walks from the oldest slot to the newest, wrapping at 2000; slots not yet written are
        // null.
        for (int i = Log.oldestIndex; i != Log.nextIndex; i = (i + 1) % 2000) {
            if (Log.entries[i] != null && Log.entries[i].contains(text)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void anIdleReporterIsNotLeftSending() throws Exception {
        // A fresh reporter thread, so its state is checked after a pass with nothing to send.
        CrashReporter.reporter = null;
        CrashReporter.ensureReporter(true); // the first pass finds no reports waiting
        Thread.sleep(1000);
        assertFalse(CrashReporter.reporter.sending);
        // Stops the thread and clears the field so that later tests start their own reporter.
        CrashReporter.reporter.running = false;
        CrashReporter.reporter.interrupt();
        CrashReporter.reporter = null;
    }
}
