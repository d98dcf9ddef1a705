/*
 * Tests AnrReporter's upload rules against stored hang reports, and supplies the static helpers
 * that AnrReportingTest imports. store writes one report per timestamp, stored checks for its
 * file, and sent lists the timestamps ReportsServer received. Because that state and the
 * reporter's flags live in statics, reset runs before and after each test and reaches private
 * fields by reflection.
 */
package app.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import instrument.CrashReport;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.FeatureManager;

import server.ReportsServer;

import shield.CrashShield;

@RunWith(RobolectricTestRunner.class)
public class AnrRulesTest {
    static File dir() {
        // store and stored assume reports are saved in this folder under the application's files
        // directory.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "anr_reports");
    }

    static void store(long... timestamps) throws Exception {
        for (long t : timestamps) {
            // The stack of a new Throwable is this helper's own; its content plays no part in
            // these rules.
            CrashReport.CrashReportFactory.forHang(t, new Throwable().getStackTrace()).save();
        }
    }

    static boolean stored(long t) {
        // Depends on saved reports being named anr_<timestamp>.json.
        return new File(dir(), "anr_" + t + ".json").exists();
    }

    static List<Long> sent() throws Exception {
        List<Long> timestamps = new ArrayList<>();
        // received keeps arrival order, so the list reflects the upload order.
        for (JSONObject report : ReportsServer.received) {
            timestamps.add(report.getLong("timestamp"));
        }
        return timestamps;
    }

    // The server, the reporting switch, the once-per-process flag and the shield are process-wide.
    @Before
    @After
    public void reset() throws Exception {
        ReportsServer.received.clear();
        ReportsServer.failing = false;
        FeatureManager.setReportingEnabled(true);
        // Removes the data-processing option so a restriction set in one test cannot leak into the
        // next.
        System.clearProperty("sdk.data_processing_options");
        // uploadStarted is private. Setting it back to false lets each test upload again.
        Field started = AnrReporter.class.getDeclaredField("uploadStarted");
        started.setAccessible(true);
        ((AtomicBoolean) started.get(null)).set(false);
        // Clearing the shield's record stops a fault from one test keeping the reporter off in the
        // next.
        Field crashing = CrashShield.class.getDeclaredField("crashing");
        crashing.setAccessible(true);
        ((Set<?>) crashing.get(null)).clear();
    }

    @Test
    public void fewerThanFiveAreAllSentNewestFirstAndAFailedAnswerKeepsThem() throws Exception {
        // Three reports, fewer than the limit of five, are all sent, newest first.
        store(2, 3, 1);
        // The server still records every report, but its failure answer means the files must be
        // kept.
        ReportsServer.failing = true;
        AnrReporter.uploadAnrReports();
        assertEquals(Arrays.asList(3L, 2L, 1L), sent());
        assertTrue(stored(1) && stored(2) && stored(3));
    }

    @Test
    public void nothingIsSentWhileRestrictedOrReportingIsOff() throws Exception {
        store(1);
        // A restricting data-processing value blocks the upload. Afterwards, with reporting off,
        // enable sends nothing either, and the file remains.
        System.setProperty("sdk.data_processing_options", "LDU");
        AnrReporter.uploadAnrReports();
        System.clearProperty("sdk.data_processing_options");
        FeatureManager.setReportingEnabled(false);
        AnrReporter.enable();
        assertEquals(0, ReportsServer.received.size());
        assertTrue(stored(1));
    }

    @Test
    public void aFaultSwitchesTheReporterOffInsteadOfThrowing() throws Exception {
        // A file where the folder should be cannot be listed.
        dir().getParentFile().mkdirs();
        assertTrue(dir().createNewFile());
        // The unlistable folder is a fault, and it switches the reporter off rather than throwing.
        // The second upload, after the folder is fixed, still sends nothing, and the new report
        // stays on disk.
        AnrReporter.uploadAnrReports();
        // Removing the plain file lets store save into a real folder again.
        dir().delete();
        store(1);
        AnrReporter.uploadAnrReports();
        assertEquals(0, ReportsServer.received.size());
        assertTrue(stored(1));
    }
}
