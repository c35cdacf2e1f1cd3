/*
 * Settings screen whose three buttons only forward the tap to AppController for navigation: home,
 * login (sign in or out) and subscription. onCreate registers the activity as
 * AppController.current_activity before it sets the settings layout.
 */
package com.telredor.iheart.iheart;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Settings screen: the account (sign in or out) and the subscription.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.current_activity = this;
        setContentView(R.layout.settings);
    }

    public void ShowHomepage(View view) {
        AppController.ShowHomepage();
    }

    public void ShowLogin(View view) {
        AppController.ShowLogin();
    }

    public void ShowSubscription(View view) {
        AppController.ShowSubscription();
    }
}
