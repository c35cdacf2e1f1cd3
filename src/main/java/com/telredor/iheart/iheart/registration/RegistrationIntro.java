/*
 * Shows the entry screen for accounts. It records itself as the current activity and passes each
 * button click to AppController, which opens the home page, the sign-up screen or the login
 * screen.
 */
package com.telredor.iheart.iheart.registration;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.telredor.iheart.iheart.AppController;
import com.telredor.iheart.iheart.R;

public class RegistrationIntro extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.current_activity=this;
        setContentView(R.layout.registrationintro);
    }
    public void ShowHomepage(View v)
    {
        AppController.ShowHomepage();
    }
    public void ShowSignup(View v) {
        AppController.ShowSignup();
    }
    public void ShowLogin(View v) {
        AppController.ShowLogin();
    }
}
