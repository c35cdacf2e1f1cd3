/*
 * Bound service that owns one GATT connection. The client sets mContext, calls initialize() to get
 * the adapter, then calls connect(address). The GATT callback reports the connection, service
 * discovery and each notification as broadcasts limited to this package. connect() starts a
 * watchdog thread that reads lastData, which every notification refreshes, and the watchdog
 * broadcasts a disconnect once nothing has arrived for WATCHDOG_TIMEOUT. close(), which also runs
 * on unbind, interrupts the watchdog and releases the GATT handle.
 */
package com.telredor.iheart.iheart.recording;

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
import android.os.Build;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Bound service that holds the GATT connection to the oximeter and turns its events into the
 * broadcasts RecordingActivity listens to. Each notification carries one packet as text,
 * "sample sample status [heart-rate SpO2]", handed on unchanged as EXTRA_DATA.
 */
public class BLEService extends Service {
    public static final String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * Key under which broadcast() puts the trimmed packet text. Only ACTION_DATA_AVAILABLE carries
     * it; the state actions are sent without extras.
     */
    public static final String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    /** Client Characteristic Configuration descriptor, written to switch notifications on. */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Without data for this long the connection counts as lost. */
    private static final long WATCHDOG_TIMEOUT = 5000;

    /** Set by RecordingActivity before initialize(). */
    public Context mContext;
    /** Watches the data; RecordingActivity interrupts it when it tears the connection down. */
    public Thread watchdog;

    /**
     * Null until initialize() succeeds, and connect() returns false while it is null.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * connect() replaces this handle, and close() releases it and sets it back to null, so a
     * second close() returns early.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Time in ms of the last notification, or of the watchdog start. It is volatile because the
     * GATT callback thread writes it and the watchdog thread reads it.
     */
    private volatile long lastData;
    private final IBinder mBinder = new LocalBinder();

    /**
     * onBind hands this out so a client in the same process can reach the service object through
     * getService().
     */
    public class LocalBinder extends Binder {
        public BLEService getService() {
            return BLEService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbinding closes the GATT connection and stops the watchdog before the default unbind
        // handling runs.
        close();
        return super.onUnbind(intent);
    }

    /**
     * mContext must be set first. Returns false when the system gives no Bluetooth manager or no
     * adapter.
     */
    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) return false;
        mBluetoothAdapter = manager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        // A null or empty address is rejected before the adapter is used. A malformed address
        // (IllegalArgumentException) or a missing permission (SecurityException) also returns
        // false, and no watchdog is started in those cases.
        if (mBluetoothAdapter == null || address == null || address.equals("")) return false;
        try {
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        } catch (SecurityException | IllegalArgumentException e) {
            return false;
        }
        // The watchdog starts before the connection completes, so a device that never connects or
        // never sends data is reported as disconnected after WATCHDOG_TIMEOUT.
        startWatchdog();
        return mBluetoothGatt != null;
    }

    public void close() {
        // The interrupt ends the watchdog's sleep, so no late disconnect broadcast follows a
        // deliberate close.
        if (watchdog != null) watchdog.interrupt();
        if (mBluetoothGatt == null) return;
        try {
            // close() can throw SecurityException without Bluetooth permission, but the handle is
            // dropped either way.
            mBluetoothGatt.close();
        } catch (SecurityException ignored) {
        }
        mBluetoothGatt = null;
    }

    private void startWatchdog() {
        // Any earlier watchdog is interrupted first, so only one thread reads lastData at a time.
        // The timer is reset to now, so the first timeout is measured from the connect.
        if (watchdog != null) watchdog.interrupt();
        lastData = System.currentTimeMillis();
        watchdog = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        // The check runs every 500 ms, so a stall is noticed at a half-second step
                        // just past 5000 ms. For example, with the last data at t=0, the check at
                        // t=5000 gives 5000, which is not greater than the limit, and the check at
                        // t=5500 fires.
                        Thread.sleep(500);
                        if (System.currentTimeMillis() - lastData > WATCHDOG_TIMEOUT) {
                            broadcast(ACTION_GATT_DISCONNECTED, null);
                            // The thread sends one disconnect and ends, and only a new connect()
                            // starts another watchdog.
                            return;
                        }
                    }
                } catch (InterruptedException ignored) {
                }
            }
        });
        watchdog.start();
    }

    private void broadcast(String action, String data) {
        Intent intent = new Intent(action);
        // Limiting the intent to this app's package means only this app's receivers get it.
        intent.setPackage(getPackageName());
        if (data != null) intent.putExtra(EXTRA_DATA, data);
        sendBroadcast(intent);
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            try {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    broadcast(ACTION_GATT_CONNECTED, null);
                    // Discovery is requested only after a connect, and its result arrives later in
                    // onServicesDiscovered.
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Other states, such as connecting and disconnecting, send nothing.
                    broadcast(ACTION_GATT_DISCONNECTED, null);
                }
            } catch (SecurityException ignored) {
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery sends no ACTION_GATT_SERVICES_DISCOVERED broadcast at all.
            if (status != BluetoothGatt.GATT_SUCCESS) return;
            try {
                for (BluetoothGattService service : gatt.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        // Notifications are switched on for every characteristic that supports
                        // them, in every service, not for one chosen by UUID. Writing the CCC
                        // descriptor is what asks the device to start sending.
                        if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) continue;
                        gatt.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        if (descriptor == null) continue;
                        // From Android 13 the value is passed in the write call itself. Older
                        // versions need the value set on the descriptor before writeDescriptor.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        } else {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            } catch (SecurityException ignored) {
            }
            // This is also sent when a SecurityException cut the loop short, because the catch
            // only leaves the loop.
            broadcast(ACTION_GATT_SERVICES_DISCOVERED, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Every packet pushes the watchdog deadline forward.
            lastData = System.currentTimeMillis();
            // The bytes are read as ASCII and trimmed, which drops surrounding spaces and control
            // characters. For example, "512 498 0 72 98\n" becomes "512 498 0 72 98".
            broadcast(ACTION_DATA_AVAILABLE, new String(value, StandardCharsets.US_ASCII).trim());
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Older Android versions call this two-argument form. It reads the characteristic's
            // cached value and takes the same path as the newer form.
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }
    };
}
