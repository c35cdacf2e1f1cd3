/*
 * Runs a low-latency BLE scan with no filters and hands a single chosen device address to the
 * hosting RecordingActivity. When knownAddress is set, it waits for the device whose address
 * equals mDeviceAddress. Otherwise it takes the first unbonded device that advertises one of two
 * names and stores that address. The foundDevice flag latches on the first match, turning later
 * callbacks and StartScanner calls into no-ops until InitializeAdapter clears it. The isScanning
 * flag makes repeated start and stop calls harmless.
 */
package com.telredor.iheart.iheart.recording;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.core.app.ActivityCompat;

import com.telredor.iheart.iheart.AppController;
import com.telredor.iheart.iheart.RecordingActivity;

import java.util.List;

public class BLEScanner {
    /**
     * True once startScan has been issued, or when the scan is reported as already started. It
     * goes false after stopScan or any other scan failure.
     */
    private boolean isScanning = false;
    public Context mContext;
    /**
     * Selects the matching mode used in ProcessDevice: match by address when true, by advertised
     * name when false.
     */
    public boolean knownAddress = false;
    private boolean foundDevice = false;
    // SCANNER
    private static final int REQUEST_ENABLE_BT = 1;
    private Handler mHandler;
    private static final long SCAN_PERIOD = 20000;
    private BluetoothLeScanner mLeScanner;
    private ScanSettings scansettings;

    /**
     * In address mode this is the target, compared without regard to case. In name mode it is
     * overwritten with the address of the matched device.
     */
    public String mDeviceAddress = "";

    public BLEScanner(Context context) {

        this.foundDevice = false;
        this.mContext = context;

        mHandler = new Handler();
        scansettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

        final BluetoothManager bluetoothManager =
                (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            // On this path mLeScanner stays null, so a later startScan inside StartScanner throws,
            // the exception is caught, and isScanning stays false.
            return;
        }

        mLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
    }

    /**
     * Clears the latch, stops any running scan, and then blocks the calling thread for 200 ms
     * before starting a fresh scan.
     */
    public void InitializeAdapter(){
        this.foundDevice = false;
        StopScanner();
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        StartScanner();
    }


    public void StartScanner() {
        // Once a device has matched, no new scan starts until InitializeAdapter resets the flag.
        if (this.foundDevice) return;
        try {
            if (!this.isScanning) {
                // Above API 30 the BLUETOOTH_SCAN runtime permission is required. Without it, the
                // method asks AppController to request permissions and returns with isScanning
                // still false, so a later call can try again.
                if (Build.VERSION.SDK_INT > 30) {
                    if (ActivityCompat.checkSelfPermission(AppController.current_activity, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        AppController.checkPermissions();
                        return;
                    }
                }
                // Null filters report every advertising device, so all selection happens in
                // ProcessDevice.
                mLeScanner.startScan(null, scansettings, mLeScanCallback);
                this.isScanning = true;
            }
        } catch (Exception x) {
        }
    }

    public void StopScanner() {
        final BluetoothManager bluetoothManager =
                (BluetoothManager) this.mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null)
            return;
        // Stopping is skipped while the adapter is off, and isScanning keeps its current value.
        if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON)
            return;


        try {
            if (this.isScanning) {
                if (Build.VERSION.SDK_INT > 30) {
                    if (ActivityCompat.checkSelfPermission(AppController.current_activity, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                        AppController.checkPermissions();
                        return;
                    }
                }
                mLeScanner.stopScan(mLeScanCallback);
                this.isScanning = false;
            }
        } catch (Exception x){
        }
    }

    /**
     * The same callback instance is passed to startScan, stopScan and flushPendingScanResults,
     * because stopScan and flushPendingScanResults identify the scan by this instance.
     */
    private ScanCallback mLeScanCallback =
            new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    if (BLEScanner.this.foundDevice) return;
                    BluetoothDevice device = result.getDevice();
                    ProcessDevice(device);
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                    if (BLEScanner.this.foundDevice) return;
                    for (int i = 0; i < results.size(); i++) {
                        BluetoothDevice device = results.get(i).getDevice();
                        ProcessDevice(device);
                        // Stops checking the rest of the batch as soon as one device matches.
                        if (BLEScanner.this.foundDevice) return;
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                    // This code means a scan with this callback is already running, so the scan is
                    // marked active rather than restarted.
                    if (errorCode == ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
                        BLEScanner.this.isScanning = true;
                        return;
                    }
                    BLEScanner.this.isScanning = false;
                    // Any other failure: ask the activity to restart the connection.
                    try {
                        ((RecordingActivity)BLEScanner.this.mContext).restartConnection();
                    } catch (Exception x){

                    }
                }

                private void ProcessDevice(BluetoothDevice device){

                    if (BLEScanner.this.knownAddress){
                        if (mDeviceAddress.equalsIgnoreCase(device.getAddress())) {
                            BLEScanner.this.foundDevice = true;
                            // Stopping before the flush matters: the flushed results re-enter this
                            // callback, and they return at once because foundDevice is already
                            // true.
                            StopScanner();

                            if (Build.VERSION.SDK_INT > 30) {
                                if (ActivityCompat.checkSelfPermission(AppController.current_activity, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                                    AppController.checkPermissions();
                                    return;
                                }
                            }

                            mLeScanner.flushPendingScanResults(mLeScanCallback);

                            ((RecordingActivity)BLEScanner.this.mContext).SetDeviceAddress(mDeviceAddress);
                        }
                    } else {
                        // In name mode, devices that advertise no name can never match.
                        if (device.getName() == null) return;

                        if ("iHeart".equalsIgnoreCase(device.getName()) || "berrymed".equalsIgnoreCase(device.getName())) {
                            int state = device.getBondState();
                            // Only a device with BOND_NONE is taken, so one that is already bonded
                            // or still bonding is ignored. The foundDevice check keeps a single
                            // device winning.
                            if (!BLEScanner.this.foundDevice && state == BluetoothDevice.BOND_NONE) {
                                BLEScanner.this.foundDevice = true;
                                StopScanner();
                                mLeScanner.flushPendingScanResults(mLeScanCallback);

                                mDeviceAddress = device.getAddress();
                                // Stores the address under the "oximeter" key in
                                // AppController.data before the activity is told about it.
                                AppController.data.putStringValue("oximeter", mDeviceAddress);

                                ((RecordingActivity)BLEScanner.this.mContext).SetDeviceAddress(mDeviceAddress);


                            }
                        }
                    }
                }
            };

}
