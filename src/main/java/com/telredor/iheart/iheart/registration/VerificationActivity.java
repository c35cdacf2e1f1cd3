/*
 * Shows the password-reset screen, where the user enters a code and a new password twice. Reset
 * runs Check, then hands the three values and the stored identifier to a VerficationThread on a
 * new thread. That thread moves home when the server accepts them, or calls WrongCredentials here.
 * It finds this screen through AppController.current_activity, which onCreate sets.
 */
package com.telredor.iheart.iheart.registration;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.telredor.iheart.iheart.AppController;
import com.telredor.iheart.iheart.R;

public class VerificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppController.current_activity=this;
        setContentView(R.layout.resetpassword);
    }
    public void ShowHomepage(View v)
    {
        AppController.ShowHomepage();
    }

    /**
     * Checks the code, the password and the repeated password in that order, and stops at the
     * first empty one. A filled box has its error background cleared.
     */
    public boolean Check()
    {
        String code_m = String.valueOf(((EditText)findViewById(R.id.editTextText3)).getText());

        if(code_m.equalsIgnoreCase(""))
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

        // equals is case-sensitive, so "pass1" and "Pass1" mark both password boxes red, while the
        // code box stays cleared.
        if(!password_m.equals(password1_m))
        {
            findViewById(R.id.editTextText4).setBackground(getDrawable(R.drawable.textbox_error));
            findViewById(R.id.editTextText5).setBackground(getDrawable(R.drawable.textbox_error));
            return false;
        }


        return true;//All checks returned that the textboxes were filled correctly.
    }

    public void Reset(View v){

        if(!Check())
            return;//Check the filled information first

        String identifier = AppController.data.getStringValue("app_identifier");
        String code = String.valueOf(((EditText)findViewById(R.id.editTextText3)).getText());
        String password = String.valueOf(((EditText)findViewById(R.id.editTextText4)).getText());
        String password1 = String.valueOf(((EditText)findViewById(R.id.editTextText5)).getText());

        // Every field must be assigned before start, because the thread reads them only inside
        // run.
        VerficationThread vt=new VerficationThread();
        vt.password=password;
        vt.password1=password1;
        vt.code=code;
        vt.identifier=identifier;
        new Thread(vt).start();

    }

    /**
     * All three boxes are marked because the reply's "done" value does not say which input was
     * wrong.
     */
    public void WrongCredentials() {
        //Draw the error box.
        findViewById(R.id.editTextText3).setBackground(getDrawable(R.drawable.textbox_error));
        findViewById(R.id.editTextText4).setBackground(getDrawable(R.drawable.textbox_error));
        findViewById(R.id.editTextText5).setBackground(getDrawable(R.drawable.textbox_error));
    }
}
