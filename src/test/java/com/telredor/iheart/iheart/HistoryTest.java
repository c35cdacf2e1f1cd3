/*
 * Builds one profile with sessions through the SyncTest helpers and opens History from the
 * homepage. The tests check how sessions are grouped into graph points and thumbnails, which
 * session is selected, and that Show result and Back both hand the selected session on as
 * AppController.currentSession.
 */
package com.telredor.iheart.iheart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.HorizontalScrollView;

import com.telredor.iheart.iheart.data.ProfileData;
import com.telredor.iheart.iheart.data.SessionData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The history of a profile's sessions, from the homepage. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void historyGroupsDaysAndOpensTheSelectedSession() throws Exception {
        Host.launch();
        Host.tap("Later");
        // Two sessions fall on 1 Nov and one on 5 Nov. The graph must have two points, the first
        // the average of the same-day ages 40 and 50, which is 45, while the strip keeps three
        // thumbnails.
        ProfileData profile = SyncTest.profile("Ann", "Lee", "05 06 1980 00:00:00", 0);
        SessionData first = SyncTest.session(profile, "01 11 2026 08:00:00", 40);
        SyncTest.session(profile, "01 11 2026 18:00:00", 50);
        SessionData last = SyncTest.session(profile, "05 11 2026 08:00:00", 61);
        AppController.setCurrentProfile(profile.profileId);
        // With currentSession cleared, History picks its own selection, which must be the newest
        // session.
        AppController.currentSession = null;
        Host.tap("History");

        HistoryActivity history = (HistoryActivity) Host.front();
        assertEquals(2, history.points.size());
        assertEquals(45, history.points.get(0).getAge(), 1e-9);
        assertEquals(61, history.points.get(1).getAge(), 1e-9);
        assertEquals(3, history.thumbnails.size());
        assertEquals(last.sessionId, history.currentIndex);
        assertTrue(Host.screen().contains("40\n2026-11-01 08:00\n50\n2026-11-01 18:00\n61\n"));

        ScrollingPoint thumbnail = history.thumbnails.get(0);
        ((HorizontalScrollView) history.findViewById(R.id.horizon2)).scrollTo(thumbnail.left + thumbnail.width / 2, 0);
        assertEquals(first.sessionId, history.currentIndex);
        View score = history.findViewById(R.id.horizon3).findViewWithTag("score0");
        assertEquals(R.drawable.resultselected, shadowOf(score.getBackground()).getCreatedFromResId());

        Host.tap("Show result");
        assertTrue(Host.front() instanceof ResultActivity);
        assertEquals(first.sessionId, AppController.currentSession.sessionId);
        assertTrue(Host.screen().contains("40\n"));
    }

    @Test
    public void backReturnsHomeWithTheSelectedSession() throws Exception {
        Host.launch();
        Host.tap("Later");
        ProfileData profile = SyncTest.profile("Ann", "Lee", "05 06 1980 00:00:00", 0);
        SessionData session = SyncTest.session(profile, "01 11 2026 08:00:00", 40);
        AppController.setCurrentProfile(profile.profileId);
        AppController.currentSession = null;
        Host.tap("History");
        // Back without touching the strip must still set currentSession, here to the only session.
        Host.tap("Back");
        assertTrue(Host.front() instanceof MainActivity);
        assertEquals(session.sessionId, AppController.currentSession.sessionId);
    }
}
