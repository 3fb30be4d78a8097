package br.inf.gr.grtraccar40.Util;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {

    /**
     * Asks the user for the permission; the answer comes to the activity's
     * onRequestPermissionsResult with the request code.
     */
    public static void requestPermission(Activity activity, int requestId, String permission, boolean finishActivity) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId);
    }
}
