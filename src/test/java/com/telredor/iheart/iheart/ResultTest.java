/*
 * Checks the results screen against a session saved with known values, the report mailed through a
 * chooser with a file-provider attachment, and a session saved and then loaded back field by
 * field. Before each test ServerStandIn is started, the app is launched and Eve Ray becomes the
 * current profile; the server is stopped after each test.
 */
package com.telredor.iheart.iheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.telredor.iheart.iheart.data.ProfileData;
import com.telredor.iheart.iheart.data.SessionData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.ServerStandIn;
import stubs.ShadowPdfDocument;

/** The results screen, the PDF report by e-mail, and stored sessions read back. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPdfDocument.class)
public class ResultTest {
    private ServerStandIn server;
    private ProfileData profile;

    @Before
    public void profileWithASession() throws Exception {
        server = ServerStandIn.start();
        Host.launch();
        Host.tap("Later");
        profile = SyncTest.profile("Eve", "Ray", "07 08 1975 00:00:00", 0);
        AppController.setCurrentProfile(profile.profileId);
    }

    @After
    public void stopServer() {
        ServerStandIn.stop();
    }

    @Test
    public void resultsShowTheSessionAndTheReportIsMailed() throws Exception {
        AppController.setCurrentSession(SyncTest.session(profile, "01 12 2026 08:00:00", 47).sessionId);
        AppController.ShowResults();
        Host.settle();
        String screen = Host.screen();
        // Each value must be a whole text line: age 47, heart rate 60, SpO2 97%, aopwv 7.1 shown
        // with two decimals as 7.10 m/s, and the date as dd/MM/yyyy HH:mm.
        for (String shown : new String[] {"Eve Ray", "47", "60", "97%", "7.10 m/s", "01/12/2026 08:00"})
            assertTrue(shown, screen.contains(shown + "\n"));

        Host.tap("Report");
        // The report is made in the background, so the test polls until the last started intent is
        // a chooser.
        assertTrue(Host.waitFor(() -> !Host.started.isEmpty()
                && Intent.ACTION_CHOOSER.equals(Host.started.get(Host.started.size() - 1).getAction())));
        // The chooser wraps the mail intent, whose stream extra carries the PDF through the app's
        // file provider.
        Intent mail = Host.started.get(Host.started.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri attachment = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.telredor.iheart.iheart.fileprovider", attachment.getAuthority());
        try (PDDocument pdf = Loader.loadPDF(new File(Host.front().getFilesDir(), "report.pdf"))) {
            // The PDF left in the files directory has 8 pages.
            assertEquals(8, pdf.getNumberOfPages());
        }
        // start_recording4 turns visible once the report work ends, and by then the session has a
        // server id.
        assertTrue(Host.waitFor(() -> Host.front().findViewById(R.id.start_recording4).getVisibility() == View.VISIBLE));
        assertTrue(AppController.currentSession.serverId > 0);
        // the profile saved with its server id still counts the session
        assertEquals(1, AppController.data.getIntValue(profile.profileId + "_maxsession"));

        // Back from the results leads to the home screen.
        Host.tap("Back");
        assertTrue(Host.front() instanceof MainActivity);
    }

    @Test
    public void savedSessionLoadsBackWholeAndIsSorted() throws Exception {
        // The later session is saved first, so the sort below has to reverse the save order.
        SessionData later = SyncTest.session(profile, "02 12 2026 08:00:00", 52);
        SessionData session = SyncTest.session(profile, "01 12 2026 08:00:00", 47);
        session.serverId = 12;
        session.profileServerId = 5;
        // data and ref are given values so their round trip through save and load can be checked.
        session.data = new double[] {0.1, 0.2, 0.3};
        session.ref = new ArrayList<>(Arrays.asList(4, 9));
        session.save();

        // A new SessionData needs only profileId and sessionId set for load to find the stored
        // session.
        SessionData back = new SessionData();
        back.profileId = profile.profileId;
        back.sessionId = session.sessionId;
        assertTrue(back.load());
        assertEquals(12, back.serverId);
        assertEquals(5, back.profileServerId);
        assertEquals(47, back.internalAge, 0);
        assertEquals(0.3, back.data[2], 0);
        assertEquals(Arrays.asList(4, 9), back.ref);

        profile.load();
        // The session aged 47, dated the 1st, sorts before the one aged 52, dated the 2nd, though
        // it was saved after it.
        assertEquals(Arrays.asList(session.sessionId, later.sessionId), profile.sortInternalAgeSessions());
    }
}
