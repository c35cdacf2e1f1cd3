package com.telredor.iheart.iheart.registration;

import android.os.Build;

import com.telredor.iheart.iheart.AppController;
import com.telredor.iheart.iheart.R;
import com.telredor.iheart.iheart.ServerUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts a sign-up with the device model as its name; on success it stores the identifier and email
 * as LoginThread does.
 */
public class RegisterThread implements Runnable{
    public String email="";
    public String password="";
    public String password1="";
    public String identifier="";


    @Override
    public void run() {
        String name = Build.MODEL;
        Map<String,String> param=new HashMap<String, String>();
        param.put("identifier",identifier );
        param.put("email",email);
        param.put("password",password);
        param.put("password1",password1);
        param.put("name",name);

        // Uses registrationurl, a different resource from the registerurl that sign-in uses.
        JSONObject response=ServerUtils.PostToUrl(AppController.current_activity.getString(R.string.registrationurl), param);
        try {
            // A positive deviceid means the account was created; any other value is a rejection.
            int result=response.getInt("deviceid");
            if(result>0)//New registration deviceid happened
            {
                identifier=response.getString("identifier");
                email=response.getString("email");

                // Storing app_email makes the login screen show the signed-in state afterwards.
                AppController.data.putStringValue("app_identifier",identifier);
                AppController.data.putStringValue("app_email",email);


                // Only the success branch checks for null before posting to the UI.
                if(AppController.current_activity!=null)
                AppController.current_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(AppController.current_activity instanceof RegisterActivity)//If we are still on the register activity we will move to the main page.
                        {
                            AppController.ShowHomepage();
                        }
                    }
                });
            }
            else//Draw the error boxes which show that the password,email,password1 are not correct.
            {

                AppController.current_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(AppController.current_activity instanceof RegisterActivity)//If we are still on the register activity we will mark the errors.
                        {
                            ((RegisterActivity)AppController.current_activity).WrongCredentials();
                        }
                    }
                });

            }
        }catch (Exception ex)
        {
            //Nothing. The server is not available
        }
    }

}
