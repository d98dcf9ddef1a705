/*
 * Keeps at most one repeating wake-up alarm, and its broadcast reaches only this app's own
 * receivers. schedule always goes through cancel first, so the pendingIntent field holds either
 * the one live alarm or null; release does the same as cancel and is meant for the owner's
 * teardown.
 */
package alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Schedules one repeating broadcast alarm, sent to this app only.
 */
public class AlarmScheduler {

    private final Context context;
    private final AlarmManager alarmManager;
    private PendingIntent pendingIntent;

    public AlarmScheduler(Context context) {
        this.context = context;
        this.alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Replaces any alarm scheduled before: the broadcast with this action goes out first at
     * firstTime (wall clock, waking the device) and then every interval milliseconds.
     */
    public void schedule(String action, long firstTime, long interval) {
        cancel();
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        // Request code 0 with FLAG_UPDATE_CURRENT means a matching earlier PendingIntent for the
        // same action is reused and refreshed. FLAG_IMMUTABLE keeps the receiving side from
        // altering the intent.
        pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, interval, pendingIntent);
    }

    public void cancel() {
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
            pendingIntent = null;
        }
    }

    public void release() {
        cancel();
    }
}
