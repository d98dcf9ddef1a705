/*
 * Looks up the default accelerometer once, in the constructor. startMonitoring registers this
 * object as the SensorEventListener, and stopMonitoring or release unregisters it; the monitoring
 * flag keeps the two in step. Each event is copied into a new immutable AccelerationReading before
 * the listener sees it, so the listener may keep the reading.
 */
package sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Passes the accelerometer's readings (m/s², per axis) to a listener while monitoring.
 */
public class AccelerometerMonitor implements SensorEventListener {

    /**
     * Holds the event's float values widened to double, with no change of units.
     */
    public static class AccelerationReading {
        public final double x;
        public final double y;
        public final double z;

        public AccelerationReading(double x, double y, double z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }

    private final SensorManager sensorManager;
    private final Sensor sensor;
    private final AccelerationListener listener;
    /**
     * true only while registered. It stays false when there is no accelerometer or when
     * registration was refused.
     */
    private boolean monitoring = false;

    public AccelerometerMonitor(Context context, AccelerationListener listener) {
        this.listener = listener;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        this.sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    /**
     * A second call while monitoring registers nothing more.
     */
    public void startMonitoring() {
        if (!monitoring && sensor != null) {
            // The flag takes registerListener's result, so after a refused registration
            // startMonitoring can be tried again.
            monitoring = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    public void stopMonitoring() {
        if (monitoring) {
            // Unregisters this listener from every sensor, which here is only the accelerometer.
            sensorManager.unregisterListener(this);
            monitoring = false;
        }
    }

    public void release() {
        stopMonitoring();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Indexes 0 to 2 are x, y and z, which an accelerometer event always provides.
        listener.onAcceleration(new AccelerationReading(event.values[0], event.values[1], event.values[2]));
    }

    /**
     * Accuracy changes do not alter the readings passed on, so nothing is done.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
