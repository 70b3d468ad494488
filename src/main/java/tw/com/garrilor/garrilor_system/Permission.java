/*
 * Keeps one shared instance that remembers, through a weak reference, the last activity it asked.
 * checkPermission requests both location permissions only when at least one is missing and the
 * caller is not that remembered activity.
 */
package tw.com.garrilor.garrilor_system;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

/**
 * Asks for the location permissions that the Bluetooth scan and the portal's geolocation need,
 * with request code 2, which WebActivity.onRequestPermissionsResult answers. An activity is asked
 * once: the answer resumes it, and its onResume must not ask again.
 */
public class Permission {

    private static final int REQUEST_LOCATION = 2;
    private static Permission instance;
    private WeakReference<Activity> askedActivity = new WeakReference<>(null);

    public static Permission getInstance() {
        if (instance == null) {
            instance = new Permission();
        }
        return instance;
    }

    public void checkPermission(Activity activity) {
        // Identity check on the remembered activity; the weak reference lets a finished activity
        // be collected, after which get() is null and never matches.
        if (askedActivity.get() == activity) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Recorded before the request, so the re-entry that follows the system dialog returns
            // above instead of asking twice.
            askedActivity = new WeakReference<>(activity);
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }
}
