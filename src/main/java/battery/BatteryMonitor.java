/*
 * The receiver is registered in the constructor, so the listener can be called as soon as the
 * object exists, and release must be called once to unregister it. Since no Handler is passed,
 * onReceive and therefore both listener calls run on the main thread. Each battery-changed
 * broadcast becomes a new BatteryStatus; battery-low carries no data.
 */
package battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Passes the system's battery-changed and battery-low broadcasts on to a listener.
 */
public class BatteryMonitor {

    /**
     * health is a BatteryManager.BATTERY_HEALTH_* value, voltage in millivolts, temperature in
     * tenths of a degree Celsius, level as the broadcast gives it.
     */
    public static class BatteryStatus {
        public int health;
        public int voltage;
        public int temperature;
        public int level;
    }

    private final Context context;
    private final BatteryListener listener;

    /**
     * One receiver serves both filter actions, so it dispatches on the action; any other action is
     * ignored.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())) {
                listener.onBatteryLow();
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                BatteryStatus status = new BatteryStatus();
                // Missing extras fall back to fixed values: health unknown, voltage and
                // temperature 0, and level -1. A level of -1 is therefore distinct from a real 0.
                status.health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
                status.voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0);
                status.temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
                status.level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                listener.onBatteryChanged(status);
            }
        }
    };

    public BatteryMonitor(Context context, BatteryListener listener) {
        this.context = context;
        this.listener = listener;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(Intent.ACTION_BATTERY_LOW);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering usually delivers the
        // current battery state straight away.
        context.registerReceiver(receiver, filter);
    }

    public void release() {
        context.unregisterReceiver(receiver);
    }
}
