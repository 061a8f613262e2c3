/*
 * Tests CapsuleApi's reflective calls and camera helpers under Robolectric. The first test calls
 * View methods by name. It then shows that a method listed in CapsuleApi's API-level table is
 * skipped when SDK_INT is faked low and runs at the real level. The second test checks the display
 * orientation for a back and a front camera against a rotated display, and which focus mode
 * setContinuousFocus picks from each supported list.
 */
package capsule;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.view.Surface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CapsuleApiTest {
    /** Named like the table's entry, so its method is gated by the API level. */
    public static class WebSettings {
        /**
         * Starts true so that a successful call with false is visible.
         */
        public boolean gesture = true;
        public void setMediaPlaybackRequiresUserGesture(boolean require) { gesture = require; }
    }

    @Test
    public void methodsAreCalledWhenTheApiLevelAllows() {
        View view = new View(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        CapsuleApi.callMethod(view, "setAlpha", 0.5f);
        assertEquals(0.5f, view.getAlpha(), 0);
        assertEquals(0.5f, (Float) CapsuleApi.invokeMethod(view, "getAlpha"), 0);
        // invokeMethod returns null for a void method while still making the call.
        assertNull(CapsuleApi.invokeMethod(view, "setAlpha", 0.25f)); // void setAlpha(float)
        assertEquals(0.25f, view.getAlpha(), 0);

        WebSettings settings = new WebSettings();
        int sdk = Build.VERSION.SDK_INT;
        try {
            // At API level 16 the call is skipped, so gesture stays true; the real level is
            // restored in finally before the second call.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
            CapsuleApi.callMethod(settings, "setMediaPlaybackRequiresUserGesture", false);
            assertTrue(settings.gesture);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        CapsuleApi.callMethod(settings, "setMediaPlaybackRequiresUserGesture", false);
        assertFalse(settings.gesture);
    }

    @Test
    public void cameraGetsDisplayOrientationAndContinuousFocus() {
        Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        Camera camera = Camera.open(0);
        CapsuleApi.setCameraDisplayOrientation(activity, 0, camera);
        // Back camera: (90 − 270 + 360) mod 360 = 180.
        assertEquals(180, shadowOf(camera).getDisplayOrientation());
        // the mirrored front camera turns the other way: 270 at rotation 90 shows upright
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Camera frontCamera = Camera.open(1);
        CapsuleApi.setCameraDisplayOrientation(activity, 1, frontCamera);
        // Front camera: (270 + 90) mod 360 = 0, and mirroring gives (360 − 0) mod 360 = 0.
        assertEquals(0, shadowOf(frontCamera).getDisplayOrientation());

        Camera.Parameters parameters = camera.getParameters();
        String[][] supported = {{"auto", "continuous-video"}, {"fixed", "auto"}, {"fixed"}};
        String[] chosen = {"continuous-video", "auto", "auto"};
        // One Parameters object is reused, so each pass starts from the mode the previous pass
        // left. continuous-video is preferred over auto, and with only fixed offered the mode
        // reads auto, as after the second pass.
        for (int i = 0; i < supported.length; i++) {
            shadowOf(parameters).setSupportedFocusModes(supported[i]);
            CapsuleApi.setContinuousFocus(parameters);
            assertEquals(chosen[i], parameters.getFocusMode());
        }
    }
}
