/*
 * When run, checks each given permission against the activity's package. It then hands the results
 * to the requester as if they came from a permission request.
 */
package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionCheckTask implements Runnable {
	public final String[] permissions;
	public final Activity activity;
	public final int requestCode;
	public final PermissionRequester permissionRequester;

	public PermissionCheckTask(final PermissionRequester permissionRequester, final String[] permissions, final Activity activity, final int requestCode) {
		this.permissionRequester = permissionRequester;
		this.permissions = permissions;
		this.activity = activity;
		this.requestCode = requestCode;
	}

	@Override
	public void run() {
		final int[] result = new int[permissions.length];
		PackageManager pm = activity.getPackageManager();
		String packageName = activity.getPackageName();

		final int numPermissions = permissions.length;
		for (int i = 0; i < numPermissions; i++) {
			result[i] = pm.checkPermission(permissions[i], packageName);
		}

		// The results stay index-aligned, so result[i] holds the check for permissions[i].
		permissionRequester.onRequestPermissionsResult(requestCode, permissions, result);
	}
}
