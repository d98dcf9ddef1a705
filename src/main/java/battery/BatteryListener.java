/*
 * Callback for BatteryMonitor: a parsed status for each battery-changed broadcast, and a bare call
 * for battery-low.
 */
package battery;

public interface BatteryListener {
    void onBatteryChanged(BatteryMonitor.BatteryStatus status);

    void onBatteryLow();
}
