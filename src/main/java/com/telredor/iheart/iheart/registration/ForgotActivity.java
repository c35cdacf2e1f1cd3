/*
 * Shows the screen for requesting a password reset by e-mail. Forgot runs Check, which only
 * rejects an empty e-mail box, then gives the e-mail and the stored app identifier to a
 * ForgotThread on a new thread. That thread later reaches this screen again through
 * AppController.current_activity and either moves home or calls WrongCredentials.
 */
package com.telredor.iheart.iheart.registration;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.telredor.iheart.iheart.AppController;
import com.telredor.iheart.iheart.R;

public class ForgotActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout so background threads that look up AppController.current_activity
        // find this screen and can post their results to it.
        AppController.current_activity=this;
        setContentView(R.layout.forgot);
    }


    public void ShowHomepage(View v)
    {
        AppController.ShowHomepage();
    }

    public void ShowVerification(View v)
    {
        AppController.ShowVerification();
    }



    public boolean Check()
    {
        String email_m = String.valueOf(((EditText)findViewById(R.id.editTextText3)).getText());

        // Only a fully empty box fails; spaces alone pass. A filled box has any earlier error
        // background removed.
        if(email_m.equalsIgnoreCase(""))
        {
            findViewById(R.id.editTextText3).setBackground(getDrawable(R.drawable.textbox_error));
            return false;
        }
        else
            findViewById(R.id.editTextText3).setBackground(null);


        return true;
    }

    /**
     * The server post happens in ForgotThread, off the UI thread that calls this click handler.
     */
    public void Forgot(View v){

        if(!Check())
            return;//Check the filled information first

        String identifier = AppController.data.getStringValue("app_identifier");
        String email = String.valueOf(((EditText)findViewById(R.id.editTextText3)).getText());
        ForgotThread fr=new ForgotThread();
        fr.email=email;
        fr.identifier=identifier;
        new Thread(fr).start();
    }

    /**
     * ForgotThread calls this on the UI thread when the reply's "done" value is not positive. The
     * red box stays until the next Check finds the field filled.
     */
    public void WrongCredentials() {
        //Draw the error box.
        findViewById(R.id.editTextText3).setBackground(getDrawable(R.drawable.textbox_error));

    }

}
