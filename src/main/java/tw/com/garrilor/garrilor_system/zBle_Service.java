/*
 * Holds one GATT client link in mBluetoothGatt: initialize finds the adapter, connect opens the
 * link, and the callback turns connection changes, service discovery and TX notifications into
 * broadcasts limited to this package. Callers must wait for ACTION_GATT_SERVICES_DISCOVERED before
 * calling enableTXNotification or writeRXCharacteristic, because until then getService finds
 * nothing and both calls only broadcast DEVICE_DOES_NOT_SUPPORT_UART. disconnect drops the link
 * but keeps the client; close releases it.
 */
package tw.com.garrilor.garrilor_system;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * The Bluetooth LE UART link to the car's module, bound by BleActivity. Commands are written to
 * the UART service's RX characteristic; the module's replies arrive as notifications on its TX
 * characteristic. Each event is broadcast to this app only, under the names BleActivity listens for.
 */
public class zBle_Service extends Service {

    public static final String ACTION_GATT_CONNECTED = "com.reyax.bleuart.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.reyax.bleuart.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.reyax.bleuart.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.reyax.bleuart.ACTION_DATA_AVAILABLE";
    public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.reyax.bleuart.DEVICE_DOES_NOT_SUPPORT_UART";
    public static final String EXTRA_DATA = "com.reyax.bleuart.EXTRA_DATA";

    /**
     * The service is looked up by this UUID and both characteristics inside it, so a module that
     * offers them under any other service is treated as unsupported.
     */
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Written with ENABLE_NOTIFICATION_VALUE so the module starts sending TX notifications.
     */
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final String TAG = "zBle_Service";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Runs on a Bluetooth binder thread, so it touches no views and only sends broadcasts.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Services are discovered as soon as the link is up; the status argument is not
                // checked here.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT object stays open here; releasing it is left to close().
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                // A failed discovery is only logged, so listeners get no broadcast and keep
                // waiting.
                Log.w(TAG, "onServicesDiscovered: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                Intent intent = new Intent(ACTION_DATA_AVAILABLE);
                intent.putExtra(EXTRA_DATA, characteristic.getValue());
                sendToApp(intent);
            }
        }
    };

    private void broadcastUpdate(String action) {
        sendToApp(new Intent(action));
    }

    private void sendToApp(Intent intent) {
        // setPackage keeps other apps from receiving the car's replies and the link events.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    public class LocalBinder extends Binder {
        zBle_Service getService() {
            return zBle_Service.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * False when there is no Bluetooth manager or adapter.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        // initialize() must have succeeded first; otherwise the adapter is null and this returns
        // false.
        if (mBluetoothAdapter == null || address == null) {
            return false;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false makes one direct attempt; the outcome arrives later in
        // onConnectionStateChange, so a non-null result only means the attempt has started.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    public void disconnect() {
        if (mBluetoothGatt != null) {
            // Keeps mBluetoothGatt so the DISCONNECTED callback can still arrive; call close()
            // afterwards to free it.
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            // Cleared so that later writes find no link and broadcast DEVICE_DOES_NOT_SUPPORT_UART
            // instead of using a closed client.
            mBluetoothGatt = null;
        }
    }

    /**
     * Switches on the TX notifications that carry the car's replies.
     */
    public void enableTXNotification() {
        BluetoothGattCharacteristic txChar = getUartCharacteristic(TX_CHAR_UUID);
        if (txChar == null) {
            return;
        }
        // This only enables delivery on the phone; the descriptor write below is what tells the
        // module to send.
        mBluetoothGatt.setCharacteristicNotification(txChar, true);
        BluetoothGattDescriptor descriptor = txChar.getDescriptor(CCCD);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    public void writeRXCharacteristic(byte[] value) {
        BluetoothGattCharacteristic rxChar = getUartCharacteristic(RX_CHAR_UUID);
        if (rxChar == null) {
            return;
        }
        rxChar.setValue(value);
        mBluetoothGatt.writeCharacteristic(rxChar);
    }

    /**
     * The UART characteristic, or null after broadcasting DEVICE_DOES_NOT_SUPPORT_UART when the
     * link, the UART service or the characteristic is missing.
     */
    private BluetoothGattCharacteristic getUartCharacteristic(UUID uuid) {
        // Each step yields null when the one before it did: no link, then no UART service, then no
        // characteristic with this UUID, and all three end in the same broadcast.
        BluetoothGattService uartService = mBluetoothGatt == null ? null : mBluetoothGatt.getService(UART_SERVICE_UUID);
        BluetoothGattCharacteristic characteristic = uartService == null ? null : uartService.getCharacteristic(uuid);
        if (characteristic == null) {
            broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
        }
        return characteristic;
    }
}
