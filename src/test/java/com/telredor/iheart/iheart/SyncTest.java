/*
 * Sets up an account on ServerStandIn and local profiles that overlap with it on purpose, then
 * launches the app and checks what the start-up synchronisation leaves on both sides. profile and
 * session also serve the other test classes, each saving a record with fixed values, and FORMAT
 * parses every date they take.
 */
package com.telredor.iheart.iheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telredor.iheart.iheart.data.ProfileData;
import com.telredor.iheart.iheart.data.SessionData;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ServerStandIn;

/** Synchronisation at start with a stored e-mail, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Shared by the helpers and the test, in the form dd MM yyyy HH:mm:ss, for example "05 06 1980
     * 00:00:00".
     */
    private static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
    private ServerStandIn server;

    @Before
    public void startServer() throws Exception {
        server = ServerStandIn.start();
        server.latencyMillis = 100; // as over a network: the sync screen opens before the sync ends
    }

    @After
    public void stopServer() {
        ServerStandIn.stop();
    }

    /**
     * Saves a profile with the given names, birth date and server id. Callers read profileId after
     * save, and pass 0 when the profile has no server id.
     */
    static ProfileData profile(String first, String last, String dob, int serverId) throws Exception {
        ProfileData profile = new ProfileData();
        profile.first = first;
        profile.last = last;
        profile.dob = FORMAT.parse(dob);
        profile.serverId = serverId;
        profile.save();
        return profile;
    }

    static SessionData session(ProfileData profile, String date, double age) throws Exception {
        SessionData session = new SessionData();
        session.profileId = profile.profileId;
        // sessionId is -1 before save; callers read the session's id after save.
        session.sessionId = -1;
        session.type = "internalage";
        session.date = FORMAT.parse(date);
        session.day = "day";
        session.internalAge = age;
        // hr 60, spo 97 and aopwv 7.1 are fixed here, and ResultTest expects them on the results
        // screen as 60, 97% and 7.10 m/s.
        session.hr = 60;
        session.spo = 97;
        session.aopwv = 7.1;
        session.save();
        return session;
    }

    @Test
    public void startSynchronisesProfilesAndSessionsWithTheAccount() throws Exception {
        Map<String, String> form = new HashMap<>();
        form.put("identifier", "");
        form.put("email", "dee@example.org");
        form.put("password", "pw");
        form.put("password1", "pw");
        // The account is registered over HTTP with an empty identifier, and the identifier in the
        // reply is stored below as the app's own.
        String identifier = ServerUtils.PostToUrl("http://localhost:8765/registration", form).getString("identifier");
        int remy = server.addProfile("dee@example.org", new JSONObject().put("first", "Remy").put("last", "Far")
                .put("dob", "01 02 1970 00:00:00").put("deleted", 0)).getInt("serverid");
        server.addSession("dee@example.org", new JSONObject().put("profileserverid", remy).put("type", "internalage")
                .put("date", "03 04 2024 10:00:00").put("day", "April_03").put("hr", 60).put("spo", 98)
                .put("aopwv", 7.5).put("internalage", 44.0).put("update", 0).put("delete", 0));
        // A profile already marked deleted on the server, which must not be imported.
        int gone = server.addProfile("dee@example.org", new JSONObject().put("first", "Old").put("last", "Gone")
                .put("dob", "01 01 1950 00:00:00").put("deleted", 1)).getInt("serverid");

        Robolectric.buildActivity(SettingsActivity.class).setup(); // a screen, for the app's files
        AppController.data.putStringValue("app_email", "dee@example.org");
        AppController.data.putStringValue("app_identifier", identifier);
        ProfileData ann = profile("Ann", "Lee", "05 06 1980 00:00:00", 0);
        // Same name as Ann Lee apart from case, with the same birth date.
        profile("ann", "LEE", "05 06 1980 00:00:00", 0);
        // Stored locally under the server id of the profile that is deleted on the server.
        profile("Old", "Gone", "01 01 1950 00:00:00", gone);
        // Same name as Ann, but born in 2010, and this profile must still exist after the sync.
        ProfileData young = profile("Ann", "Lee", "06 06 2010 00:00:00", 0);
        AppController.data.putStringValue("4_first", "Leg"); // from an old version, without its birth date
        AppController.data.putStringValue("4_last", "Acy");
        AppController.data.putIntValue("maxprofile", 5);
        session(ann, "10 11 2025 09:30:00", 50);
        AppController.data.putIntValue("lastProfile", ann.profileId);

        Host.launch();
        // With an e-mail stored, the first screen launch starts is the synchronisation one, and
        // home follows when it ends.
        assertEquals(SynchronizationActivity.class.getName(), Host.started.get(0).getComponent().getClassName());
        assertTrue(Host.waitFor(() -> Host.front() instanceof MainActivity));
        assertTrue(Host.screen().contains("Welcome Ann"));

        int anns = 0;
        // Server profiles whose first name is exactly Ann are counted; two are expected, one for
        // each birth date.
        for (JSONObject p : server.profilesOf("dee@example.org")) if (p.getString("first").equals("Ann")) anns++;
        assertEquals(2, anns);
        assertTrue(young.exists());
        ProfileData legacy = new ProfileData();
        legacy.profileId = 4;
        assertTrue(legacy.load() && legacy.first.equals("Leg"));
        // Two server sessions are expected: Remy's and the one for Ann.
        assertEquals(2, server.sessionsOf("dee@example.org").size());

        ProfileData local = new ProfileData();
        // Remy's server profile and its session are imported locally, but the profile deleted on
        // the server is not.
        assertTrue(local.find(remy));
        assertEquals("Remy", local.first);
        SessionData imported = new SessionData();
        imported.profileId = local.profileId;
        assertTrue(imported.find(FORMAT.parse("03 04 2024 10:00:00")));
        assertFalse(local.find(gone));
        ProfileData duplicate = new ProfileData();
        duplicate.profileId = 1;
        // No local profile remains under id 1.
        assertFalse(duplicate.exists());
    }

    @Test
    public void skipReturnsHome() {
        Host.launch();
        // The sync screen is opened directly; Skip returns home and sets skipSynchro to 1.
        AppController.ShowSynchronization();
        Host.settle();
        Host.tap("Skip");
        assertTrue(Host.front() instanceof MainActivity);
        assertEquals(1, AppController.skipSynchro);
    }
}
