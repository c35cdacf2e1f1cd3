/*
 * Walks the screens that need no oximeter: the homepage with and without a last profile, listing,
 * picking and editing profiles, new-profile checks and the profile limit, deletion with
 * confirmation, the instruction screens, and the settings pages. Each test starts from home() and
 * seeds its profiles through SyncTest.profile rather than through the screens.
 */
package com.telredor.iheart.iheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import com.telredor.iheart.iheart.data.ProfileData;
import com.telredor.iheart.iheart.data.SessionData;
import com.telredor.iheart.iheart.registration.LoginActivity;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Homepage, profiles, profile editing, instructions, settings and subscription screens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Launching and tapping Later brings each test to the homepage.
     */
    private static void home() {
        Host.launch();
        Host.tap("Later");
    }

    @Test
    public void homepageWelcomesTheLastProfile() throws Exception {
        home();
        // With no profile yet, Start recording opens the new-profile screen instead of the
        // instructions.
        Host.tap("Start recording");
        assertTrue(Host.front() instanceof NewprofileActivity);
        ProfileData ann = SyncTest.profile("Ann", "Lee", "05 06 1980 00:00:00", 0);
        // lastProfile decides which profile the next launch welcomes.
        AppController.data.putIntValue("lastProfile", ann.profileId);

        Host.launch();
        Host.tap("Later");
        assertTrue(Host.screen().contains("Welcome Ann"));
        // A profile with no sessions shows no history button.
        assertEquals(View.INVISIBLE, Host.front().findViewById(R.id.view_history).getVisibility());
        Host.tap("Start recording");
        // Once a profile exists, Start recording opens the first instruction.
        assertTrue(Host.front() instanceof Instruction1Activity);
    }

    @Test
    public void profilesAreListedPickedAndEdited() throws Exception {
        home();
        SyncTest.profile("Zoe", "Adams", "01 01 1990 00:00:00", 0);
        ProfileData bob = SyncTest.profile("Bob", "Smith", "01 01 1970 00:00:00", 0);
        SyncTest.profile("Amy", "Adams", "01 01 1985 00:00:00", 0);
        // The deleted profile must be left out of the list.
        SyncTest.profile("Gone", "Away", "01 01 1960 00:00:00", 0).deleteProfile();
        Host.tap("Profiles");
        // Rows are sorted by last name, then first name, each shown as last then first, with New
        // profile at the end.
        assertTrue(Host.screen().contains("Adams Amy\nAdams Zoe\nSmith Bob\nNew profile"));

        Host.tap("Smith Bob");
        assertTrue(Host.front() instanceof MainActivity);
        // Tapping a row makes that profile current and returns home.
        assertEquals(bob.profileId, AppController.currentProfile.profileId);
        assertTrue(Host.screen().contains("Welcome Bob"));

        Host.tap("Profiles");
        ViewGroup rows = Host.front().findViewById(R.id.profiles_list);
        ((ViewGroup) rows.getChildAt(4)).getChildAt(0).performClick(); // Smith Bob's edit icon
        Host.settle();
        assertTrue(Host.front() instanceof NewprofileActivity);
        assertTrue(Host.screen().contains("Update profile\nBob\nSmith\n"));
        DatePicker dob = Host.front().findViewById(R.id.dobPicker2);
        // The editor is filled from the stored profile, birth year included.
        assertEquals(1970, dob.getYear());
        Host.type("First name", "ROBERT");
        Host.tap("Update");
        ProfileData saved = new ProfileData();
        saved.profileId = bob.profileId;
        saved.load();
        // Names are saved with only the first letter in upper case, so ROBERT becomes Robert.
        assertEquals("Robert", saved.first);
        // Updating keeps the same profile current.
        assertEquals(bob.profileId, AppController.currentProfile.profileId);
    }

    @Test
    public void newProfileWithinTheAllowanceOnly() throws Exception {
        home();
        Host.tap("Profiles");
        Host.tap("New profile");
        assertTrue(Host.front() instanceof NewprofileActivity);
        assertEquals(View.GONE, Host.front().findViewById(R.id.signin3).getVisibility());
        Host.tap("Save");
        // An empty first name stops the save and marks its field.
        assertTrue(Host.marked(R.id.editTextText));
        Host.type("First name", "mary");
        Host.tap("Save");
        // Once a first name is given, the empty last name is the field marked next.
        assertTrue(Host.marked(R.id.editTextText2));
        // Neither failed save stored a profile.
        assertFalse(new ProfileData().exists());
        Host.type("Last name", "o'neil \"jr\"");
        ((DatePicker) Host.front().findViewById(R.id.dobPicker2)).updateDate(1980, 4, 17);
        Host.tap("Save");
        assertTrue(Host.front() instanceof MainActivity);
        assertEquals("Mary", AppController.currentProfile.first);
        // Only the first character is raised; the rest keeps its case and its quotes.
        assertEquals("O'neil \"jr\"", AppController.currentProfile.last);
        assertEquals("17 05 1980", new SimpleDateFormat("dd MM yyyy").format(AppController.currentProfile.dob));

        // Five more make six stored profiles, and with six New profile opens the subscription
        // screen instead.
        for (int i = 0; i < 5; i++) SyncTest.profile("P" + i, "Q", "01 01 1980 00:00:00", 0);
        Host.tap("Profiles");
        Host.tap("New profile");
        assertTrue(Host.front() instanceof SubscriptionActivity);
    }

    @Test
    public void deleteAsksThenMarksTheProfileAndItsSessionsDeleted() throws Exception {
        home();
        ProfileData ann = SyncTest.profile("Ann", "Lee", "05 06 1980 00:00:00", 0);
        SessionData session = SyncTest.session(ann, "01 11 2026 08:00:00", 40);
        AppController.setCurrentProfile(ann.profileId);
        AppController.ShowNewprofile();
        Host.settle();
        Host.tap("Delete");
        // Delete asks first, and No leaves the profile untouched.
        assertTrue(Host.screen().contains("Delete this profile and all of its recordings?"));
        Host.tap("No");
        ann.load();
        assertEquals(0, ann.deleted);
        Host.tap("Delete");
        Host.tap("Yes");
        ann.load();
        // Yes marks the profile and its session as deleted rather than removing them, and sets the
        // current profile id to -1.
        assertEquals(1, ann.deleted);
        session.load();
        assertEquals(1, session.deleted);
        assertEquals(-1, AppController.currentProfile.profileId);
    }

    @Test
    public void instructionsGoForwardAndBack() throws Exception {
        home();
        AppController.setCurrentProfile(SyncTest.profile("Ann", "Lee", "05 06 1980 00:00:00", 0).profileId);
        Host.tap("Start recording");
        Host.tap("Next");
        assertTrue(Host.front() instanceof Instruction2Activity);
        Host.tap("Back");
        assertTrue(Host.front() instanceof Instruction1Activity);
        Host.tap("Next");
        Host.tap("Next");
        Instruction3Activity dots = (Instruction3Activity) Host.front();
        // Reaching instruction 3 sets AppController.recording_activity.
        assertNotNull(AppController.recording_activity);
        // dot2 is seen both shown and hidden, so the dots keep changing while the screen waits.
        assertTrue(Host.waitFor(() -> dots.findViewById(R.id.dot2).getVisibility() == View.VISIBLE));
        assertTrue(Host.waitFor(() -> dots.findViewById(R.id.dot2).getVisibility() == View.INVISIBLE));
        // Next moves on here with no oximeter attached.
        Host.tap("Next");
        assertTrue(Host.front() instanceof Instruction4Activity);
        Host.tap("Next");
        assertTrue(Host.front() instanceof RecordingActivity);
        // Back from the recording screen returns home.
        Host.tap("Back");
        assertTrue(Host.front() instanceof MainActivity);
    }

    @Test
    public void settingsReachAccountAndSubscription() throws Exception {
        home();
        // Values the subscription screen must show, with the expiry shown as dd/MM/yyyy.
        AppController.data.putIntValue("subscriptionLevel", 2);
        AppController.data.putDateValue("expiry", new SimpleDateFormat("dd MM yyyy HH:mm:ss").parse("31 12 2027 00:00:00"));
        AppController.data.putIntValue("maxProfilesAllowed", 7);
        Host.tap("Settings");
        Host.tap("Account");
        assertTrue(Host.front() instanceof LoginActivity);
        Host.tap("Back");
        Host.tap("Settings");
        Host.tap("Subscription");
        assertTrue(Host.screen().contains("Subscription level: 2\nExpiry: 31/12/2027\nProfiles allowed: 7\n"));
        Host.tap("Back");
        assertTrue(Host.front() instanceof MainActivity);
        Host.tap("Settings");
        // Back from the settings screen itself also returns home.
        Host.tap("Back");
        assertTrue(Host.front() instanceof MainActivity);
    }
}
