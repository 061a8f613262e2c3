package com.evvivo.common.permission;

import android.app.Activity;

/**
 * Stand-in for the AR SDK's permission manager interface, which PermissionRequester implements.
 */
public interface PermissionManager {

    /** Told how a permission check or request ended. */
    interface PermissionManagerCallback {
        void permissionsGranted(int requestCode);
        void permissionsDenied(String[] deniedPermissions);
        void showPermissionRationale(int requestCode, String[] permissions);
    }

    void checkPermissions(Activity activity, String[] permissions, int requestCode, PermissionManagerCallback callback);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void positiveRationaleResult(int requestCode, String[] permissions);
}
