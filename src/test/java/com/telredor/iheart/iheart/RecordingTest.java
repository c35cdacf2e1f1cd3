/*
 * Drives a recording session through the app's screens on Robolectric, with OximeterStandIn
 * sending a pulse wave through the shadowed Bluetooth adapter, and checks what is saved and shown.
 * startRecording brings each test to the third instruction screen with a current profile.
 * skipTheWait carries it on to a running recording. The tests then stream packets, lose the signal
 * or switch Bluetooth off, and read the saved session count through sessionsSaved. Two tests skip
 * the screens and compare SignalAnalysis with the live filter, or with the expected ages for waves
 * of known shape.
 */
package com.telredor.iheart.iheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.telredor.iheart.iheart.data.ProfileData;
import com.telredor.iheart.iheart.data.SessionData;
import com.telredor.iheart.iheart.recording.BLEService;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.OximeterStandIn;
import stubs.ShadowBluetoothAdapterT;

/** Recording a session from the oximeter stand-in, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBluetoothAdapterT.class)
public class RecordingTest {

    /** Home, Start recording, instructions 1 and 2: the recording screen opens and looks for the oximeter. */
    static OximeterStandIn startRecording(boolean named, boolean known) throws Exception {
        // The 70 and 97 passed here come back as the saved session's hr and spo in
        // recordingSavesASessionAndShowsIt.
        OximeterStandIn oximeter = OximeterStandIn.attach(named, 70, 97);
        Host.launch();
        ProfileData profile = SyncTest.profile("Ann", "Lee", "05 06 1980 00:00:00", 0);
        AppController.setCurrentProfile(profile.profileId);
        // With known set, the oximeter address is stored before any screen opens.
        // storedAddressIsReconnectedWithoutAName pairs this with named set to false.
        if (known) AppController.data.putStringValue("oximeter", OximeterStandIn.ADDRESS);
        // These taps go by shown text, so they must come in this order: each text is looked up on
        // the screen that is in front at that moment.
        Host.tap("Later");
        Host.tap("Start recording");
        Host.tap("Next");
        Host.tap("Next");
        assertTrue(Host.front() instanceof Instruction3Activity);
        // pump runs only once the third instruction screen is in front, and the callers expect
        // isConnected to hold as soon as it returns.
        oximeter.pump();
        return oximeter;
    }

    /** Instruction 4 comes up once the wave flows; back on the recording screen Skip starts at once. */
    static RecordingActivity skipTheWait(OximeterStandIn oximeter) {
        // 320 packets are 1.6 s of wave at the rate RunApp states, and that is enough for
        // instruction 4 to appear after settle.
        oximeter.stream(320);
        Host.settle();
        assertTrue(Host.front() instanceof Instruction4Activity);
        Host.tap("Next");
        RecordingActivity recording = (RecordingActivity) Host.front();
        // Two Skip taps are made before isRecording is checked, and the tests always tap both.
        Host.tap("Skip");
        Host.tap("Skip");
        assertTrue(recording.isRecording);
        return recording;
    }

    private static int sessionsSaved() {
        // The count is kept per profile under the key profileId plus "_maxsession"; for profile 3
        // the key is "3_maxsession".
        return AppController.data.getIntValue(AppController.currentProfile.profileId + "_maxsession");
    }

    @Test
    public void recordingSavesASessionAndShowsIt() throws Exception {
        OximeterStandIn oximeter = startRecording(true, false);
        // The waiting-dots thread is taken before streaming, so the test can later check that it
        // ends once instruction 4 is shown.
        Thread dots = ((Instruction3Activity) Host.front()).connection_waiting;
        // known was false, so the address read here was stored by the app while it connected.
        assertEquals(OximeterStandIn.ADDRESS, AppController.data.getStringValue("oximeter"));
        assertTrue(oximeter.isConnected());
        oximeter.stream(320);
        Host.settle();
        assertTrue(Host.front() instanceof Instruction4Activity);
        // Instruction 4 appearing must stop the dots thread; the one-second join bounds the wait
        // before isAlive is checked.
        dots.join(1000);
        assertFalse(dots.isAlive());
        Host.tap("Next");
        // The heart rate appears as a text line of its own once the recording screen opens.
        assertTrue(Host.screen().contains("70\n"));
        oximeter.stream(200);
        Host.settle();
        // 200 more packets are 1 s at 200 packets per second, and they bring the shown time to one
        // starting with 01:5.
        assertTrue(Host.screen().contains("01:5"));
        Host.tap("Skip");
        Host.tap("Skip");
        // 3000 packets are enough for the recording to finish and open the results, which waitFor
        // polls for.
        oximeter.stream(3000);
        assertTrue(Host.waitFor(() -> Host.front() instanceof ResultActivity));
        SessionData session = AppController.currentSession;
        // The age is checked only within 18 to 90, while hr and spo must match the values given to
        // attach exactly.
        assertTrue(session.internalAge >= 18 && session.internalAge <= 90);
        assertEquals(70, session.hr);
        assertEquals(97, session.spo);
        assertEquals(1, sessionsSaved());
        // The shown age is the stored value rounded to whole years: %.0f turns 47.6 into "48".
        assertTrue(Host.screen().contains(String.format("%.0f", session.internalAge)));
    }

    @Test
    public void storedAddressIsReconnectedWithoutAName() throws Exception {
        // named false with known true, so the connection has to come from the stored address
        // alone.
        assertTrue(startRecording(false, true).isConnected());
    }

    @Test
    public void lostSignalRestartsTheConnectionOnce() throws Exception {
        OximeterStandIn oximeter = startRecording(true, false);
        oximeter.stream(50);
        // The signal is lost after 50 packets of wave, and the following pump gives the app the
        // chance to react.
        oximeter.lose(40);
        oximeter.pump();
        // Each connection attempt opens one GATT on the device, so a count of 2 means exactly one
        // reconnection.
        assertEquals(2, shadowOf(oximeter.device).getBluetoothGatts().size());
        assertTrue(oximeter.isConnected());
    }

    @Test
    public void bluetoothOffOrDisconnectedIsRecoveredOnTheRunningScreen() throws Exception {
        OximeterStandIn oximeter = startRecording(true, false);
        RecordingActivity recording = (RecordingActivity) AppController.recording_activity;
        BluetoothAdapter adapter = recording.mBluetoothAdapter;
        // Both the shadow's state and the broadcast are set, so the adapter reads as off when the
        // app handles the state change.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        recording.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        Host.settle();
        // The app answers by starting a request-enable intent. After that the adapter reads as
        // enabled and no dialog is left open.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, Host.started.get(Host.started.size() - 1).getAction());
        assertTrue(adapter.isEnabled() && Host.dialog() == null);
        // Off again, but this time with no broadcast: SetDeviceAddress alone must lead to the
        // adapter being enabled.
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        recording.SetDeviceAddress(OximeterStandIn.ADDRESS);
        Host.settle();
        assertTrue(adapter.isEnabled());

        // A GATT disconnect while the recording screen runs must leave the live series attached to
        // the graph.
        recording.sendBroadcast(new Intent(BLEService.ACTION_GATT_DISCONNECTED));
        Host.settle();
        assertTrue(recording.graph.getSeries().contains(recording.mSeries));
    }

    @Test
    public void livePlotIsFilteredLikeTheAnalysis() {
        OximeterStandIn oximeter = OximeterStandIn.attach(true, 70, 97);
        // The activity is only built, not created, so initFilter is called by hand before filter
        // is used.
        RecordingActivity recording = Robolectric.buildActivity(RecordingActivity.class).get();
        recording.initFilter();
        ArrayList<Double> wave = new ArrayList<>();
        for (int n = 0; n < 6000; n++) wave.add(oximeter.level(n));
        // FIR over the whole 6000-sample wave serves as the reference.
        double[] analysed = new SignalAnalysis().FIR(wave);
        for (int n = 0; n < 1000; n++) {
            double plotted = recording.filter(wave.get(n));
            // The live filter lags the batch FIR by 200 samples, so plotted sample n equals
            // analysed[n - 200]; for example, output 400 is compared with analysed[200]. The first
            // 400 outputs are not compared.
            if (n >= 400) assertEquals(analysed[n - 200], plotted, 1e-9);
        }
    }

    @Test
    public void lostSignalOnTheRecordingScreenKeepsIt() throws Exception {
        OximeterStandIn oximeter = startRecording(true, false);
        oximeter.stream(320);
        Host.settle();
        Host.tap("Next");
        RecordingActivity recording = (RecordingActivity) Host.front();
        // Losing the signal on the running screen sends the user back to instruction 4 once the
        // wave returns.
        oximeter.lose(40);
        oximeter.pump();
        oximeter.stream(320);
        Host.settle();
        assertTrue(Host.front() instanceof Instruction4Activity);
        Host.tap("Next");
        // The same activity instance comes back, not a new one, and it is not finishing. The
        // finished run then saves exactly one session.
        assertTrue(Host.front() == recording && !recording.isFinishing());
        Host.tap("Skip");
        Host.tap("Skip");
        oximeter.stream(3000);
        assertTrue(Host.waitFor(() -> Host.front() instanceof ResultActivity));
        assertEquals(1, sessionsSaved());
    }

    @Test
    public void stopRecordingBeforeThirtySecondsSavesNothing() throws Exception {
        OximeterStandIn oximeter = startRecording(true, false);
        skipTheWait(oximeter);
        // 1000 packets are 5 s at 200 packets per second, well short of thirty seconds, so Stop
        // recording shows the trouble message.
        oximeter.stream(1000);
        Host.tap("Stop recording");
        assertTrue(Host.screen().contains("iHeart is having trouble recording your pulse signal."));
        // Checked as <= 0, so any non-positive count passes.
        assertTrue(sessionsSaved() <= 0);
    }

    @Test
    public void failedChecksOfferToSaveAnyway() throws Exception {
        OximeterStandIn oximeter = startRecording(true, false);
        skipTheWait(oximeter);
        // tremor is set before streaming, so the finished recording fails the quality checks and
        // raises a dialog instead of going straight to results.
        oximeter.tremor = 5;
        oximeter.stream(3000);
        assertTrue(Host.waitFor(() -> Host.dialog() != null));
        assertTrue(Host.screen().contains("Recording quality"));
        // Saving despite the failed checks still stores one session and opens the results.
        Host.tap("Save it anyways");
        assertTrue(Host.waitFor(() -> Host.front() instanceof ResultActivity));
        assertEquals(1, sessionsSaved());
    }

    @Test
    public void recordingWithoutPulseSavesNothing() throws Exception {
        OximeterStandIn oximeter = startRecording(true, false);
        RecordingActivity recording = skipTheWait(oximeter);
        // With pulse at 0 the wave has no beats. The trouble dialog's Restart recording then
        // returns to the same recording screen, and nothing is saved.
        oximeter.pulse = 0;
        oximeter.stream(3000);
        assertTrue(Host.waitFor(() -> Host.dialog() != null));
        assertTrue(Host.screen().contains("iHeart is having trouble recording your pulse signal."));
        Host.tap("Restart recording");
        assertTrue(Host.front() == recording);
        assertTrue(sessionsSaved() <= 0);
    }

    /** What DoneRecording does with 6000 recorded samples. */
    private static SignalAnalysis analyse(OximeterStandIn oximeter) {
        ArrayList<Double> inverted = new ArrayList<>();
        // Each level is rounded and then subtracted from 1, which inverts the wave; a level of 0.4
        // rounds to 0 and becomes 1.
        for (int n = 0; n < 6000; n++) inverted.add(1d - Math.round(oximeter.level(n)));
        SignalAnalysis signal = new SignalAnalysis();
        double[] curve = signal.getCurve(signal.FIR(inverted));
        // curve1 is the first derivative of the fitted curve, curve3 the third and curve4 the
        // fourth, each made by one more getFirstDerivative pass.
        double[] curve1 = signal.getFirstDerivative(curve);
        double[] curve3 = signal.getFirstDerivative(signal.getFirstDerivative(curve1));
        double[] curve4 = signal.getFirstDerivative(curve3);
        // 70 is the heart rate given to attach. findMinimum over the first derivative supplies
        // cleanPulses' last argument.
        signal.cleanPulses(curve4, curve3, curve1, 70, signal.findMinimum(curve1, 70));
        return signal;
    }

    @Test
    public void signalAnalysisFindsTheAgeOfAKnownWave() {
        OximeterStandIn oximeter = OximeterStandIn.attach(true, 70, 97);
        oximeter.reflection = 0.9;
        oximeter.reflectionDelay = 0.1;
        SignalAnalysis stiff = analyse(oximeter);
        // The wave with reflection 0.9 at delay 0.1 must pass both checks and give an age of 50.8,
        // within one year.
        assertFalse(stiff.failRef || stiff.failTiming);
        assertEquals(50.8, stiff.PhysAge, 1);
        // AOPWV follows from the age: with PhysAge 50.8, 4.5826 * exp(50.8 * 0.0117) = 4.5826 *
        // exp(0.594), which is about 8.30.
        assertEquals(4.5826 * Math.exp(stiff.PhysAge * 0.0117), stiff.AOPWV, 1e-9);
        oximeter.reflection = 0.8;
        oximeter.reflectionDelay = 0.15;
        // A weaker reflection that arrives later, 0.8 at delay 0.15, gives the younger age of
        // 22.6, within one year.
        assertEquals(22.6, analyse(oximeter).PhysAge, 1);
    }
}
