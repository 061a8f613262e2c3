/*
 * Tests the flood depth screen with location and camera granted and gyroscope, magnetic and
 * accelerometer sensors added. Each screen is opened from the menu entry "2" intent and given a
 * GPS fix. The fix's latitude selects the depth server's answer. The test then waits for the depth
 * text or a dialog. tilt feeds magnetic and accelerometer readings so the overlay views move.
 */
package com.garbemex.ina.activities;

import static com.garbemex.ina.activities.Screens.dialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.garbemex.ina.AppTestBase;
import com.garbemex.ina.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class FloodActivityTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One sensor manager serves both the setup, which adds the sensors, and tilt, which sends the
     * events.
     */
    private final SensorManager sensors = app.getSystemService(SensorManager.class);
    private Intent open;

    @Before
    public void device() {
        // Granted before each test builds a screen.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // Added so getDefaultSensor finds these types, both for the screen and for tilt.
        for (int type : new int[] {Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER}) {
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
        }
        open = Screens.fromMenu("2");
    }

    /** Opens the flood screen and gives it a GPS fix; returns the depth text view. */
    private TextView measure(double latitude) {
        FloodActivity flood = Robolectric.buildActivity(FloodActivity.class, open).setup().get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        // Longitude is the same for every case; only the latitude picks the answer.
        fix.setLongitude(137.955);
        // simulateLocation delivers the fix to the location listeners the screen registered.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        return flood.findViewById(R.id.flood_meter_textview);
    }

    /**
     * Every call sends the same magnetic reading first and then the accelerometer reading, which
     * alone varies between calls.
     */
    private void tilt(float y, float z) {
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[] {0, -20, -40}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[] {0, y, z}).build());
    }

    /** The depth API's answer for the GPS fix is shown, and a 30 degree tilt moves the overlays 60 px. */
    @Test
    public void showsDepthAndFollowsTilt() throws Exception {
        assertEquals(FloodActivity.class.getName(), open.getComponent().getClassName());
        TextView meter = measure(35.829);
        // Latitude 35.829 is the fix answered with a depth shown as 2.5M.
        waitUntil(() -> "2.5M".equals(meter.getText().toString()));

        View human = ((View) meter.getParent()).getRootView().findViewById(R.id.human_imageview);
        View water = human.getRootView().findViewById(R.id.water_view);
        // Upright baseline: all of gravity, 9.81, on the y axis.
        tilt(9.81f, 0);
        float humanY = human.getY(), waterY = water.getY();
        // 9.81 × cos 30° ≈ 8.496 and 9.81 × sin 30° = 4.905, a 30 degree tilt from the baseline,
        // expected to move the person 60 px, within 2.
        tilt(8.496f, 4.905f);
        assertEquals(60, Math.abs(human.getY() - humanY), 2);
        // The water view must shift by exactly the same amount as the person.
        assertEquals(human.getY() - humanY, water.getY() - waterY, 0);
    }

    /** Result 1 shows the no-hit text, another result offers a retry; offline, the network dialog comes instead of a request. */
    @Test
    public void noHitRetryAndOffline() throws Exception {
        // Latitude 35.9 gets the no-hit answer, and 35.830 gets another result that leads to the
        // retry dialog.
        TextView meter = measure(35.9);
        waitUntil(() -> app.getString(R.string.hazard_location_nohit).equals(meter.getText().toString()));
        // The text view's context is its activity, so the dialog can be looked up on that second
        // screen.
        FloodActivity noData = (FloodActivity) measure(35.830).getContext();
        waitUntil(() -> dialog(noData) != null);
        assertEquals(app.getString(R.string.dialog_message_faild_load_and_reload), shadowOf(dialog(noData)).getMessage());

        // Cleared before the third screen is built, so only that screen starts without a network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        TextView offline = measure(35.829);
        FloodActivity flood = (FloodActivity) offline.getContext();
        waitUntil(() -> dialog(flood) != null);
        assertEquals(app.getString(R.string.dialog_message_network_disconnect_and_reload), shadowOf(dialog(flood)).getMessage());
        assertEquals("", offline.getText().toString());
    }
}
