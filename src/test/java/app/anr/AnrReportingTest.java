/*
 * End-to-end check that starting Main both uploads stored hang reports and starts the watcher. It
 * reuses AnrRulesTest's helpers and its reset of process-wide state. Reports are files named by
 * timestamp in the anr_reports folder. The test plants eight of them plus one unparsable file,
 * then blocks the main thread itself to provoke a new report.
 */
package app.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.anr.AnrRulesTest.dir;
import static app.anr.AnrRulesTest.sent;
import static app.anr.AnrRulesTest.store;
import static app.anr.AnrRulesTest.stored;

import com.fennevan.caralarm.Main;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnrReportingTest {
    @Before
    public void reset() throws Exception {
        new AnrRulesTest().reset();
    }

    @Test
    public void mainStartSendsTheNewestFiveAndTheWatcherRecordsAHang() throws Exception {
        // Newer than any hang the watcher may record while the app starts.
        long t = System.currentTimeMillis() + 60_000;
        // Stored out of order. Only the five newest, t+8 down to t+4, must be uploaded, newest
        // first, and their files removed afterwards.
        store(t + 3, t + 8, t + 1, t + 6, t + 2, t + 7, t + 4, t + 5);
        // A truncated JSON file must not stop the valid reports from being uploaded.
        try (FileWriter broken = new FileWriter(new File(dir(), "anr_0.json"))) {
            broken.write("{\"timestamp\":");
        }
        Robolectric.buildActivity(Main.class).setup();
        assertEquals(Arrays.asList(t + 8, t + 7, t + 6, t + 5, t + 4), sent());
        for (long i = 4; i <= 8; i++) {
            assertFalse(stored(t + i));
        }

        // The main thread (this test) now hangs: one report of it, however long the hang lasts.
        List<String> before = Arrays.asList(dir().list());
        long end = System.currentTimeMillis() + 8000;
        // Waits up to 8 s of real time for the first new file. The watcher needs 5 s plus up to
        // one 500 ms check to write it.
        while (dir().list().length == before.size() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // The hang continues 1.5 s longer, three more checks, to show that a tick still waiting
        // produces no second report.
        Thread.sleep(1500);
        File[] files = dir().listFiles((folder, name) -> !before.contains(name));
        assertEquals(1, files.length);
        String callstack = new JSONObject(new String(Files.readAllBytes(files[0].toPath()))).getString("callstack");
        // The stack is taken from the main thread, which is running this test, so the test
        // method's name appears in it.
        assertTrue(callstack, callstack.contains("mainStartSendsTheNewestFiveAndTheWatcherRecordsAHang"));
    }
}
