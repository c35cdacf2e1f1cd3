/*
 * Runs ReportThread's identifier lookup, its profile and session synchronisation, and the PDF
 * report download against ServerStandIn, which is started before each test and stopped after it.
 * currentSession first sets a current profile and session, because the server calls work on those.
 */
package com.telredor.iheart.iheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.telredor.iheart.iheart.data.ProfileData;
import com.telredor.iheart.iheart.data.ReportThread;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ServerStandIn;

/** ReportThread's server calls and the report download, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReportServerTest {
    private ServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = ServerStandIn.start();
    }

    @After
    public void stopServer() {
        ServerStandIn.stop();
    }

    private void currentSession() throws Exception {
        Host.launch();
        ProfileData profile = SyncTest.profile("Eve", "Ray", "07 08 1975 00:00:00", 0);
        AppController.setCurrentProfile(profile.profileId);
        // A session aged 47 for the current profile, with no server id until synchronizeSession
        // runs.
        AppController.setCurrentSession(SyncTest.session(profile, "01 12 2026 08:00:00", 47).sessionId);
    }

    @Test
    public void currentProfileAndSessionGetServerIds() throws Exception {
        currentSession();
        ReportThread report = new ReportThread();
        // With the server running, a fresh ReportThread's getIdentifier returns 0.
        assertEquals(0, report.getIdentifier());
        String device = AppController.data.getStringValue("app_identifier");
        assertTrue(device.length() > 0);
        // The profile is synchronised first, so its server id exists for the session to refer to,
        // as the profileServerId assertion checks.
        report.synchronizeProfile();
        report.synchronizeSession();
        assertTrue(AppController.currentProfile.serverId > 0);
        assertTrue(AppController.currentSession.serverId > 0);
        assertEquals(AppController.currentProfile.serverId, AppController.currentSession.profileServerId);
        // The device's app_identifier stays the same through both calls.
        assertEquals(device, AppController.data.getStringValue("app_identifier"));
    }

    @Test
    public void withoutServerGetIdentifierWarns() throws Exception {
        currentSession();
        // Stopping the server here leaves it unreachable for the rest of the test.
        ServerStandIn.stop();
        ReportThread report = new ReportThread();
        report.download = 1;
        // download is set to 1 before the call. The unreachable server then yields 666 and a No
        // connection dialog.
        assertEquals(666, report.getIdentifier());
        Host.settle();
        assertNotNull(Host.dialog());
        assertTrue(Host.screen().contains("No connection"));
        report.synchronizeProfile();
        // The failed synchronisation leaves the profile's server id at 0.
        assertEquals(0, AppController.currentProfile.serverId);
    }

    @Test
    public void saveReportDownloadsThePdf() throws Exception {
        currentSession();
        // The session gets its server id before the report is requested.
        new ReportThread().synchronizeSession();
        AppController.saveReport();
        File pdf = new File(Host.front().getFilesDir(), "report.pdf");
        // ISO-8859-1 maps each byte to one character, so the %PDF header compares exactly.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
    }
}
