package com.telredor.iheart.iheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telredor.iheart.iheart.data.ProfileData;
import com.telredor.iheart.iheart.data.SessionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.OximeterStandIn;
import stubs.ShadowBluetoothAdapterT;

/** Recording a session from the oximeter stand-in, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowBluetoothAdapterT.class)
public class RecordingTest {

    static OximeterStandIn startRecording(boolean named) throws Exception {
        OximeterStandIn oximeter = OximeterStandIn.attach(named, 70, 97);
        Host.launch();
        ProfileData profile = SyncTest.profile("Ann", "Lee", "05 06 1980 00:00:00", 0);
        AppController.setCurrentProfile(profile.profileId);
        Host.tap("Later");
        Host.tap("Start recording");
        Host.tap("Next");
        Host.tap("Next");
        assertTrue(Host.front() instanceof Instruction3Activity);
        oximeter.pump();
        return oximeter;
    }

    @Test
    public void recordingSavesASessionAndShowsIt() throws Exception {
        OximeterStandIn oximeter = startRecording(true);
        assertEquals(OximeterStandIn.ADDRESS, AppController.data.getStringValue("oximeter"));
        assertTrue(oximeter.isConnected());
        oximeter.stream(320);
        Host.settle();
        assertTrue(Host.front() instanceof Instruction4Activity);
        Host.tap("Next");
        RecordingActivity recording = (RecordingActivity) Host.front();
        assertTrue(Host.screen().contains("70\n"));
        oximeter.stream(200);
        Host.settle();
        assertTrue(Host.screen(), Host.screen().contains("01:5"));
        Host.tap("Skip");
        Host.tap("Skip");
        assertTrue(recording.isRecording);
        oximeter.stream(3000);
        assertTrue(Host.waitFor(() -> Host.front() instanceof ResultActivity));
        SessionData session = AppController.currentSession;
        assertTrue(session.internalAge >= 18 && session.internalAge <= 90);
        assertEquals(70, session.hr);
        assertEquals(97, session.spo);
        assertTrue(Host.screen().contains(String.format("%.0f", session.internalAge)));
    }
}
