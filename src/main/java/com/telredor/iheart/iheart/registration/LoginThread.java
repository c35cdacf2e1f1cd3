package com.telredor.iheart.iheart.registration;

import android.os.Build;

import com.telredor.iheart.iheart.AppController;
import com.telredor.iheart.iheart.R;
import com.telredor.iheart.iheart.ServerUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts the credentials with the device model as its name and, on success, stores the identifier
 * and email the server returns.
 */
public class LoginThread implements Runnable{
    public String email="";
    public String password="";
    public String identifier="";


    @Override
    public void run() {
        String name = Build.MODEL;
        Map<String,String> param=new HashMap<String, String>();
        param.put("identifier",identifier );
        param.put("email",email);
        param.put("password",password);
        param.put("name",name);

        // Sends to registerurl; the URL is read through current_activity, which must be non-null
        // when the thread starts.
        JSONObject response=ServerUtils.PostToUrl(AppController.current_activity.getString(R.string.registerurl), param);
        try {
            // A positive deviceid means success; zero or a negative value means the credentials
            // were rejected.
            int result=response.getInt("deviceid");
            if(result>0)//New registration deviceid happened
            {
                // The server's values replace the fields sent, so later requests use what the
                // server assigned.
                identifier=response.getString("identifier");
                email=response.getString("email");

                AppController.data.putStringValue("app_identifier",identifier);
                // Once app_email is stored, LoginActivity opens in its signed-in state next time.
                AppController.data.putStringValue("app_email",email);

                if(AppController.current_activity!=null)
                AppController.current_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The user may have left the screen while the request was running, so
                        // nothing is done elsewhere.
                        if(AppController.current_activity instanceof LoginActivity)//If we are still on the login activity we will move to the main page.
                        {
                            AppController.ShowHomepage();
                        }
                    }
                });
            }
            else//Draw the error boxes which show that the password,email are not correct.
            {

                AppController.current_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(AppController.current_activity instanceof LoginActivity)//If we are still on the login activity we will mark the errors.
                        {
                            ((LoginActivity)AppController.current_activity).WrongCredentials();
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
