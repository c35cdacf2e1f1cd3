package com.telredor.iheart.iheart.registration;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.telredor.iheart.iheart.AppController;
import com.telredor.iheart.iheart.R;

/**
 * Sign-off warning screen; SignOut signs this device out and returns home, ShowHomepage leaves it
 * signed in.
 */
public class SignOffActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.current_activity=this;
        setContentView(R.layout.signoffwarning);
    }
    public void ShowHomepage(View v)
    {
        AppController.ShowHomepage();
    }

    /**
     * Forgets the account's e-mail and the identifier the server ties to it, so the next
     * synchronisation registers this device anew, signed out.
     */
    public void SignOut(View v)
    {
        AppController.data.putStringValue("app_email", "");
        AppController.data.putStringValue("app_identifier", "");
        AppController.ShowHomepage();
    }
}
