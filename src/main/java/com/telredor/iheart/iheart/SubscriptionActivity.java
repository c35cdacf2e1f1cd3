/*
 * Reads three stored values once in onCreate from AppController.data: the subscription level, the
 * expiry and the number of allowed profiles. Each value is written into its TextView after a label
 * from the string resources, and a missing value shows as 0 or "-".
 */
package com.telredor.iheart.iheart;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the stored subscription level, its expiry and the number of profiles allowed.
 */
public class SubscriptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.current_activity = this;
        setContentView(R.layout.subscription);
        // getIntValue gives -1 for a missing level, which means no subscription.
        int level = Math.max(0, AppController.data.getIntValue("subscriptionLevel"));
        ((TextView) findViewById(R.id.subscription_level)).setText(getString(R.string.subscription_level) + ": " + level);
        // An empty expiry string means there is no expiry and shows "-". Only a non-empty value is
        // read again through getDateValue and formatted as day/month/year.
        String expiry = AppController.data.getStringValue("expiry");
        ((TextView) findViewById(R.id.subscription_expiry)).setText(getString(R.string.expiry) + ": " + (expiry.equals("") ? "-"
                : DateFormat.format("dd/MM/yyyy", AppController.data.getDateValue("expiry"))));
        // Any negative count is shown as "-". For example, -1 prints "-" and 5 prints "5".
        int allowed = AppController.data.getIntValue("maxProfilesAllowed");
        ((TextView) findViewById(R.id.profiles_allowed)).setText(getString(R.string.profiles_allowed) + ": " + (allowed < 0 ? "-" : String.valueOf(allowed)));
    }

    public void ShowHomepage(View view) {
        AppController.ShowHomepage();
    }
}
