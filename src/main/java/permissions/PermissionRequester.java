package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Process;

import com.evvivo.common.permission.PermissionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public final class PermissionRequester implements PermissionManager {
	public static final String FINE_LOCATION_PERMISSION = "android.permission.ACCESS_FINE_LOCATION";
	public static final String COARSE_LOCATION_PERMISSION = "android.permission.ACCESS_COARSE_LOCATION";

	/**
	 * Keyed by request code; a new request with the same code replaces the earlier pending one.
	 */
	public final Map<Integer, PendingRequest> pendingRequests;

	public PermissionRequester() {
		pendingRequests = new HashMap<>();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		Iterator<Map.Entry<Integer, PendingRequest>> iterator = pendingRequests.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, PendingRequest> pendingRequest = iterator.next();
			if (requestCode == pendingRequest.getKey()) {
				// Invoke callback
				HashSet<String> deniedPermissions = new HashSet<>();
				// An interrupted request delivers empty arrays: the permissions it asked for are
				// checked as they are held now, as is any other missing result.
				String[] asked = permissions.length > 0 ? permissions : pendingRequest.getValue().permissions;
				for (int i = 0; i < asked.length; i++) {
					int result = i < grantResults.length ? grantResults[i] : pendingRequest.getValue().activity.checkPermission(asked[i], Process.myPid(), Process.myUid());
					if (result != PackageManager.PERMISSION_GRANTED) {
						// Fine location is treated as satisfied when coarse location is already
						// held.
						if (asked[i].equals(FINE_LOCATION_PERMISSION)) {
							// A denied FINE_LOCATION is not reported while COARSE_LOCATION is granted
							int granted = pendingRequest.getValue().activity.checkPermission(COARSE_LOCATION_PERMISSION, Process.myPid(), Process.myUid());
							if (granted == PackageManager.PERMISSION_GRANTED) {
								continue;
							}
						}
						// permission denied
						deniedPermissions.add(asked[i]);
					}
				}
				if (deniedPermissions.isEmpty()) {
					pendingRequest.getValue().callback.permissionsGranted(requestCode);
				} else {
					pendingRequest.getValue().callback.permissionsDenied(deniedPermissions.toArray(new String[deniedPermissions.size()]));
				}

				// Remove pending request
				iterator.remove();
			}
		}
	}

	@Override
	public void positiveRationaleResult(final int requestCode, final String[] permissions) {
		PendingRequest pendingRequest = pendingRequests.get(requestCode);
		// Without a pending request its result has already arrived: checkPermissions requested
		// the rationale permissions along with the others.
		if (permissions.length > 0 && pendingRequest != null) {
			pendingRequest.activity.requestPermissions(permissions, requestCode);
		}
	}

	@Override
	public void checkPermissions(final Activity activity, final String[] permissions, final int requestCode, final PermissionManagerCallback callback) {
		// Stored before any check so the result callback can find the activity, permissions and
		// callback later.
		pendingRequests.put(requestCode, new PendingRequest(activity, permissions, callback));

		// Find missing permissions
		HashSet<String> missingPermissions = new HashSet<>();
		for (String permission : permissions) {
			int granted = activity.checkPermission(permission, Process.myPid(), Process.myUid());
			if (granted != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(permission);
			}
		}

		if (missingPermissions.isEmpty()) {
			// Invoke callback
			callback.permissionsGranted(requestCode);

			// Remove pending request
			pendingRequests.remove(requestCode);
		} else {
			HashSet<String> showRationalePermissions = new HashSet<>();
			HashSet<String> requestPermissions = new HashSet<>();
			for (String permission : missingPermissions) {
				if (activity.shouldShowRequestPermissionRationale(permission)) {
					showRationalePermissions.add(permission);
				} else {
					requestPermissions.add(permission);
				}
			}

			// Show rationale
			if (!showRationalePermissions.isEmpty()) {
				callback.showPermissionRationale(requestCode, showRationalePermissions.toArray(new String[showRationalePermissions.size()]));
			}

			// Request permissions
			if (!requestPermissions.isEmpty()) {
				// Passes the full original array, including already granted permissions, not just
				// the missing ones.
				activity.requestPermissions(permissions, requestCode);
			}
		}
	}

	public static class PendingRequest {
		public final Activity activity;
		public final String[] permissions;
		public final PermissionManagerCallback callback;

		public PendingRequest(final Activity activity, final String[] permissions, final PermissionManagerCallback callback) {
			this.activity = activity;
			this.permissions = permissions;
			this.callback = callback;
		}
	}
}
