/*
 * Runs the live pulse-recording screen: it connects to a BLE oximeter through BLEScanner and a
 * bound BLEService, takes their broadcasts in mGattUpdateReceiver, and plots a normalised,
 * FIR-filtered waveform in a GraphView. Each data packet carries two samples and advances count by
 * two. After a warm-up the screen counts down and starts recording, either on its own or when the
 * user asks, and collects 6000 samples with heart-rate and SpO2 readings. DoneRecording inverts
 * the samples and runs them through SignalAnalysis, then either saves a SessionData or shows a
 * quality dialog. Connection state (isConnecting, the receiver registration and the service
 * binding) is shared by the connect, restart and stop methods. A lost signal or a GATT disconnect
 * resets the graph and the connection.
 */
package com.telredor.iheart.iheart;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.telredor.iheart.iheart.data.SessionData;
import com.telredor.iheart.iheart.recording.BLEScanner;
import com.telredor.iheart.iheart.recording.BLEService;
import com.telredor.iheart.iheart.recording.CountDownView;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

/**
 * Most fields are public and are read and written by the receiver, the service callback and the
 * dialog handlers, all of which drive the same state; onCreate stores the instance in
 * AppController.recording_activity.
 */
public class RecordingActivity extends AppCompatActivity {

    /**
     * Stays null when there is no BluetoothManager; stopBle, startBle and SetDeviceAddress all
     * check for null before touching it.
     */
    public BluetoothAdapter mBluetoothAdapter;
    /**
     * The empty string means no device was chosen in this screen, so StartConnection falls back to
     * the address stored under "oximeter".
     */
    public String mDeviceAddress = "";
    /**
     * Set in onServiceConnected and nulled on disconnect; calls on it sit in try blocks, so a null
     * service is absorbed.
     */
    public BLEService mBluetoothLeService;
    public BLEScanner scanner;

    private static final int REQUEST_ENABLE_BT = 1;

    /**
     * Newest-first history for filter(); it keeps exactly 410 entries because each call removes
     * one and inserts one.
     */
    public ArrayList<Double> filterWindow;
    /**
     * Holds 201 taps; filter() mirrors them around index 200 to weight 401 window positions.
     */
    public double[] coeff;
    /**
     * Counts consecutive packets whose third field is not "0"; more than 8 in a row triggers a
     * one-time reset.
     */
    public int zeroCount = 0;
    /**
     * Stream position in samples: Init sets it to -200 and each packet adds 2, so the first 100
     * packets after a reset are counted but not drawn or recorded.
     */
    public int count = 0;
    /**
     * Counts filtered samples beyond the outer readjust bounds since the last rescale; above 100
     * it forces a rescale.
     */
    public int readjust = 0;

    public boolean isRecording = false;
    /**
     * Guards StartConnection so it runs once until GATT connects or restartConnection or
     * StopConnection clears it.
     */
    public boolean isConnecting = false;
    /**
     * Keeps the lost-signal reset from repeating until a packet with third field "0" arrives.
     */
    public boolean hasLostSignal = false;

    /**
     * Gets two entries per packet while recording; reaching 6000 ends the recording.
     */
    public ArrayList<Double> recordedData;
    /**
     * Gets one entry per recordedData entry, but only from packets with five fields, so it can be
     * shorter than recordedData.
     */
    public ArrayList<Double> recordedHR;
    public ArrayList<Double> recordedO2;
    /**
     * Created by DoneRecording; SaveRecording reads its AOPWV and PhysAge, so it must run after an
     * analysis.
     */
    public SignalAnalysis signal;

    /**
     * Range of filtered samples seen since the last thousand-mark rescale; it sets the graph's y
     * bounds.
     */
    public double minValue, maxValue;
    /**
     * Outer bounds placed a further 10% of the span beyond minValue and maxValue; crossings are
     * counted in readjust.
     */
    public double minValueReAdjust, maxValueReAdjust;
    /**
     * Raw value[0] extremes since count reached 0, used by filter() to normalise each sample.
     */
    public double minRawValue, maxRawValue;

    private CountDownView countdown;

    /**
     * The system prompt to enable Bluetooth on API 33+, used by startBle() and SetDeviceAddress().
     * It is registered while the screen is created, as the result API requires. The result
     * callback ignores the user's choice, so a refusal is not acted on here.
     */
    private final ActivityResultLauncher<Intent> enableBluetoothLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                }
            });

    /**
     * The steps run in order: set up the graph, clear the filter, register the receiver, cycle
     * Bluetooth, then open the instruction screen on top.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppController.recording_activity = this;
        setContentView(R.layout.livestream);
        scanner = new BLEScanner(this);
        // The graph is still null here, so this only zeroes count and makes a series; Init then
        // replaces both and sets count to -200.
        OpenPopup();

        Init();
        initFilter();
        // initBLE registers the receiver and gets the adapter. restartConnection then unregisters
        // and re-registers that receiver, and its service teardown steps fail quietly because
        // nothing is bound yet.
        initBLE();
        restartConnection();

        // On API 33+ this connects directly as well; if restartConnection already called
        // StartConnection, isConnecting makes this call a no-op.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
        {
            StartConnection();
        }

        // The instruction screen opens above this one, while this activity keeps receiving and
        // counting packets.
        Intent myIntent = new Intent(this, Instruction3Activity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        this.startActivity(myIntent);
    }
    /**
     * Because StartRecording toggles, confirming while a recording runs stops it and sends it to
     * DoneRecording.
     */
    public void skip(final View view)
    {
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.skip))
                .setMessage(getResources().getString(R.string.skipconfirm))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getResources().getString(R.string.skip), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {
                    StartRecording(view);
                }})
                .setNegativeButton(getResources().getString(R.string.dontskip), null).show();
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        // Stops the scanner and drops the receiver, the service binding and the GATT connection
        // before the activity goes away.
        StopConnection();
        super.onDestroy();
    }

    public void ShowHomepage(View v) { AppController.ShowHomepage();}

    public void setHR(String value)
    {
        TextView hrText = findViewById(R.id.hrView);
        hrText.setText(value);
    }
    public void setO2(String value)
    {
        TextView o2Text = findViewById(R.id.o2View);
        o2Text.setText(value);
    }
    public void setTime(int value)
    {
        countdown.setTime(value);
    }
    /**
     * The receiver passes count/200 here every 200 count units while not recording. At 120 it
     * starts recording by itself; otherwise it shows 120 minus the value as mm:ss, so 45 gives 75,
     * then "01:15".
     */
    public void setWaitTime(int value)
    {
        if (value == 120)
        {
            StartRecording(null);
            return;
        }
        // A value of 0 or less keeps the full "02:00".
        String time = "02:00";
        if (value > 0)
        {
            int waitTime = 120-value;
            int minutes = waitTime/60;
            int seconds = waitTime - minutes*60;
            String sSeconds = seconds > 9 ? "" + seconds : "0" + seconds;
            // A single leading "0" is enough, since the minutes part is at most 2.
            time = "0" + minutes + ":" + sSeconds;
        }
        TextView timeText = findViewById(R.id.textView24);
        timeText.setText(time);
    }

    /**
     * Shown when the analysis sets a fail flag. The Restart button only dismisses the dialog,
     * while the Save button stores the result anyway through SaveRecording, using the signal that
     * DoneRecording built.
     */
    public void failedRecording(final double heartRate, final double spo2, final double[] beats, final ArrayList<Integer> rawRef)
    {
        String messages = "";
        messages += getResources().getString(R.string.iHeart_is_having_trouble_recording_your_pulse_signal_);
        messages+="\n";
        messages += getResources().getString(R.string.To_improve_the_signal_quality);
        messages+="\n";
        messages += getResources().getString(R.string.Make_sure_the_oximeter_is_properly_placed_over_your_finger);
        messages+="\n";
        messages += getResources().getString(R.string.To_avoid_motion_sit_comfortably);
        messages+="\n";
        messages += getResources().getString(R.string.Place_the_iheart_device_and_your_hand_on_your_thigh_or_a_table);
        messages+="\n";
        messages += getResources().getString(R.string.Warm_your_fingers_if_they_are_cold_to_increase_blood_flow);

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.Recording_quality))
                .setMessage(messages)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(getResources().getString(R.string.Restart_recording), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {}})
                .setNegativeButton(getResources().getString(R.string.Save_it_anyways), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        SaveRecording(heartRate, spo2, beats, rawRef);
                    }
                }).show();
        // Passes the same -1 that StartRecording uses when a recording is stopped by hand.
        countdown.setTime(-1f);
    }

    /**
     * Unlike failedRecording, this offers no save; its only button dismisses the dialog.
     */
    public void badRecording()
    {
        String messages = "";
        messages += getResources().getString(R.string.iHeart_is_having_trouble_recording_your_pulse_signal_);
        messages+="\n";
        messages += getResources().getString(R.string.To_improve_the_signal_quality);
        messages+="\n";
        messages += getResources().getString(R.string.Make_sure_the_oximeter_is_properly_placed_over_your_finger);
        messages+="\n";
        messages += getResources().getString(R.string.To_avoid_motion_sit_comfortably);
        messages+="\n";
        messages += getResources().getString(R.string.Place_the_iheart_device_and_your_hand_on_your_thigh_or_a_table);
        messages+="\n";
        messages += getResources().getString(R.string.Warm_your_fingers_if_they_are_cold_to_increase_blood_flow);

        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.Recording_quality))
                .setMessage(messages)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(getResources().getString(R.string.Restart_recording), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int whichButton) {}}).show();
        countdown.setTime(-1f);
    }

    public GraphView graph;
    /**
     * Filled by the receiver once count passes 1000; Init and OpenPopup replace it with a new
     * series.
     */
    public LineGraphSeries<DataPoint> mSeries;

    /**
     * Resets the stream position and rebuilds the plot: one series drawn in the border colour
     * until StartRecording switches its paint, an x window of 0 to 1000 and a y window of 0 to 1,
     * with the axis labels hidden.
     */
    public void Init()
    {
        // The negative start makes the receiver skip 100 packets before drawing, which overrides
        // the 0 that OpenPopup set.
        count = -200;
        zeroCount = 0;
        countdown = findViewById(R.id.countdown);

        graph = findViewById(R.id.graph);
        // Removing the old series first keeps a repeated Init after a disconnect from stacking
        // several series on the graph.
        graph.removeAllSeries();

        mSeries = new LineGraphSeries<>();
        graph.addSeries(mSeries);
        graph.getViewport().setXAxisBoundsManual(true);
        graph.getViewport().setMinX(0);
        graph.getViewport().setMaxX(1000);

        graph.getViewport().setYAxisBoundsManual(true);
        graph.getViewport().setMinY(0);
        graph.getViewport().setMaxY(1);

        Paint gline = new Paint();
        gline.setStyle(Paint.Style.STROKE);
        gline.setStrokeWidth(4f);
        gline.setColor(ContextCompat.getColor(this, R.color.graphBorder));
        gline.setAntiAlias(true);

        mSeries.setCustomPaint(gline);

        graph.getGridLabelRenderer().setGridStyle(GridLabelRenderer.GridStyle.HORIZONTAL);
        graph.getGridLabelRenderer().setHorizontalLabelsVisible(false);
        graph.getGridLabelRenderer().setVerticalLabelsVisible(false);
        graph.getGridLabelRenderer().setGridColor(ContextCompat.getColor(this, R.color.graphBG));
        graph.getGridLabelRenderer().setNumHorizontalLabels(2);
        graph.getGridLabelRenderer().setNumVerticalLabels(4);
        graph.getGridLabelRenderer().setHighlightZeroLines(false);
        graph.getGridLabelRenderer().invalidate(true,true);
    }

    /**
     * Invalidates after each bound so the horizontal grid is redrawn for the new range.
     */
    public void setGraphY(double minY, double maxY)
    {
        graph.getViewport().setMinY(minY);
        graph.getGridLabelRenderer().invalidate(true,true);
        graph.getViewport().setMaxY(maxY);
        graph.getGridLabelRenderer().invalidate(true,true);
    }
    /**
     * The window follows the count field: the receiver calls this when count is a multiple of
     * 1000, so at count 3000 the view shows 3000 to 4000.
     */
    public void setGraphX(int minX, int maxX)
    {

        graph.getViewport().setMinX(count);
        graph.getViewport().setMaxX(count+1000);
    }


    /**
     * Each teardown step sits in its own try, so a null service or an unregistered receiver does
     * not stop the rest. The receiver is then registered again and the adapter is cycled.
     */
    public void restartConnection()
    {
        try
        {
            mBluetoothLeService.watchdog.interrupt();
        }catch (Exception ignored){}
        try{
            if (mGattUpdateReceiver != null) {
                unregisterReceiver(mGattUpdateReceiver);
            }
        }catch (Exception ignored){}
        try{
            if (mServiceConnection != null) {
                unbindService(mServiceConnection);
            }
        }catch (Exception ignored){}
        try{mBluetoothLeService.close();}catch (Exception ignored){}

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Runtime-registered receivers must say whether they are exported on API 33+.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
        // Cleared before stopBle so that a false result below can only mean no adapter or an
        // adapter that is off.
        isConnecting = false;

        // If stopBle disabled the adapter, the STATE_OFF broadcast calls startBle, and STATE_ON
        // then calls StartConnection. If it returned false, startBle tries to switch the adapter
        // on. On API 33+ StartConnection is also called directly.
        if (!stopBle())
            startBle();
        else
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            StartConnection();
    }

    /**
     * Does the same teardown as restartConnection and also stops the scanner, but registers
     * nothing again, so no further broadcasts reach this screen.
     */
    public void StopConnection()
    {
        scanner.StopScanner();
        try
        {
            mBluetoothLeService.watchdog.interrupt();
        }catch (Exception e){}
        try{
            if (mGattUpdateReceiver != null) {
                unregisterReceiver(mGattUpdateReceiver);
            }
        }catch (Exception e){}
        try{
            if (mServiceConnection != null) {
                unbindService(mServiceConnection);
            }
        }catch (Exception e){}
        try{mBluetoothLeService.close();}catch (Exception e){}
        isConnecting = false;
    }

    /**
     * The receiver is registered first so that adapter state changes are caught. With no
     * BluetoothManager the adapter stays null, and stopBle and startBle then return false.
     */
    public void initBLE()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
            return;
        mBluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Returns false when connecting, without an adapter or with the adapter off. Otherwise it
     * returns true even if disable() threw and the permission dialog was shown instead. A missing
     * permission is requested, but the disable is still attempted.
     */
    public boolean stopBle()
    {
        if (isConnecting || mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                AppController.checkPermissions();
            }
            try {
                mBluetoothAdapter.disable();
            } catch (Exception e) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Bluetooth Permission");
                alertDialog.setMessage("This app needs the Bluetooth permissions in order to establish connection between your android device and the iHeart oximeter via BLE.\n\n Please Allow Location Usage \"While app is in use\"");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Continue",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppController.checkPermissions();
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        }
        return true;
    }
    /**
     * The mirror of stopBle: it returns false when connecting, without an adapter or with the
     * adapter already on. On API 33+ it asks through the system prompt, on older versions it calls
     * enable() directly.
     */
    public boolean startBle()
    {
        if (isConnecting || mBluetoothAdapter == null || mBluetoothAdapter.isEnabled()) {
            return false;
        } else {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                AppController.checkPermissions();
            }
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    Intent enableBtIntent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBluetoothLauncher.launch(enableBtIntent);
                }else
                    mBluetoothAdapter.enable();
            } catch (Exception e) {
                AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Bluetooth Permission");
                alertDialog.setMessage("This app needs the Bluetooth permissions in order to establish connection between your android device and the iHeart oximeter via BLE.\n\n Please Allow Location Usage \"While app is in use\"");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Continue",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                AppController.checkPermissions();
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        }
        return true;
    }

    /**
     * Bound in SetDeviceAddress. Once connected it hands the service the scanner's context and
     * connects to mDeviceAddress, but only if initialize() succeeds.
     */
    public final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((BLEService.LocalBinder) service).getService();
            mBluetoothLeService.mContext = scanner.mContext;
            if (!mBluetoothLeService.initialize()) {
                return;
            }else
                mBluetoothLeService.connect(mDeviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With the field null, the try-wrapped close and watchdog calls elsewhere fail
            // quietly.
            mBluetoothLeService = null;
        }
    };

    /**
     * Drives the whole screen: adapter on and off events finish the Bluetooth cycle, GATT events
     * update the connection state, and data packets feed the graph, the countdowns and the
     * recording.
     */
    public final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.e("mGattUpdateReceiver", action);

            if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
            {
                // The ERROR default matches neither branch, so an intent without a state is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                if (state == BluetoothAdapter.STATE_ON) {
                    StartConnection();
                }else if (state == BluetoothAdapter.STATE_OFF)
                {
                    try {
                        // Blocks the receiving thread for 100 ms before asking to re-enable the
                        // adapter that stopBle switched off.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    startBle();
                }
            }else if (BLEService.ACTION_GATT_CONNECTED.equals(action)) {
                // Clearing the guard lets a later restart or StartConnection connect again.
                isConnecting = false;
            } else if (BLEService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // A GATT disconnect resets the graph, with a new series on it, and reconnects from
                // scratch.
                OpenPopup();
                Init();
                restartConnection();
            } else if (BLEService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {

            } else if (BLEService.ACTION_DATA_AVAILABLE.equals(action)) {
                // A packet holds space-separated fields: value[0] and value[1] are samples,
                // value[2] is checked against "0", and value[3] and value[4] go to the heart-rate
                // and SpO2 views when all five are present. At least three fields are needed for
                // the checks below.
                String rawValue=intent.getStringExtra(BLEService.EXTRA_DATA);
                String[] value = rawValue.split(" ");
                Log.e("BLE", "Value  "+value);

                // The readings are shown only for five-field packets whose fourth field is below
                // 200.
                if (value.length == 5 && Integer.valueOf(value[3])<200)
                {
                    setHR(value[3]);
                    setO2(value[4]);
                }

                // A third field other than "0" extends the run; a "0" ends the run and re-arms the
                // lost-signal reset.
                if (!value[2].equalsIgnoreCase("0"))
                {
                    zeroCount++;
                }else
                {
                    zeroCount = 0;
                    hasLostSignal = false;
                }
                // The ninth such packet in a row resets the graph, sets count to -200, clears the
                // filter history and restarts the connection once. While the run lasts, packets
                // are dropped and count does not advance.
                if (zeroCount > 8)
                {
                    if (!hasLostSignal) {
                        OpenPopup();
                        count = -200;
                        Init();
                        initFilter();
                        restartConnection();
                        hasLostSignal = true;
                    }

                }else {
                    // A negative count means warm-up: the packet is skipped, but count still moves
                    // on by 2.
                    if (count >= 0)
                    {
                        double sample = Double.parseDouble(value[0]);
                        if (count == 0)
                        {
                            // The first sample seeds the raw extremes; with a zero range, filter()
                            // leaves that sample un-normalised.
                            minRawValue = sample;
                            maxRawValue = sample;
                        }
                        if (sample < minRawValue)
                            minRawValue = sample;
                        if (sample > maxRawValue)
                            maxRawValue = sample;

                        // Only value[0] is filtered and plotted; value[1] is used only in the
                        // recorded data below.
                        sample = filter(sample);

                        // add sample and update graph
                        if (count > 1000)
                            mSeries.appendData(new DataPoint(count, sample), false, 1000);

                        // Opens the fourth instruction screen when count reaches 400, which
                        // happens once per reset because count only takes even values.
                        UpdatePopup();

                        // check min max bounds

                        if (count == 0)
                        {
                            // Seeds the display range from the first filtered sample.
                            minValue = sample;
                            maxValue = sample;
                        }
                        if (sample < minValue)
                            minValue = sample;
                        // Crossings of the outer bounds are counted only after 1000, once the
                        // first rescale has set those bounds.
                        if (count > 1000 && sample < minValueReAdjust)
                            readjust++;
                        if (sample > maxValue)
                            maxValue = sample;
                        if (count > 1000 && sample > maxValueReAdjust)
                            readjust++;

                        // readjust if necessary
                        if ((count % 1000) == 0 || readjust > 100) {
                            double dif = (maxValue - minValue) * 0.1;
                            minValue = minValue - dif;
                            minValueReAdjust = minValue - dif;
                            maxValue = maxValue + dif;
                            maxValueReAdjust = maxValue + dif;
                            setGraphY(minValue, maxValue);

                            // At thousand marks the x window also moves and the extremes restart
                            // from the current sample, so the next rescale covers only the latest
                            // 1000 count units.
                            if ((count % 1000) == 0) {
                                setGraphX(count, count + 1000);

                                minValue = sample;
                                maxValue = sample;
                            }
                            readjust = 0;
                        }


                        if (isRecording) {
                            // The raw first sample is stored unfiltered, together with the
                            // readings when the packet has five fields.
                            recordedData.add(Double.parseDouble(value[0]));
                            if (value.length == 5) {
                                recordedHR.add(Double.parseDouble(value[3]));
                                recordedO2.add(Double.parseDouble(value[4]));
                            }
                            // Once the size reaches 6000, the countdown is set to 0 and
                            // DoneRecording is posted 100 ms later. Packets arriving in between
                            // are still added, but DoneRecording reads only the first 6000
                            // samples.
                            if (recordedData.size() == 6000)
                            {
                                setTime(0);
                                //show finishing page
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        DoneRecording();
                                    }
                                }, 100);
                            }
                        }
                        if (isRecording) {
                            // The second sample of the packet is recorded as well, so each packet
                            // adds two samples and 3000 packets fill a recording.
                            recordedData.add(Double.parseDouble(value[1]));
                            if (value.length == 5) {
                                recordedHR.add(Double.parseDouble(value[3]));
                                recordedO2.add(Double.parseDouble(value[4]));
                            }
                            if (recordedData.size() == 6000)
                            {
                                setTime(0);
                                //show finishing page
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        DoneRecording();
                                    }
                                }, 100);
                            }
                        }


                        if (isRecording)
                        {
                            // While recording, the countdown shows 30 minus the number of
                            // 200-sample blocks, so 1200 samples show 24 and 6000 show 0. Before
                            // recording, the wait display updates every 200 count units, which is
                            // every 100 packets.
                            if (recordedData.size() % 200 == 0)
                                setTime(30-recordedData.size()/200);
                        }else
                        {
                            if (count % 200 == 0)
                                setWaitTime(count/200);
                        }

                    }
                    // Advances by 2 to match the two samples in each packet.
                    count += 2;
                }
            }
        }
    };


    /**
     * Analyses the recording. Fewer than the 6000 samples the analysis reads is reported as bad
     * without analysis.
     */
    public void DoneRecording()
    {
        // Cleared first so that packets arriving during the analysis are no longer recorded.
        isRecording = false;
        setTime(0);
        if (recordedData.size() < 6000)
        {
            badRecording();
            return;
        }
        signal = new SignalAnalysis();

        // Each sample becomes 1 minus its value before filtering.
        ArrayList<Double> invertedData = new ArrayList<>();
        double HRImport = 0;
        double O2Import = 0;
        // There are fewer readings than samples when some packets lacked five fields.
        int recordCount = recordedHR.size();
        for (int n = 0; n < 6000; n++)
        {
            invertedData.add(1d-recordedData.get(n));
            if (n < recordCount)
            {
                HRImport += recordedHR.get(n);
                O2Import += recordedO2.get(n);
            }
        }

        // Sums the readings at indices below both 6000 and recordCount, then divides by
        // recordCount. With no five-field packets, both values stay 0 and are passed on as 0.
        if (recordCount > 0)
        {
            HRImport = HRImport / recordCount;
            O2Import = O2Import / recordCount;
        }

        // A fixed pipeline: FIR filter, getCurve, then four chained first derivatives, each step
        // taking the previous result.
        double[] filteredData = signal.FIR(invertedData);

        double[] CurveData = signal.getCurve(filteredData);
        double[] Curve1 = signal.getFirstDerivative(CurveData);
        double[] Curve2 = signal.getFirstDerivative(Curve1);
        double[] Curve3 = signal.getFirstDerivative(Curve2);
        double[] Curve4 = signal.getFirstDerivative(Curve3);

        // ref comes from findMinimum on the first derivative and the mean heart rate; cleanPulses
        // then takes the fourth, third and first derivatives with that ref to produce r2, which is
        // saved.
        ArrayList<Integer> ref = signal.findMinimum(Curve1, HRImport);
        ArrayList<Integer> r2 = signal.cleanPulses(Curve4, Curve3, Curve1, HRImport, ref);

        // Three outcomes: no fail flag and a positive PhysAge saves the result; no flag but
        // PhysAge of 0 or less shows badRecording; any flag opens failedRecording, which still
        // lets the user save.
        if (!signal.failRef && !signal.failTiming) {
            if (signal.PhysAge > 0) {
                SaveRecording(HRImport, O2Import, CurveData, r2);
            }
            else
                badRecording();
        }
        else
            failedRecording(HRImport, O2Import, CurveData, r2);
    }


    /**
     * Builds a session for the current profile from the averages, the curve data and the pulse
     * indices, and reads AOPWV and PhysAge from signal, so an analysis must have run first. The
     * session id is -1 before save(); whatever id the session holds afterwards is passed to
     * setCurrentSession before the results screen opens.
     */
    public void SaveRecording(double HRImport, double O2Import, double[] data, ArrayList<Integer> ref)
    {
        SessionData session = new SessionData();
        session.profileId = AppController.currentProfile.profileId;
        session.profileServerId = AppController.currentProfile.serverId;
        session.sessionId = -1;
        session.type = "internalage";
        // The averages are rounded to whole numbers, so 72.5 becomes 73.
        session.hr = (int) Math.round(HRImport);
        session.spo = (int) Math.round(O2Import);
        session.data = data;
        session.ref = ref;
        session.aopwv = signal.AOPWV;
        session.internalAge = signal.PhysAge;
        session.date = new Date();
        // The day key uses the full month name and a two-digit day, joined by an underscore.
        session.day = DateFormat.format("MMMM_dd", session.date).toString();

        session.save();

        AppController.setCurrentSession(session.sessionId);
        AppController.ShowResults();
    }


    /**
     * Toggles recording. A second call stops it early; DoneRecording reports a short recording as bad.
     */
    public void StartRecording(View v)
    {
        if (!isRecording)
        {
            // Switches the series from the border colour set in Init to the line colour while
            // recording.
            Paint gline = new Paint();
            gline.setStyle(Paint.Style.STROKE);
            gline.setStrokeWidth(4f);
            gline.setColor(ContextCompat.getColor(this, R.color.graphLine));
            gline.setAntiAlias(true);

            mSeries.setCustomPaint(gline);

            findViewById(R.id.linearLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.start_recording2).setVisibility(View.VISIBLE);
            findViewById(R.id.textView23).setVisibility(View.INVISIBLE);
            findViewById(R.id.textView24).setVisibility(View.INVISIBLE);
            findViewById(R.id.start_recording3).setVisibility(View.INVISIBLE);

            // New lists on each start, so a recording never mixes with samples from an earlier
            // run.
            recordedData = new ArrayList<>();
            recordedHR = new ArrayList<>();
            recordedO2 = new ArrayList<>();
            isRecording = true;
            // Starts at 30, matching the 30 minus size/200 display in the receiver.
            countdown.setTime(30f);
        }else
        {
            // A manual stop. DoneRecording still runs, and with fewer than 6000 samples it reports
            // a bad recording.
            isRecording = false;
            countdown.setTime(-1f);
            //show finishing page
            DoneRecording();
        }
    }

    /**
     * Every call in this class is followed by Init, which sets count to -200 and attaches a new
     * series, so the series made here is replaced. On the first call from onCreate the graph is
     * still null.
     */
    public void OpenPopup()
    {
        count = 0;
        mSeries = new LineGraphSeries<>();
        if (graph != null)
        {
            graph.getViewport().setMinX(0);
            graph.getViewport().setMaxX(1000);
        }
    }
    /**
     * Runs once per packet after warm-up; count only takes even values, so 400 is reached once per
     * reset.
     */
    public void UpdatePopup()
    {
        if (count == 400) {
            AppController.ShowInstruction4();
        }
    }



    /**
     * Asks for Bluetooth if the adapter is off, then drops the current binding and receiver,
     * stores the address under "oximeter" for later StartConnection calls, binds the service
     * (whose callback connects to this address) and registers the receiver again.
     */
    public void SetDeviceAddress(String newAddress)
    {
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)
                {
                    AppController.checkPermissions();
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    Intent enableBtIntent = new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    enableBluetoothLauncher.launch(enableBtIntent);
                }else
                    mBluetoothAdapter.enable();
            }
        try{
        // Each step is wrapped in a try, so an unregistered receiver or an unbound service is
        // skipped quietly.
        if (mGattUpdateReceiver != null)
        {
            unregisterReceiver(mGattUpdateReceiver);
        }}catch (Exception e){}
        try{
        if (mServiceConnection != null)
        {
            unbindService(mServiceConnection);
        }}catch (Exception e){}

        mDeviceAddress = newAddress;
        AppController.data.putStringValue("oximeter", newAddress);

        Intent gattServiceIntent = new Intent(this, BLEService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected then
        // connects it to mDeviceAddress.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // Not exported: the GATT actions come only from this app's BLEService.
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        }else {
            registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
    }

    /**
     * Adds the adapter's state-change action next to the four service actions, so one receiver
     * handles both the Bluetooth off and on cycle and the GATT data.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BLEService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BLEService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BLEService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return intentFilter;
    }

    /**
     * Runs only while not already connecting. It picks an address for the scanner: the one set in
     * this screen, otherwise the stored "oximeter" value unless that is "" or "null"; with
     * neither, knownAddress stays false. It then starts the scanner.
     */
    public void StartConnection()
    {
        if (isConnecting)
            return;
        isConnecting = true;

        if (mDeviceAddress.equalsIgnoreCase("")) {
            scanner.knownAddress = false;
            scanner.mDeviceAddress = "";
            if (!Objects.equals(AppController.data.getStringValue("oximeter"), "") && !Objects.equals(AppController.data.getStringValue("oximeter"), "null")) {
                scanner.mDeviceAddress = AppController.data.getStringValue("oximeter");
                scanner.knownAddress = true;
            }
        }else {
            scanner.knownAddress = true;
            scanner.mDeviceAddress = mDeviceAddress;
        }
        scanner.InitializeAdapter();
    }


    /**
     * Normalises the raw sample by the running raw extremes, replaces extreme values, pushes the
     * result into the window and returns the weighted sum around window index 200. Because of that
     * centre, each output reflects the input from 200 calls earlier.
     */
    public double filter (double currentSample)
    {
        double sample = currentSample;
        // The minimum maps to -2 and the maximum to -6. For example, with min 100 and max 300, a
        // sample of 200 gives -400/200 - 2 = -4.
        if (maxRawValue-minRawValue > 0)
            sample = (((sample - minRawValue)*-4)/(maxRawValue-minRawValue)) -2;

        // out-of-range samples are replaced by the most recent window value
        if (sample < -10000 || sample > 10000)
        {
            // An out-of-range value is replaced by the newest window value; the window always has
            // 410 entries, so index 0 exists.
            sample = filterWindow.get(0);
        }
        // The oldest entry is dropped and the newest inserted at index 0, so window index k holds
        // the sample from k calls ago.
        filterWindow.remove(filterWindow.size()-1);
        filterWindow.add(0,sample);

        // A symmetric filter centred on window index 200, as in SignalAnalysis.FIR: indices
        // 200-n and 200+n both receive coeff[200-n]; index 200 receives coeff[200].
        sample = coeff[200] * filterWindow.get(200);
        // Only window indices 0 to 400 enter the sum; the remaining entries just pad the history.
        for (int n = 1; n < 201; n++)
        {
            sample += coeff[200-n] * filterWindow.get(200-n);
            sample += coeff[200-n] * filterWindow.get(200+n);
        }
        return sample;
    }

    /**
     * Fills the window with zeros, so the first outputs after a reset are partly built from those
     * zeros. The receiver calls it again on signal loss to clear the history.
     */
    public void initFilter()
    {
        filterWindow = new ArrayList<>();
        for (int n = 0; n < 410; n++)
        {
            filterWindow.add(0d);
        }
        // Only half of the symmetric taps are stored, with index 200 as the centre weight;
        // filter() applies each tap on both sides.
        coeff = new double[201];
        coeff[  0]= -7.4839142703e-05;
        coeff[  1]= -0.000198351561782;
        coeff[  2]= -0.00015421736223;
        coeff[  3]= -3.912313788e-06;
        coeff[  4]= 4.2489063358e-05;
        coeff[  5]= -8.4715814639e-05;
        coeff[  6]= -0.000215124221796;
        coeff[  7]= -0.000169885934849;
        coeff[  8]= -1.0845540179e-05;
        coeff[  9]= 3.8869178733e-05;
        coeff[ 10]= -9.8241500436e-05;
        coeff[ 11]= -0.000240572500146;
        coeff[ 12]= -0.000192592904467;
        coeff[ 13]= -1.8865017649e-05;
        coeff[ 14]= 3.596574304e-05;
        coeff[ 15]= -0.000116282149885;
        coeff[ 16]= -0.000275906078897;
        coeff[ 17]= -0.000223412902289;
        coeff[ 18]= -2.8609024869e-05;
        coeff[ 19]= 3.3281191632e-05;
        coeff[ 20]= -0.000139682152775;
        coeff[ 21]= -0.000322319600616;
        coeff[ 22]= -0.000263398958338;
        coeff[ 23]= -4.0678613899e-05;
        coeff[ 24]= 3.0362595118e-05;
        coeff[ 25]= -0.000169248868595;
        coeff[ 26]= -0.000380979101562;
        coeff[ 27]= -0.000313568303615;
        coeff[ 28]= -5.562094029e-05;
        coeff[ 29]= 2.6819179197e-05;
        coeff[ 30]= -0.000205737352329;
        coeff[ 31]= -0.000453009213526;
        coeff[ 32]= -0.000374888804762;
        coeff[ 33]= -7.3912595045e-05;
        coeff[ 34]= 2.2340027656e-05;
        coeff[ 35]= -0.000249835530791;
        coeff[ 36]= -0.000539481495234;
        coeff[ 37]= -0.00044826635365;
        coeff[ 38]= -9.594311928e-05;
        coeff[ 39]= 1.6711838103e-05;
        coeff[ 40]= -0.000302150080325;
        coeff[ 41]= -0.000641404275426;
        coeff[ 42]= -0.000534533545653;
        coeff[ 43]= -0.000121998858771;
        coeff[ 44]= 9.836636958e-06;
        coeff[ 45]= -0.000363193248838;
        coeff[ 46]= -0.000759714414251;
        coeff[ 47]= -0.000634439992519;
        coeff[ 48]= -0.000152247282339;
        coeff[ 49]= 1.749410294e-06;
        coeff[ 50]= -0.000433370853183;
        coeff[ 51]= -0.000895271420134;
        coeff[ 52]= -0.000748644630388;
        coeff[ 53]= -0.000186721843887;
        coeff[ 54]= -7.364326738e-06;
        coeff[ 55]= -0.000512971666902;
        coeff[ 56]= -0.001048854399443;
        coeff[ 57]= -0.000877710403187;
        coeff[ 58]= -0.000225307410303;
        coeff[ 59]= -1.7150912918e-05;
        coeff[ 60]= -0.000602158393687;
        coeff[ 61]= -0.00122116237121;
        coeff[ 62]= -0.001022101729826;
        coeff[ 63]= -0.000267726203411;
        coeff[ 64]= -2.7070655315e-05;
        coeff[ 65]= -0.000700960398716;
        coeff[ 66]= -0.00141281855612;
        coeff[ 67]= -0.001182185205278;
        coeff[ 68]= -0.000313524108946;
        coeff[ 69]= -3.6379307786e-05;
        coeff[ 70]= -0.000809268343815;
        coeff[ 71]= -0.001624379358157;
        coeff[ 72]= -0.001358234047556;
        coeff[ 73]= -0.000362057082639;
        coeff[ 74]= -4.4108354387e-05;
        coeff[ 75]= -0.000926830843448;
        coeff[ 76]= -0.001856348913312;
        coeff[ 77]= -0.001550436894878;
        coeff[ 78]= -0.000412477222998;
        coeff[ 79]= -4.904328322e-05;
        coeff[ 80]= -0.001053253227393;
        coeff[ 81]= -0.002109200303881;
        coeff[ 82]= -0.001758911694088;
        coeff[ 83]= -0.000463717867952;
        coeff[ 84]= -4.969869193e-05;
        coeff[ 85]= -0.001187998463134;
        coeff[ 86]= -0.002383404860444;
        coeff[ 87]= -0.001983725624022;
        coeff[ 88]= -0.000514476786073;
        coeff[ 89]= -4.4288593987e-05;
        coeff[ 90]= -0.001330390256905;
        coeff[ 91]= -0.002679471443447;
        coeff[ 92]= -0.002224922297522;
        coeff[ 93]= -0.000563196139536;
        coeff[ 94]= -3.0689635867e-05;
        coeff[ 95]= -0.001479618317709;
        coeff[ 96]= -0.002997998283925;
        coeff[ 97]= -0.002482557931607;
        coeff[ 98]= -0.000608037343522;
        coeff[ 99]= -6.393997726e-06;
        coeff[100]= -0.001634745733864;
        coeff[101]= -0.003339740979026;
        coeff[102]= -0.002756748842068;
        coeff[103]= -0.000646848154408;
        coeff[104]= 3.1552610298e-05;
        coeff[105]= -0.001794718377472;
        coeff[106]= -0.00370570175795;
        coeff[107]= -0.003047733625722;
        coeff[108]= -0.000677118156767;
        coeff[109]= 8.6634459435e-05;
        coeff[110]= -0.00195837621906;
        coeff[111]= -0.004097247441015;
        coeff[112]= -0.003355954934137;
        coeff[113]= -0.000695917074381;
        coeff[114]= 0.000162980475724;
        coeff[115]= -0.002124466403223;
        coeff[116]= -0.004516267077081;
        coeff[117]= -0.003682168138174;
        coeff[118]= -0.000699807647647;
        coeff[119]= 0.000265524456714;
        coeff[120]= -0.002291657906792;
        coeff[121]= -0.00496538585658;
        coeff[122]= -0.00402758798033;
        coeff[123]= -0.000684720589059;
        coeff[124]= 0.000400232717961;
        coeff[125]= -0.002458557574463;
        coeff[126]= -0.005448260942571;
        coeff[127]= -0.004394090471057;
        coeff[128]= -0.000645772273699;
        coeff[129]= 0.000574433298219;
        coeff[130]= -0.002623727303346;
        coeff[131]= -0.005969999826916;
        coeff[132]= -0.0047844975405;
        coeff[133]= -0.000576994382901;
        coeff[134]= 0.00079730142189;
        coeff[135]= -0.00278570212797;
        coeff[136]= -0.006537767325174;
        coeff[137]= -0.005202989557288;
        coeff[138]= -0.000470924997221;
        coeff[139]= 0.001080591642508;
        coeff[140]= -0.002943008941209;
        coeff[141]= -0.007161692303324;
        coeff[142]= -0.005655722099837;
        coeff[143]= -0.000317975360684;
        coeff[144]= 0.00143977150663;
        coeff[145]= -0.003094185574718;
        coeff[146]= -0.007856267709041;
        coeff[147]= -0.006151781209541;
        coeff[148]= -0.0001054207542;
        coeff[149]= 0.001895832815099;
        coeff[150]= -0.003237799954965;
        coeff[151]= -0.008642595721236;
        coeff[152]= -0.006704723441799;
        coeff[153]= 0.000184264839533;
        coeff[154]= 0.002478296385779;
        coeff[155]= -0.003372469047944;
        coeff[156]= -0.009552149921622;
        coeff[157]= -0.007335176428144;
        coeff[158]= 0.000576277295816;
        coeff[159]= 0.003230429265385;
        coeff[160]= -0.003496877307281;
        coeff[161]= -0.010633415824041;
        coeff[162]= -0.008075476720897;
        coeff[163]= 0.001108692205494;
        coeff[164]= 0.004218825182619;
        coeff[165]= -0.003609794346602;
        coeff[166]= -0.011964373014352;
        coeff[167]= -0.008978506011139;
        coeff[168]= 0.001842576335699;
        coeff[169]= 0.005552273883032;
        coeff[170]= -0.003710091567748;
        coeff[171]= -0.013677869798049;
        coeff[172]= -0.010135974492447;
        coeff[173]= 0.002883353629707;
        coeff[174]= 0.007422422469278;
        coeff[175]= -0.003796757491399;
        coeff[176]= -0.016018693213261;
        coeff[177]= -0.011720528920887;
        coeff[178]= 0.004431328988663;
        coeff[179]= 0.010202546844267;
        coeff[180]= -0.00386891155581;
        coeff[181]= -0.019490722785026;
        coeff[182]= -0.014098013607638;
        coeff[183]= 0.006921397769372;
        coeff[184]= 0.014731545990914;
        coeff[185]= -0.003925816172271;
        coeff[186]= -0.025319381021003;
        coeff[187]= -0.018198761726904;
        coeff[188]= 0.011512061293643;
        coeff[189]= 0.023372499148705;
        coeff[190]= -0.003966886852227;
        coeff[191]= -0.037455541280527;
        coeff[192]= -0.027281182282954;
        coeff[193]= 0.022670269221445;
        coeff[194]= 0.04636405841368;
        coeff[195]= -0.003991700250388;
        coeff[196]= -0.079608661838682;
        coeff[197]= -0.066331115049261;
        coeff[198]= 0.08952902335749;
        coeff[199]= 0.298713844039772;
        coeff[200]= 0.396;
    }
}
