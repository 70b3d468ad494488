/*
 * Each method asks BluetoothAdapter.getDefaultAdapter() afresh and turns a null adapter into false
 * instead of a crash.
 */
package tw.com.garrilor.garrilor_system;

import android.bluetooth.BluetoothAdapter;

/**
 * The device's default Bluetooth adapter: whether there is one, whether it is on, and turning it on.
 */
public class BluetoothTools {

    public static boolean isBluetoothSupported() {
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean turnOnBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // enable() only starts switching the adapter on, so true here does not mean
        // isBluetoothEnabled already returns true.
        return adapter != null && adapter.enable();
    }
}
