/*
 * Runs in the background to submit a reset code and the new password, typed twice, along with the
 * stored identifier, to the URL held in the newpasswordurl string resource. A positive "done"
 * value in the reply sends the app home; any other value marks the fields on VerificationActivity.
 * Both outcomes are posted to the UI thread, and each checks again that VerificationActivity is
 * still current, since the user may have left it while the request ran.
 */
package com.telredor.iheart.iheart.registration;


import com.telredor.iheart.iheart.AppController;
import com.telredor.iheart.iheart.R;
import com.telredor.iheart.iheart.ServerUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerficationThread implements Runnable{
    /**
     * VerificationActivity.Reset assigns these fields before starting the thread. They default to
     * empty strings.
     */
    public String code="";
    public String password="";
    public String password1="";
    public String identifier="";


    @Override
    public void run() {
        Map<String,String> param=new HashMap<String, String>();
        param.put("identifier",identifier );
        param.put("code",code);
        param.put("password",password);
        param.put("password1",password1);

        JSONObject response=ServerUtils.PostToUrl(AppController.current_activity.getString(R.string.newpasswordurl), param);
        // A reply without "done", or no reply object at all, goes to the catch below and leaves
        // the screen unchanged.
        try {
            int result=response.getInt("done");
            if(result>0)//The new password was accepted
            {
                if(AppController.current_activity!=null)
                    AppController.current_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The instanceof test runs when the UI thread executes this runnable,
                            // not when the reply arrived.
                            if(AppController.current_activity instanceof VerificationActivity)//If we are still on the verification activity we will move to the main page.
                            {
                                AppController.ShowHomepage();
                            }
                        }
                    });
            }
            else//Draw the error boxes which show that the code,password,password1 are not correct.
            {

                AppController.current_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Without this test, a user who had moved to another screen would hit a
                        // failed cast.
                        if(AppController.current_activity instanceof VerificationActivity)
                        {
                            ((VerificationActivity)AppController.current_activity).WrongCredentials();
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
