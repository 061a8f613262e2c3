package com.garbemex.ina.evvivo;

import static com.garbemex.ina.activities.Screens.dialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.garbemex.ina.AppTestBase;
import com.garbemex.ina.R;
import com.garbemex.ina.activities.TopActivity;
import com.garbemex.ina.utils.PrefUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import location.LocationService;

public class ARchitectUrlLauncherCamActivityTest extends AppTestBase {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Compass presence is a package-manager system feature set before the top screen is built. The
     * tests show it decides between starting the AR screen and showing the not-supported dialog.
     */
    private TopActivity openAR(boolean compass) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS, compass);
        // The area is set, so the top screen's own version check ends without a dialog of its own.
        PrefUtils.setPrefString("set_receive_area", "true", app);
        TopActivity top = Robolectric.buildActivity(TopActivity.class).setup().get();
        top.openAR(server.baseUrl() + "appli/ar_world?langid=ja");
        return top;
    }

    /** The AR screen opens, its load stops at the licence check, and the close button appears. */
    @Test
    public void endsAtLicenceCheck() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        // The host provides the bound location service.
        Intent bind = new Intent(app, LocationService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class),
                Robolectric.setupService(LocationService.class).onBind(bind));
        // Robolectric records a started activity but does not launch it. The test takes the intent
        // openAR produced and builds the AR screen from it.
        Intent intent = shadowOf(openAR(true)).getNextStartedActivity();

        ARchitectUrlLauncherCamActivity ar = Robolectric.buildActivity(ARchitectUrlLauncherCamActivity.class, intent).setup().get();
        View close = ar.findViewById(R.id.navigation_close);
        // The load ends off the main thread, so this polls. A visible close button is taken as the
        // end of the load, and the licence check's toast is expected then.
        waitUntil(() -> close.getVisibility() == View.VISIBLE);
        assertEquals("error", ShadowToast.getTextOfLatestToast());
    }

    /** Without a compass the app shows the not-supported dialog and opens no AR screen. */
    @Test
    public void noCompassGetsDialog() {
        TopActivity top = openAR(false);
        // Runs the work posted to the main thread so the dialog exists before it is read and no
        // activity start can still be pending.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(top).getNextStartedActivity());
        assertEquals(app.getString(R.string.dialog_message_ar_disable), shadowOf(dialog(top)).getMessage());
    }
}
