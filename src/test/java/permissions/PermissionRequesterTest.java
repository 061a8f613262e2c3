package permissions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;

import com.evvivo.common.permission.PermissionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    static final String CAMERA = Manifest.permission.CAMERA, FINE = PermissionRequester.FINE_LOCATION_PERMISSION,
            COARSE = PermissionRequester.COARSE_LOCATION_PERMISSION, NOTIFY = Manifest.permission.POST_NOTIFICATIONS;
    static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;

    /** Records how each check ended, as the engine's callback would be told. */
    final StringBuilder log = new StringBuilder();
    final PermissionManager.PermissionManagerCallback callback = new PermissionManager.PermissionManagerCallback() {
        @Override public void permissionsGranted(int requestCode) { log.append("granted ").append(requestCode).append(';'); }
        @Override public void permissionsDenied(String[] denied) { log.append("denied ").append(Arrays.toString(denied)).append(';'); }
        @Override public void showPermissionRationale(int requestCode, String[] permissions) {
            log.append("rationale ").append(requestCode).append(Arrays.toString(permissions)).append(';');
        }
    };
    final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    final PermissionRequester requester = new PermissionRequester();

    String lastRequested() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        return request.requestCode + Arrays.toString(request.requestedPermissions);
    }

    @Test
    public void grantedPermissionsReportGranted() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        requester.checkPermissions(activity, new String[] {CAMERA}, 1, callback);
        assertEquals("granted 1;", log.toString());
    }

    @Test
    public void missingPermissionsAreRequestedOrExplained() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        String[] cameraAndFine = {CAMERA, FINE};
        requester.checkPermissions(activity, cameraAndFine, 2, callback);
        assertEquals("2[" + CAMERA + ", " + FINE + "]", lastRequested());
        requester.onRequestPermissionsResult(2, cameraAndFine, new int[] {GRANTED, DENIED});
        // a denied fine location counts as granted while coarse is held
        shadowOf(activity.getApplication()).grantPermissions(COARSE);
        requester.checkPermissions(activity, cameraAndFine, 3, callback);
        requester.onRequestPermissionsResult(3, cameraAndFine, new int[] {GRANTED, DENIED});
        assertEquals("denied [" + FINE + "];granted 3;", log.toString());

        log.setLength(0);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFY, true);
        requester.checkPermissions(activity, new String[] {NOTIFY}, 4, callback);
        assertEquals("rationale 4[" + NOTIFY + "];", log.toString());
        requester.positiveRationaleResult(4, new String[] {NOTIFY});
        assertEquals("4[" + NOTIFY + "]", lastRequested());
    }

    @Test
    public void checkTaskDeliversCurrentGrants() {
        // Robolectric's PackageManager grants what the manifest requests; it requests no audio.
        String[] fineAndAudio = {FINE, Manifest.permission.RECORD_AUDIO};
        requester.checkPermissions(activity, fineAndAudio, 5, callback);
        new PermissionCheckTask(requester, fineAndAudio, activity, 5).run();
        assertEquals("denied [" + Manifest.permission.RECORD_AUDIO + "];", log.toString());
    }
}
