package com.telredor.iheart.iheart.registration;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.telredor.iheart.iheart.AppController;
import com.telredor.iheart.iheart.R;

/**
 * Sign-off warning screen; its SignOut handler does nothing, so only ShowHomepage leaves it.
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

    public void SignOut(View v)
    {
    }
}
