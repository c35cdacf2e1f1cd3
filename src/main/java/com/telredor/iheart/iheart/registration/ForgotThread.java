package com.telredor.iheart.iheart.registration;

import com.telredor.iheart.iheart.AppController;
import com.telredor.iheart.iheart.R;
import com.telredor.iheart.iheart.ServerUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts a forgot-password request and, on the UI thread, either returns to the homepage or marks
 * the email as wrong.
 */
public class ForgotThread implements Runnable{
    public String email="";
    public String identifier="";


    @Override
    public void run() {

        Map<String,String> param=new HashMap<String, String>();
        param.put("identifier",identifier );
        param.put("email",email);

        // The URL is read through the current activity, so this line needs current_activity to be
        // non-null when the thread starts.
        JSONObject response=ServerUtils.PostToUrl(AppController.current_activity.getString(R.string.forgoturl), param);
        try {
            // A missing "done" key or a null response throws and ends up in the silent catch
            // below.
            int result=response.getInt("done");
            if(result>0)//The forgot request was accepted
            {

                if(AppController.current_activity!=null)
                AppController.current_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(AppController.current_activity instanceof ForgotActivity)//If we are still on the forgot activity we will move to the main page.
                        {
                            AppController.ShowHomepage();
                        }
                    }
                });
            }
            else//Draw the error box which shows that the email is not correct.
            {

                // Unlike the success branch, this does not check current_activity for null; a null
                // value here is swallowed by the catch.
                AppController.current_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(AppController.current_activity instanceof ForgotActivity)//If we are still on the forgot activity we will mark the error.
                        {
                            ((ForgotActivity)AppController.current_activity).WrongCredentials();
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
