package ir.oblenix.clubico.app;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Static runtime-permission helper. Requests are made on G.currentActivity, which must forward
 * its onRequestPermissionsResult here so the callback stored for that request code is called.
 */
public class PermissionControl {

    /**
     * One pending callback per request code. A second request with the same code before the answer
     * replaces the first callback.
     */
    private static final SparseArray<OnRequestPermissionsCallback> callbacks = new SparseArray<>();

    public interface OnRequestPermissionsCallback {
        void onAllowed(int requestCode, String[] permissions, int[] grantResults);

        void onDenied(int requestCode, String[] permissions, int[] grantResults);
    }

    public static void requestPermission(int requestCode, String permission, OnRequestPermissionsCallback callback) {
        requestPermission(requestCode, new String[]{permission}, callback);
    }

    /**
     * When every permission is already granted the callback is told at once; otherwise the
     * system dialog is shown and the answer arrives through onRequestPermissionsResult.
     */
    public static void requestPermission(int requestCode, String[] permissions, OnRequestPermissionsCallback callback) {
        if (isGranted(permissions)) {
            int[] grantResults = new int[permissions.length];
            // PERMISSION_GRANTED is 0, so the fresh array already says "granted" for each.
            if (callback != null)
                callback.onAllowed(requestCode, permissions, grantResults);
            return;
        }
        // A null callback is stored too, and its answer is then dropped.
        callbacks.put(requestCode, callback);
        // Needs G.currentActivity to be set and to forward onRequestPermissionsResult here, or the
        // callback is never called.
        ActivityCompat.requestPermissions(G.currentActivity, permissions, requestCode);
    }

    /**
     * Returns true if the permission is already granted. It asks for nothing: callers ask through
     * their own path when it is not.
     */
    public static boolean grantPermission(int requestCode, String permission) {
        return isGranted(new String[]{permission});
    }

    /**
     * Called by the activity with the system's answer. The request counts as allowed only when
     * every permission was granted.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        OnRequestPermissionsCallback callback = callbacks.get(requestCode);
        // Removed before calling, so each stored callback runs at most once.
        callbacks.remove(requestCode);
        if (callback == null)
            return;

        // An empty grantResults, which the system sends for an interrupted request, counts as
        // denied.
        boolean allowed = grantResults.length > 0;
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED)
                allowed = false;

        if (allowed)
            callback.onAllowed(requestCode, permissions, grantResults);
        else
            callback.onDenied(requestCode, permissions, grantResults);
    }

    /**
     * An empty array returns true, so a request for no permissions is allowed at once.
     */
    private static boolean isGranted(String[] permissions) {
        for (String permission : permissions)
            if (ContextCompat.checkSelfPermission(G.context, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        return true;
    }
}
