/*
 * Tests PermissionRequester against a Robolectric activity. A callback logs each outcome as
 * "granted code;", "denied [perms];" or "rationale code[perms];", so a test can assert the whole
 * sequence as one string. checkPermissions either reports a grant at once, asks for a rationale or
 * requests permissions. Results come back by request code through onRequestPermissionsResult, or
 * through positiveRationaleResult after a rationale. lastRequested reads what the activity was
 * last asked to request.
 */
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

import java.lang.ref.WeakReference;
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
    /**
     * JUnit creates a new instance for each test, so every test starts with its own activity,
     * requester and empty log.
     */
    final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    final PermissionRequester requester = new PermissionRequester();

    String lastRequested() {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Formats the request as "code[perm, perm]".
        return request.requestCode + Arrays.toString(request.requestedPermissions);
    }

    @Test
    public void grantedPermissionsReportGranted() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // Everything is already held, so the result is reported at once, with no request made.
        requester.checkPermissions(activity, new String[] {CAMERA}, 1, callback);
        assertEquals("granted 1;", log.toString());
    }

    @Test
    public void missingPermissionsAreRequestedOrExplained() {
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        String[] cameraAndFine = {CAMERA, FINE};
        requester.checkPermissions(activity, cameraAndFine, 2, callback);
        // The request lists every permission passed, including the camera permission that is
        // already held.
        assertEquals("2[" + CAMERA + ", " + FINE + "]", lastRequested());
        // Without coarse location, the denied fine location is reported as denied.
        requester.onRequestPermissionsResult(2, cameraAndFine, new int[] {GRANTED, DENIED});
        // a denied fine location counts as granted while coarse is held
        shadowOf(activity.getApplication()).grantPermissions(COARSE);
        requester.checkPermissions(activity, cameraAndFine, 3, callback);
        requester.onRequestPermissionsResult(3, cameraAndFine, new int[] {GRANTED, DENIED});
        assertEquals("denied [" + FINE + "];granted 3;", log.toString());

        log.setLength(0);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFY, true);
        // A permission flagged for a rationale is first reported as a rationale, not requested.
        // Accepting the rationale then makes the request under the same code.
        requester.checkPermissions(activity, new String[] {NOTIFY}, 4, callback);
        assertEquals("rationale 4[" + NOTIFY + "];", log.toString());
        requester.positiveRationaleResult(4, new String[] {NOTIFY});
        assertEquals("4[" + NOTIFY + "]", lastRequested());
    }

    @Test
    public void eachPendingRequestGetsItsOwnResult() {
        String[] audio = {Manifest.permission.RECORD_AUDIO};
        requester.checkPermissions(activity, audio, 200, callback);
        // a boxed code above 127 is held for as long as its request waits
        WeakReference<Object> probe = new WeakReference<>(new Object());
        while (probe.get() != null) {
            System.gc();
        }
        requester.onRequestPermissionsResult(200, audio, new int[] {GRANTED});
        // an interrupted request delivers empty results: nothing was granted
        requester.checkPermissions(activity, audio, 6, callback);
        requester.onRequestPermissionsResult(6, audio, new int[0]);
        // a cancelled request delivers no permissions either: those not held are denied
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        requester.checkPermissions(activity, new String[] {CAMERA, audio[0]}, 44, callback);
        requester.onRequestPermissionsResult(44, new String[0], new int[0]);
        // Results are matched to their own request codes: 200 granted, while 6 and 44 each report
        // only the audio permission as denied.
        assertEquals("granted 200;denied [" + audio[0] + "];denied [" + audio[0] + "];", log.toString());

        // the result arrives before the user accepts the rationale: it covered those permissions too
        log.setLength(0);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(NOTIFY, true);
        String[] notifyAndAudio = {NOTIFY, audio[0]};
        requester.checkPermissions(activity, notifyAndAudio, 7, callback);
        // NOTIFY denied and audio granted give "denied [NOTIFY]", and accepting the rationale
        // afterwards adds nothing more.
        requester.onRequestPermissionsResult(7, notifyAndAudio, new int[] {DENIED, GRANTED});
        requester.positiveRationaleResult(7, new String[] {NOTIFY});
        assertEquals("rationale 7[" + NOTIFY + "];denied [" + NOTIFY + "];", log.toString());
    }

    @Test
    public void checkTaskDeliversCurrentGrants() {
        // Robolectric's PackageManager grants what the manifest requests; it requests no audio.
        String[] fineAndAudio = {FINE, Manifest.permission.RECORD_AUDIO};
        requester.checkPermissions(activity, fineAndAudio, 5, callback);
        // Running the task directly reports code 5 from the grants held right now: fine location
        // is held and audio is not.
        new PermissionCheckTask(requester, fineAndAudio, activity, 5).run();
        assertEquals("denied [" + Manifest.permission.RECORD_AUDIO + "];", log.toString());
    }
}
