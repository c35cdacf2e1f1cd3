/*
 * Shows the sign-in screen, which doubles as a signed-in view. On creation, a non-empty stored
 * "app_email" means an earlier sign-in succeeded, so Registered swaps the e-mail and password
 * boxes for two buttons. SignIn validates both boxes, then a LoginThread posts them with the
 * stored identifier. On success that thread stores the identifier and e-mail the server returns;
 * on failure it calls WrongCredentials through the shared current activity.
 */
package com.telredor.iheart.iheart.registration;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.telredor.iheart.iheart.AppController;
import com.telredor.iheart.iheart.R;

public class LoginActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so LoginThread can post results back to this screen.
        AppController.current_activity=this;
        setContentView(R.layout.login);
        // This must come after setContentView, since Registered looks up views in the layout.
        if(!AppController.data.getStringValue("app_email").equalsIgnoreCase(""))//The sign in happened before.
        {
            Registered();
        }
    }


    public void ShowHomepage(View v)
    {
        AppController.ShowHomepage();
    }

    public void ShowForgot(View v)
    {
        AppController.ShowForgot();
    }
    public void ShowSignup(View v) {
        AppController.ShowSignup();
    }


    /**
     * Checks the e-mail box and then the password box, stopping at the first empty one. If both
     * are empty, only the e-mail box turns red.
     */
    public boolean Check()
    {
        String email_m = String.valueOf(((EditText)findViewById(R.id.editTextText3)).getText());

        if(email_m.equalsIgnoreCase(""))
        {
            findViewById(R.id.editTextText3).setBackground(getDrawable(R.drawable.textbox_error));
            return false;
        }
        else
            findViewById(R.id.editTextText3).setBackground(null);

        String password_m = String.valueOf(((EditText)findViewById(R.id.editTextText4)).getText());
        if(password_m.equalsIgnoreCase(""))
        {
            findViewById(R.id.editTextText4).setBackground(getDrawable(R.drawable.textbox_error));
            return false ;
        }
        else
            findViewById(R.id.editTextText4).setBackground(null);


        return true;
    }

    public void SignIn(View v){

        if(!Check())
            return;//Check the filled information first

        // The identifier comes from stored app data, not from the screen. LoginThread replaces the
        // stored value with the server's when the sign-in succeeds.
        String identifier = AppController.data.getStringValue("app_identifier");
        String email = String.valueOf(((EditText)findViewById(R.id.editTextText3)).getText());
        String password = String.valueOf(((EditText)findViewById(R.id.editTextText4)).getText());

        LoginThread lg=new LoginThread();
        lg.email=email;
        lg.password=password;
        lg.identifier=identifier;
        new Thread(lg).start();

    }



    public void SignOut(View v)
    {
        AppController.ShowSignOff();
    }

    /**
     * INVISIBLE hides the boxes but keeps their space in the layout, so the buttons shown here do
     * not shift other views.
     */
    public void Registered() {


        findViewById(R.id.editTextText3).setVisibility(View.INVISIBLE);//Hide email
        findViewById(R.id.editTextText4).setVisibility(View.INVISIBLE);//Hide password

        findViewById(R.id.button8).setVisibility(View.VISIBLE);//Show sign in
        findViewById(R.id.button9).setVisibility(View.VISIBLE);//Show sign out
    }

    /**
     * Both boxes are marked because the server reply read by LoginThread does not say which of the
     * two was rejected.
     */
    public void WrongCredentials() {
        //Draw the error box.
        findViewById(R.id.editTextText3).setBackground(getDrawable(R.drawable.textbox_error));
        findViewById(R.id.editTextText4).setBackground(getDrawable(R.drawable.textbox_error));
    }
}
