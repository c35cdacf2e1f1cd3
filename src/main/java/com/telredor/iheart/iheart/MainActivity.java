/*
 * Home screen that starts the app's flow. It registers itself as the current and homepage
 * activity, loads the last used profile and shows its greeting. It raises the stored profile limit
 * to cover existing profiles. It then opens either registration or synchronization, the latter
 * with a background SynchronizeThread.
 */
package com.telredor.iheart.iheart;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telredor.iheart.iheart.data.ProfileData;
import com.telredor.iheart.iheart.data.SynchronizeThread;

public class MainActivity extends AppCompatActivity {
    /**
     * Public and static, holding the synchronization job started in onCreate.
     */
    public static SynchronizeThread synchronizeThread;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.current_activity = this;
        AppController.homepage_activity = this;
        setContentView(R.layout.homepage);

        AppController.checkPermissions();
        AppController.currentProfile = new ProfileData();
        int id = AppController.data.getIntValue("lastProfile");
        // A stored id of -1 means no profile was used before, so the new ProfileData is left
        // unloaded.
        if (id > -1) {
            AppController.currentProfile.profileId = id;
            AppController.currentProfile.load();
        }
        update();

        // The limit is at least 5 and at least the number of existing profiles among ids 0 to
        // maxprofile-1. Example: a stored 3 with 7 existing profiles gives 7.
        int min_profiles = AppController.data.getIntValue("maxProfilesAllowed");
        if (min_profiles <= 5) min_profiles = 5;
        int maxProfile = AppController.data.getIntValue("maxprofile");
        ProfileData dummy = new ProfileData();
        int numUsed = 0;
        for (int i=0; i<maxProfile; i++) {
            dummy.profileId = i;
            if (dummy.exists()) numUsed++;
        }
        if (numUsed > min_profiles) min_profiles = numUsed;
        AppController.data.putIntValue("maxProfilesAllowed", min_profiles);

        // check sync type
        String email = AppController.data.getStringValue("app_email");
        // An empty stored email sends the user to registration; otherwise synchronization runs on
        // a new thread.
        if (email.equalsIgnoreCase("")) {
            AppController.ShowRegistrationIntro();
        } else {
            AppController.ShowSynchronization();
            synchronizeThread = new SynchronizeThread();
            Thread background = new Thread(synchronizeThread);
            background.start();
        }
    }
    public void update() {
        if (AppController.currentProfile.profileId > -1) {
            TextView welcome = findViewById(R.id.textView);
            welcome.setText(getResources().getString(R.string.welcome) + " " + AppController.currentProfile.first);
            findViewById(R.id.view_history).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.view_history).setVisibility(View.GONE);
        }
        // Checked after the profile branch, so a profile with no sessions still hides the history
        // button while keeping its space.
        if (AppController.currentProfile.maxSession == 0) {
            findViewById(R.id.view_history).setVisibility(View.INVISIBLE);
        }
    }

    public void ShowSettings(View view) {
        AppController.ShowSettings();
    }

    public void ShowStartRecording(View view) {
        AppController.ShowInstruction1();
    }
    public void ShowProfiles(View view) {
        AppController.ShowProfiles();
    }
    public void ShowHistory(View view) {
        AppController.ShowHistory();
    }

}
