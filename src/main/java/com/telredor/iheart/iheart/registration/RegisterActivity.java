/*
 * Shows the sign-up screen. Check requires the e-mail, password and repeated password to be
 * non-empty and the two passwords to match exactly. Register then passes all three, with the
 * stored identifier, to a RegisterThread on a new thread. When the reply's "deviceid" is positive,
 * that thread stores the returned identifier and e-mail. Otherwise it calls WrongCredentials, but
 * only if this screen is still the current activity.
 */
package com.telredor.iheart.iheart.registration;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.telredor.iheart.iheart.AppController;
import com.telredor.iheart.iheart.R;

public class RegisterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // RegisterThread finds this screen through this shared field when the reply arrives.
        AppController.current_activity=this;
        setContentView(R.layout.register);
    }


    public void ShowHomepage(View v)
    {
        AppController.ShowHomepage();
    }

    /**
     * Each empty box is flagged and ends the check at once, so boxes after it keep whatever
     * background they had before.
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
        String password1_m = String.valueOf(((EditText)findViewById(R.id.editTextText5)).getText());
        if(password1_m.equalsIgnoreCase(""))
        {
            findViewById(R.id.editTextText5).setBackground(getDrawable(R.drawable.textbox_error));
            return false ;
        }
        else
            findViewById(R.id.editTextText5).setBackground(null);

        // Unlike the emptiness tests, equals here is case-sensitive. For example, "Abc" and "abc"
        // fail and mark both password boxes red, while the e-mail box stays cleared.
        if(!password_m.equals(password1_m))
        {
            findViewById(R.id.editTextText4).setBackground(getDrawable(R.drawable.textbox_error));
            findViewById(R.id.editTextText5).setBackground(getDrawable(R.drawable.textbox_error));
            return false;
        }


        return true;//All checks returned that the textboxes were filled correctly.
    }

    public void Register(View v){

        if(!Check())
            return;//Check the filled information first

        String identifier = AppController.data.getStringValue("app_identifier");
        String email = String.valueOf(((EditText)findViewById(R.id.editTextText3)).getText());
        String password = String.valueOf(((EditText)findViewById(R.id.editTextText4)).getText());
        // Both copies of the password are sent, even though Check has just found them equal.
        String password1 = String.valueOf(((EditText)findViewById(R.id.editTextText5)).getText());

        RegisterThread rg=new RegisterThread();
        rg.email=email;
        rg.password=password;
        rg.password1=password1;
        rg.identifier=identifier;
        new Thread(rg).start();

    }

    /**
     * All three boxes are marked because RegisterThread only learns that the registration was
     * refused.
     */
    public void WrongCredentials() {
        //Draw the error box.
        findViewById(R.id.editTextText3).setBackground(getDrawable(R.drawable.textbox_error));
        findViewById(R.id.editTextText4).setBackground(getDrawable(R.drawable.textbox_error));
        findViewById(R.id.editTextText5).setBackground(getDrawable(R.drawable.textbox_error));
    }
}
