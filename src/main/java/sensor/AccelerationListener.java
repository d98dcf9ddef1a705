/*
 * Callback for AccelerometerMonitor, called once per sensor event with that event's three axis
 * values.
 */
package sensor;

public interface AccelerationListener {
    void onAcceleration(AccelerometerMonitor.AccelerationReading reading);
}
