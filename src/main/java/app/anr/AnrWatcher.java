/*
 * A single daemon thread polls the main-looper Handler every 500 ms. The TICK message carries no
 * work: whether it is still queued is the only signal. Reports go through CrashReport's hang
 * factory, and a failure to save one is logged and never stops the loop.
 */
package app.anr;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import instrument.CrashReport;

/**
 * Watches for the app not responding. A watcher thread keeps a tick message posted to the main
 * looper; when a tick has waited 5 s (Android's input time-out) without being handled, it stores
 * a report with the main thread's stack. One report per hang: the next tick, and so the next
 * report, follows only once the main thread has handled the last one.
 */
public final class AnrWatcher {
    private static final String TAG = "AnrWatcher";
    private static final int TICK = 1;
    private static final long TIMEOUT_NANOS = 5_000_000_000L;
    private static final long CHECK_MILLIS = 500;
    private static Thread watcher;

    private AnrWatcher() {
    }

    public static synchronized void start() {
        // Because the method holds the class lock, repeated or concurrent calls start at most one
        // watcher per process.
        if (watcher != null) {
            return;
        }
        watcher = new Thread(AnrWatcher::watch, TAG);
        // Daemon, so the endless loop never keeps the process alive on its own.
        watcher.setDaemon(true);
        watcher.start();
    }

    private static void watch() {
        Handler handler = new Handler(Looper.getMainLooper());
        long postedAt = 0;
        boolean reported = false;
        while (true) {
            // No TICK queued means the main thread handled the last one. A new tick then opens a
            // fresh 5 s window and allows one new report.
            if (!handler.hasMessages(TICK)) {
                handler.sendEmptyMessage(TICK);
                postedAt = System.nanoTime();
                reported = false;
            } else if (!reported && System.nanoTime() - postedAt >= TIMEOUT_NANOS) {
                // Example: a tick is posted at 0 s and checked every 0.5 s. At the first check at
                // 5 s or later, if it is still queued, one report is written. reported then stays
                // true until the main thread handles the tick.
                reported = true;
                try {
                    CrashReport.CrashReportFactory.forHang(System.currentTimeMillis(),
                            Looper.getMainLooper().getThread().getStackTrace()).save();
                } catch (Exception e) {
                    Log.w(TAG, "ANR report not stored", e);
                }
            }
            try {
                Thread.sleep(CHECK_MILLIS);
            } catch (InterruptedException e) {
                // An interrupt ends the watcher. The watcher field stays set, so start will not
                // launch another one.
                return;
            }
        }
    }
}
