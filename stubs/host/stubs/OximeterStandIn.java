/*
 * Stand-in for the Bluetooth oximeter, a device that can't be had here. Under Robolectric it plays
 * the device and the host's Bluetooth side: it grants the Bluetooth permissions (the user's yes),
 * hands bindService the real BLEService's binder, advertises an unbonded device (named "berrymed",
 * or nameless) to the app's running scan, answers connectGatt with a connection and one service
 * whose characteristic notifies, and sends packets through the GATT callback as the device does:
 * "sample sample status heart-rate SpO2" as text, two samples of a pulse wave at 200 samples a
 * second. Each beat is a systolic wave plus a reflected wave (by default half as high, 300 ms
 * later); tremor adds an 8 Hz shake of the hand, and pulse 0 gives a finger that shows no pulse.
 * lose() sends packets with a bad status, as when the finger slips out.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.telredor.iheart.iheart.recording.BLEService;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OximeterStandIn {
    public static final String ADDRESS = "00:A0:50:12:34:56";
    public static final int SAMPLES_PER_SECOND = 200;

    public final BluetoothDevice device;
    public int heartRate;
    public int spo2;
    /** Depth of each pulse, in wave units. */
    public double pulse = 50;
    /** Height of the reflected wave against the systolic one, and its delay in seconds. */
    public double reflection = 0.5;
    public double reflectionDelay = 0.3;
    /** Amplitude of an 8 Hz shake of the hand, in wave units; 0 for a still hand. */
    public double tremor = 0;

    private final BluetoothAdapter adapter;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic wave;
    private final Set<BluetoothGatt> answered = new HashSet<>();
    private BluetoothGatt connected;
    private long sample = 0;
    /** The service of the last test: its data watchdog would otherwise run on into the next one. */
    private static BLEService lastService;

    public static OximeterStandIn attach(boolean named, int heartRate, int spo2) {
        return new OximeterStandIn(named, heartRate, spo2);
    }

    private OximeterStandIn(boolean named, int heartRate, int spo2) {
        this.heartRate = heartRate;
        this.spo2 = spo2;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(ADDRESS);
        if (named) shadowOf(device).setName("berrymed");
        service = new BluetoothGattService(UUID.fromString("49535343-fe7d-4ae5-8fa9-9fafd205e455"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        wave = new BluetoothGattCharacteristic(UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        wave.addDescriptor(new BluetoothGattDescriptor(BLEService.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(wave);
        // The host binds the app's own service: the real BLEService, created as Android would.
        if (lastService != null && lastService.watchdog != null) lastService.watchdog.interrupt();
        BLEService bleService = lastService = Robolectric.buildService(BLEService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BLEService.class),
                bleService.onBind(new Intent(app, BLEService.class)));
    }

    /** What the device does while powered: advertise until connected, answer a new connection. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        if (connected != null && !shadowOf(connected).isConnected()) connected = null;
        if (connected == null) {
            // Reaches every registered scan callback whatever its filters, while Android passes a
            // result only to scans whose ScanFilters match it.
            ScanResult advert = new ScanResult(device, null, -50, System.nanoTime());
            for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advert);
            shadowOf(Looper.getMainLooper()).idle(); // the app binds BLEService, which calls connectGatt
        }
        for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
            if (answered.add(gatt)) {
                shadowOf(gatt).addDiscoverableService(service);
                gatt.connect(); // the device accepts: onConnectionStateChange(CONNECTED)
                connected = gatt;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public boolean isConnected() {
        return connected != null;
    }

    /** Sends packets of the pulse wave, two samples each. */
    public void stream(int packets) {
        for (int i = 0; i < packets; i++)
            send(Math.round(level(sample++)) + " " + Math.round(level(sample++)) + " 0 " + heartRate + " " + spo2, i);
    }

    /** Sends packets with a bad status and no wave. */
    public void lose(int packets) {
        for (int i = 0; i < packets; i++) send("0 0 1", i);
    }

    private void send(String packet, int i) {
        if (i % 20 == 0) pump();
        if (connected == null) return;
        wave.setValue(packet.getBytes(StandardCharsets.US_ASCII));
        // Notifies whether or not the app has written the descriptor, while a GATT server sends
        // notifications only once the client has enabled them there.
        shadowOf(connected).getGattCallback().onCharacteristicChanged(connected, wave, wave.getValue());
        if (i % 20 == 19) shadowOf(Looper.getMainLooper()).idle();
    }

    /** The wave as the oximeter reports it: a high level that dips with each pulse. */
    public double level(long n) {
        double period = SAMPLES_PER_SECOND * 60.0 / heartRate;
        double t = n % period;
        double systolic = Math.exp(-Math.pow((t - 0.15 * period) / (0.05 * period), 2));
        double reflected = reflection * Math.exp(-Math.pow((t - 0.15 * period - reflectionDelay * SAMPLES_PER_SECOND) / (0.06 * period), 2));
        return 80 - pulse * (systolic + reflected) + tremor * Math.sin(2 * Math.PI * 8 * n / SAMPLES_PER_SECOND);
    }
}
