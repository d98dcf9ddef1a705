/*
 * Static helpers only. initialize turns on AnrReporter, and shutdown switches reporting off
 * through FeatureManager. share builds a plain-text send intent and wraps it in a chooser titled
 * with the share string.
 */
package sharing;

import android.app.Activity;
import android.content.Intent;

import app.anr.AnrReporter;

import com.fennevan.caralarm.R;

import sdk.FeatureManager;

/**
 * Shares the app's link with other apps through the system chooser, and starts and stops the ANR
 * reporter that is bundled with sharing.
 */
public class ShareHelper {
    /** The request code the chooser's result comes back under. */
    public static final int REQUEST_CODE = 64207;

    public static void initialize() {
        AnrReporter.enable();
    }

    public static void share(Activity activity, char[] link) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // String.valueOf of a char array builds text from its characters.
        send.putExtra(Intent.EXTRA_TEXT, String.valueOf(link));
        activity.startActivityForResult(Intent.createChooser(send, activity.getString(R.string.share)), REQUEST_CODE);
    }

    public static void shutdown() {
        FeatureManager.setReportingEnabled(false);
    }
}
