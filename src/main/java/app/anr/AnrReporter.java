package app.anr;

import shield.CrashShield;

import checks.Validate;

import ranges.Ranges;

import sdk.FeatureManager;
import sdk.GraphResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import runtime.RuntimeInfo;

import collections.Collections;
import collections.IntIterator;

import instrument.AnrStorage;
import instrument.CrashReport;

/**
 * Uploads stored ANR reports once per process and starts AnrWatcher. Each method returns early
 * while CrashShield flags this class, and hands throwables to it instead of rethrowing.
 */
public final class AnrReporter {
    public static final AnrReporter INSTANCE = new AnrReporter();
    private static final AtomicBoolean uploadStarted;

    static {
        uploadStarted = new AtomicBoolean(false);
    }

    private AnrReporter() {
    }

    public static final synchronized void enable() {
        if (CrashShield.isCrashing(AnrReporter.class)) {
            return;
        }
        try {
            // getAndSet lets only the first call upload and start the watcher. Later calls return
            // at once.
            if (uploadStarted.getAndSet(true)) {
                return;
            }
            // The watcher starts even when reporting is off. Only the upload depends on this flag.
            if (FeatureManager.isReportingEnabled()) {
                uploadAnrReports();
            }
            AnrWatcher.start();
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, AnrReporter.class);
        }
    }

    public static final void uploadAnrReports() {
        if (CrashShield.isCrashing(AnrReporter.class)) {
            return;
        }
        try {
            if (RuntimeInfo.isRestricted()) {
                return;
            }
            File[] files = AnrStorage.listReportFiles();
            ArrayList arrayList = new ArrayList(files.length);
            for (File file : files) {
                // Every file is loaded. Invalid reports are filtered out next instead of aborting
                // the batch.
                arrayList.add(CrashReport.CrashReportFactory.load(file));
            }
            ArrayList arrayList2 = new ArrayList();
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                Object next = it.next();
                if (((CrashReport) next).isValid()) {
                    arrayList2.add(next);
                }
            }
            // compareWith decides this order, and so which reports make the first five.
            List validReports = Collections.sortedWith(arrayList2, new Comparator<CrashReport>() {
                public final int compare(CrashReport crashReport, CrashReport crashReport2) {
                    return AnrReporter.compareReports(crashReport, crashReport2);
                }
            });
            // only the first five sorted reports are sent
            JSONArray jsonArray = new JSONArray();
            // With 8 valid reports, indexes 0 to 4 are sent. With none, an empty array is still
            // sent.
            Iterator it2 = Ranges.until(0, Math.min(validReports.size(), 5)).iterator();
            while (it2.hasNext()) {
                jsonArray.put(validReports.get(((IntIterator) it2).nextInt()));
            }
            AnrStorage.sendReports("anr_reports", jsonArray, response -> onReportsSent(validReports, response));
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, AnrReporter.class);
        }
    }

    private static final int compareReports(CrashReport o1, CrashReport o2) {
        int i = 0;
        if (CrashShield.isCrashing(AnrReporter.class)) {
            // Returns 0, meaning equal, while the shield is active.
            return i;
        }
        try {
            Validate.checkNotNull(o2, "o2");
            return o1.compareWith(o2);
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, AnrReporter.class);
            return i;
        }
    }

    private static final void onReportsSent(List validReports, GraphResponse response) {
        if (CrashShield.isCrashing(AnrReporter.class)) {
            return;
        }
        try {
            Validate.checkParameterIsNotNull(validReports, "$validReports");
            Validate.checkParameterIsNotNull(response, "response");
            try {
                // Reports are cleared only when there is no error and the body has "success":
                // true. A missing key throws JSONException, which is swallowed, so nothing is
                // cleared.
                if (response.getError() == null) {
                    JSONObject jsonObject = response.getJsonObject();
                    // A null body compares null with TRUE, which is false.
                    if (Validate.areEqual(jsonObject == null ? null : Boolean.valueOf(jsonObject.getBoolean("success")), Boolean.TRUE)) {
                        for (CrashReport report : (List<CrashReport>) validReports) {
                            report.clear();
                        }
                    }
                }
            } catch (JSONException unused) {
            }
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, AnrReporter.class);
        }
    }
}
