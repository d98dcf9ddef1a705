/*
 * Uploads stored ANR crash reports once per process and then starts AnrWatcher. enable flips
 * uploadStarted, so only its first call uploads and starts the watcher. uploadAnrReports loads
 * every stored report file, keeps the valid ones, sorts them with compareReports and sends at most
 * five as one JSON array. The send callback onReportsSent clears the sorted reports only when the
 * server answers with success true. Each method returns early when CrashShield.isCrashing reports
 * this class, and hands any Throwable to CrashShield.handleThrowable instead of letting it
 * propagate.
 */
package app.anr;

import shield.CrashShield;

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

import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import runtime.RuntimeInfo;

import instrument.AnrStorage;
import instrument.CrashReport;

public final class AnrReporter {
    public static final AnrReporter INSTANCE = new AnrReporter();
    /**
     * Set by the first enable call and never reset, so later calls return before uploading or
     * starting AnrWatcher again.
     */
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
            if (uploadStarted.getAndSet(true)) {
                return;
            }
            // The upload depends on reporting being enabled, but the watcher starts either way.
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
            ArrayList<CrashReport> reports = new ArrayList<>(files.length);
            for (File file : files) {
                reports.add(CrashReport.CrashReportFactory.load(file));
            }
            ArrayList<CrashReport> loadedValidReports = new ArrayList<>();
            Iterator<CrashReport> it = reports.iterator();
            while (it.hasNext()) {
                CrashReport next = it.next();
                if (next.isValid()) {
                    loadedValidReports.add(next);
                }
            }
            // Order comes from CrashReport.compareWith through compareReports; a failing
            // comparison counts as equal.
            List<CrashReport> validReports = CollectionsKt.sortedWith(loadedValidReports, new Comparator<CrashReport>() {
                public final int compare(CrashReport o1, CrashReport o2) {
                    return AnrReporter.compareReports(o1, o2);
                }
            });
            // only the first five sorted reports are sent
            JSONArray jsonArray = new JSONArray();
            // With eight valid reports the range is 0 until 5, sending indexes 0 to 4; with three
            // it is 0 until 3. An empty list sends an empty array.
            IntIterator indexes = RangesKt.until(0, Math.min(validReports.size(), 5)).iterator();
            while (indexes.hasNext()) {
                jsonArray.put(validReports.get(indexes.nextInt()));
            }
            // The callback gets the sorted report list rather than the JSON array, so it can clear
            // the reports themselves.
            AnrStorage.sendReports("anr_reports", jsonArray, response -> onReportsSent(validReports, response));
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, AnrReporter.class);
        }
    }

    private static final int compareReports(CrashReport o1, CrashReport o2) {
        if (CrashShield.isCrashing(AnrReporter.class)) {
            return 0;
        }
        try {
            // A null o2 throws here and lands in the catch, which returns 0.
            Intrinsics.checkNotNull(o2, "o2");
            return o1.compareWith(o2);
        } catch (Throwable th) {
            CrashShield.handleThrowable(th, AnrReporter.class);
            return 0;
        }
    }

    private static final void onReportsSent(List<CrashReport> validReports, GraphResponse response) {
        if (CrashShield.isCrashing(AnrReporter.class)) {
            return;
        }
        try {
            Intrinsics.checkParameterIsNotNull(validReports, "$validReports");
            Intrinsics.checkParameterIsNotNull(response, "response");
            try {
                // Clearing needs no error, a JSON body and a success field that is true. A missing
                // or non-boolean success makes getBoolean throw JSONException, which is swallowed
                // and leaves the reports in place.
                if (response.getError() == null) {
                    JSONObject jsonObject = response.getJsonObject();
                    if (Intrinsics.areEqual(jsonObject == null ? null : Boolean.valueOf(jsonObject.getBoolean("success")), Boolean.TRUE)) {
                        for (CrashReport report : validReports) {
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
