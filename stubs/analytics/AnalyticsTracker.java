// Stand-in for the analytics service: screens and events are written to the log, nothing is sent
// or kept.
package analytics;

import android.content.Context;
import android.util.Log;

public class AnalyticsTracker {
    private static final String TAG = "AnalyticsTracker";

    public AnalyticsTracker(Context context) {
    }

    public void trackScreen(String screen) {
        Log.i(TAG, "screen: " + screen);
    }

    public void logEvent(String category, String action) {
        Log.i(TAG, "event: " + category + " / " + action);
    }
}
