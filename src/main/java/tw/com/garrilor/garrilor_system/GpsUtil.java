/*
 * Checks the two location providers and opens the system location settings; both methods take the
 * caller's Context and keep no state.
 */
package tw.com.garrilor.garrilor_system;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

/**
 * Location, which the Bluetooth LE scan needs: whether it is on, and the settings screen to turn it on.
 */
public class GpsUtil {

    /**
     * True when location is on through GPS or through the network provider.
     */
    public static boolean isOpen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Either provider alone counts, so a network-only setting with GPS off still returns true.
        return gps || network;
    }

    public static void openGPS(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NEW_TASK lets a non-activity Context start the settings screen, which Android otherwise
        // refuses.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
