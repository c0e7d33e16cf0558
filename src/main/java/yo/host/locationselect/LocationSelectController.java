/*
 * Turns accelerometer readings into shake events on shakeSignal. setEnabled and setRunning both
 * feed update. update registers the sensor listener only while both flags are true and an
 * accelerometer exists, and unregisters it otherwise.
 */
package yo.host.locationselect;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import yo.host.App;

/** Tells when the user shakes the device (to pick another location); it listens while enabled and running. */
public class LocationSelectController {
    /** A shake is an acceleration above this many g, apart from gravity. */
    private static final float SHAKE_G = 2.5f;
    /**
     * After a shake, readings for the next 1000 ms are ignored, so one shake gesture fires once.
     */
    private static final long SHAKE_GAP_MS = 1000;
    public final Signal<Event> shakeSignal = new Signal<>();
    /**
     * listening mirrors whether the listener is registered, so update registers or unregisters
     * only when that changes.
     */
    private boolean enabled, running, listening;
    private long lastShakeMs;
    private final SensorEventListener listener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent e) {
            float x = e.values[0] / SensorManager.GRAVITY_EARTH, y = e.values[1] / SensorManager.GRAVITY_EARTH,
                z = e.values[2] / SensorManager.GRAVITY_EARTH;
            long now = System.currentTimeMillis();
            // Each axis is divided by standard gravity, so the magnitude is in g. A reading of 2,
            // 1.5 and 0 g gives 2.5 g, which is not below SHAKE_G and counts as a shake.
            if (Math.sqrt(x * x + y * y + z * z) < SHAKE_G || now - lastShakeMs < SHAKE_GAP_MS) return;
            lastShakeMs = now;
            shakeSignal.dispatch(new Event("shake"));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public void setEnabled(boolean value) {
        enabled = value;
        update();
    }

    public void setRunning(boolean value) {
        running = value;
        update();
    }

    private void update() {
        SensorManager sensors = (SensorManager) App.get().getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors == null ? null : sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        boolean listen = enabled && running && accelerometer != null;
        if (listen == listening) return;
        listening = listen;
        if (listen) sensors.registerListener(listener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        else sensors.unregisterListener(listener);
    }
}
