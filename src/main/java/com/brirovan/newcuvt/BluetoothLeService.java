/*
 * Keeps one GATT client connection to a heart-rate monitor and turns its callbacks into app-wide
 * broadcasts. A binding component calls initialize, then connect with a device address. It then
 * waits for ACTION_GATT_SERVICES_DISCOVERED, reads getSupportedGattServices and enables
 * notifications on the measurement characteristic. After that, each notified value is decoded in
 * broadcastUpdate and sent as ACTION_DATA_AVAILABLE with the rate as text in EXTRA_DATA. The
 * manager, the adapter and the single BluetoothGatt are shared across these calls, and unbinding
 * closes the connection.
 */
package com.brirovan.newcuvt;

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

import java.util.List;
import java.util.UUID;

/**
 * Holds the GATT connection to the heart-rate monitor. BluetoothBGService binds it; its callback
 * broadcasts the connection state and each heart rate the monitor notifies.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * These action strings are what receivers must filter on; the receiving side has to match the
     * exact text.
     */
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

    /**
     * Only a characteristic with this UUID is decoded; notifications from any other characteristic
     * produce no broadcast at all.
     */
    public static final UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    /**
     * The descriptor looked up under this UUID is the one written in setCharacteristicNotification
     * to ask the device itself to start or stop notifying.
     */
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Holds the one live client connection. It is replaced by connect, closed and nulled by
     * onUnbind, and null before the first connect.
     */
    private BluetoothGatt mBluetoothGatt;

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Only newState is checked; the status argument is ignored, so a failed connection
            // attempt shows up as a plain disconnect broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Connected to GATT server");
                broadcastUpdate(ACTION_GATT_CONNECTED);
                // Discovery can only start once connected. The logged boolean says whether the
                // request was accepted, and the outcome arrives later in onServicesDiscovered.
                Log.d(TAG, "Start service discovery: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "Disconnected from GATT server");
                broadcastUpdate(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no broadcast, so listeners waiting for the services simply
            // hear nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // This fires only after notifications were enabled through
            // setCharacteristicNotification.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }
    };

    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Heart Rate Measurement: bit 0 of the flags byte says whether the value after it is UINT8 or
     * UINT16. The rate goes out as decimal text.
     */
    private void broadcastUpdate(String action, BluetoothGattCharacteristic characteristic) {
        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            // The flags byte is at offset 0 and the rate starts at offset 1. Flags 0x00 with bytes
            // 00 48 read UINT8 48 hex, which is 72 and goes out as "72". Flags 0x01 with bytes 01
            // 2C 01 read little-endian UINT16 012C hex, which is 300.
            int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            int format;
            if ((flag & 0x01) != 0) {
                format = BluetoothGattCharacteristic.FORMAT_UINT16;
            } else {
                format = BluetoothGattCharacteristic.FORMAT_UINT8;
            }
            int heartRate = characteristic.getIntValue(format, 1);
            Log.d(TAG, "Received heart rate: " + heartRate);
            Intent intent = new Intent(action);
            intent.putExtra(EXTRA_DATA, String.valueOf(heartRate));
            sendBroadcast(intent);
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, so callers must bind from the same process; the
         * method is package-private.
         */
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing on unbind releases the GATT client. A later binding must call connect again
        // before any other method works.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        // The default Service return value is used, so onRebind is not requested.
        return super.onUnbind(intent);
    }

    /**
     * Gets the Bluetooth adapter. False when the device has none.
     */
    public boolean initialize() {
        if (mBluetoothManager == null) {
            // The manager is cached after the first success, but the adapter is fetched again on
            // every call.
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the GATT server of the device with this address. The result arrives through
     * the callback's broadcasts.
     */
    public boolean connect(String address) {
        // initialize must have returned true first; otherwise the adapter is null and nothing is
        // attempted.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // The previous client is closed before the new one is made, so at most one connection and
        // one callback are active at a time.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // autoConnect is false, so this is a direct attempt. The method returns true at once
        // whatever the outcome, which comes only through the broadcasts.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        Log.d(TAG, "Trying to create a new connection to " + address);
        return true;
    }

    /**
     * The services found by discoverServices. Called after ACTION_GATT_SERVICES_DISCOVERED.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        // Null before the first connect or after onUnbind.
        if (mBluetoothGatt == null) return null;
        return mBluetoothGatt.getServices();
    }

    /**
     * Turns notifications of the characteristic on or off, locally and through its client
     * configuration descriptor on the device.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // This local switch makes the stack deliver onCharacteristicChanged; the descriptor write
        // below tells the device to send.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
        // A characteristic without this descriptor is switched locally only.
        if (descriptor != null) {
            if (enabled) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }
            // The write is asynchronous and its boolean result is ignored, so a refused write is
            // not reported here.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }
}
