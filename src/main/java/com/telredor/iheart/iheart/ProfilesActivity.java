/*
 * Lists saved profiles as tappable rows and routes to editing, selecting or creating one.
 * createList probes ids from 0 up to maxProfile, loads those that exist and keeps the ones not
 * marked deleted. It sorts them by last then first name and builds one row per profile, holding an
 * edit button and a name button. profileCount, set by createList, is what ShowNewprofile compares
 * with a limit built from stored subscription values; that comparison chooses between the
 * new-profile screen and the subscriptions screen. Each action sets AppController's current
 * profile before it navigates.
 */
package com.telredor.iheart.iheart;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.telredor.iheart.iheart.data.ProfileData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class ProfilesActivity extends AppCompatActivity {
    /**
     * Counts every existing id found by createList, including profiles marked deleted, because it
     * is incremented before the deleted check.
     */
    public int profileCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.current_activity = this;
        setContentView(R.layout.profilelist);

        createList();
    }

    public void createList() {

        profileCount = 0;
        int maxProfile = AppController.data.maxProfile;
        ArrayList<ProfileData> profiles = new ArrayList<>();

        // Ids are probed as a dense range; exists() skips the gaps.
        for (int profile = 0; profile < maxProfile; profile++) {
            ProfileData prof = new ProfileData();
            prof.profileId = profile;
            if (prof.exists()) {

                profileCount++;

                prof.load();
                if (prof.deleted == 0) {
                    profiles.add(prof);
                }
            }
        }
        // The sort key is "last first", compared ignoring case, as the label below is re-cased.
        Collections.sort(profiles, new Comparator<ProfileData>(){
            public int compare(ProfileData p1, ProfileData p2) {
                return (p1.last + " " + p1.first).compareToIgnoreCase(p2.last + " " + p2.first);
            }
        });

        LinearLayout list = findViewById(R.id.profiles_list);
        // Clearing first keeps a repeated createList from duplicating rows.
        list.removeAllViews();

        for (int i = 0; i < profiles.size(); i++) {
            // Declared final so the click listeners below can capture it.
            final ProfileData prof = profiles.get(i);

            LinearLayout profileRow = new LinearLayout(this);
            profileRow.setOrientation(LinearLayout.HORIZONTAL);
            profileRow.setPadding(40,20,10,20);

            ImageButton editImage = new ImageButton(this);
            editImage.setBackground(getDrawable(R.drawable.edit));
            editImage.setPadding(10, 10, 10, 10);
            editImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            LinearLayout.LayoutParams editImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            editImage.setLayoutParams(editImageParams);
            editImage.setAdjustViewBounds(true);

            editImage.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { EditProfile(prof.profileId); }});
            profileRow.addView(editImage);



            Button profileText = new Button(this);
            profileText.setPadding(40, 0,10,0);
            profileText.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            profileText.setLayoutParams(textParams);
            // Shows "last first" re-cased; last "SMITH" and first "ann" display as "Smith Ann".
            profileText.setText(
                    prof.last.substring(0, 1).toUpperCase() + prof.last.substring(1).toLowerCase() +
                    " " +
                    prof.first.substring(0, 1).toUpperCase() + prof.first.substring(1).toLowerCase()
            );
            // An alpha of 00 makes the button background fully transparent, so only the text
            // shows.
            profileText.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            profileText.setTypeface(ResourcesCompat.getFont(this, R.font.avenirbook));
            profileText.setTextColor(Color.parseColor("#FFFFFF"));
            profileText.setInputType(android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS);
            profileText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.big_button));
            profileRow.addView(profileText);

            profileText.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { PickProfile(prof.profileId); }});


            list.addView(profileRow);



            // A 2-pixel grey divider follows each row, the last one included.
            View ruler = new View(this);
            LinearLayout.LayoutParams rulerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 2);
            ruler.setLayoutParams(rulerParams);
            ruler.setBackgroundColor(Color.parseColor("#666666"));
            list.addView(ruler);
        }

    }


    /**
     * Selects the profile and opens the form, which load fills because the id is not -1.
     */
    public void EditProfile(int profileId) {
        AppController.setCurrentProfile(profileId);
        AppController.ShowNewprofile();
    }

    public void PickProfile(int profileId) {
        AppController.setCurrentProfile(profileId);
        ShowHomepage(null);
    }

    public void ShowHomepage(View v) {
        AppController.ShowHomepage();
    }

    public void ShowNewprofile(View v) {


        // The limit starts at 1. Levels 1, 2 and 3 raise it to 5, 100 and 1000, and any other
        // level keeps 1.
        int allowedProfiles = 1;
        if (AppController.data.getIntValue("subscriptionLevel") == 1) allowedProfiles = 5;
        if (AppController.data.getIntValue("subscriptionLevel") == 2) allowedProfiles = 100;
        if (AppController.data.getIntValue("subscriptionLevel") == 3) allowedProfiles = 1000;

        Date expiry = AppController.data.getDateValue("expiry");
        // An expiry before now drops the limit back to 1, whatever the level.
        if (expiry.before(new Date())) allowedProfiles = 1;

        // maxProfilesAllowed replaces the limit only when it is larger, even after expiry.
        if (AppController.data.getIntValue("maxProfilesAllowed") > allowedProfiles) {
            allowedProfiles = AppController.data.getIntValue("maxProfilesAllowed");
        }

        // With level 1 unexpired the limit is 5; at profileCount 5 the form still opens because
        // the test is <=, while at 6 the subscriptions screen is shown.
        if (profileCount <= allowedProfiles) {
            // -1 makes the form start as a new profile.
            AppController.setCurrentProfile(-1);
            AppController.ShowNewprofile();
        } else {
            AppController.ShowSubscriptions();
        }
    }

}
