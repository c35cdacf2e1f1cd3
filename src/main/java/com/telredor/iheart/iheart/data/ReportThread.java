/*
 * Builds a multi-page PDF health report for the current profile and session, then passes it on
 * through AppController.emailReport, and holds helpers that exchange the device identifier,
 * profile and session with a server. run sets the shared AppController.creatingReport flag, calls
 * downloadReport and then email, clears the flag and asks the current ResultActivity to hide its
 * wait display. downloadReport fills eight inflated layouts from AppController.currentProfile and
 * AppController.currentSession, draws each into a bitmap and writes them as pages of report.pdf in
 * the app's files directory. getIdentifier, synchronizeProfile and synchronizeSession post to URLs
 * held in string resources and store what the server returns in AppController.data or the current
 * profile and session; run calls none of them.
 */
package com.telredor.iheart.iheart.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.telredor.iheart.iheart.AppController;
import com.telredor.iheart.iheart.R;
import com.telredor.iheart.iheart.ResultActivity;
import com.telredor.iheart.iheart.ServerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportThread implements Runnable
{
    /**
     * Read only by getIdentifier: when it is 1, a null server reply also shows the connectivity
     * warning; any other value returns 666 without a warning.
     */
    public int download=0;

    @Override
    public void run()
    {
        // The flag is set before the PDF is built and cleared only after email returns, so it
        // stays true for the whole report and email step.
        AppController.creatingReport=true;
        downloadReport();
        email();
        AppController.creatingReport=false;
        // The cast throws if the current activity is not a ResultActivity, and the catch swallows
        // that, so run then ends without hiding anything.
        try
        {
            ((ResultActivity) AppController.current_activity).hideWait();
        }
        catch(Exception aa)
        {}

    }

    /**
     * Returns the server's reset value (0 when the reply has none), or 666 when no reply could be
     * used; along the way it may store a new identifier, profile limit and email in
     * AppController.data.
     */
    public int getIdentifier()
    {
        try {
            String identifier = AppController.data.getStringValue("app_identifier");
            int subscription = AppController.data.getIntValue("subscriptionLevel");
            // Defaults to the current time, so a missing or unparseable stored expiry is sent as
            // now rather than failing the request.
            Date expiry = new Date();
            try {
                String date=AppController.data.getStringValue("expirySubscription");
                // The stored expiry must be day, month and four-digit year separated by spaces,
                // then a 24-hour time; anything else is ignored by the catch below.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
                expiry = dateFormat.parse(date);
            } catch (Exception ee) {
                //ignore expiry
            }

            Map<String, String> map = new HashMap<>();
            map.put("identifier", identifier);
            map.put("name", Build.MODEL);
            map.put("subscription", String.valueOf(subscription));
            // The expiry goes to the server as milliseconds since the epoch, written as a decimal
            // string.
            map.put("expiry", String.valueOf(expiry.getTime()));
            JSONObject result = ServerUtils.PostToUrl(AppController.current_activity.getString(R.string.identifierurl), map);
            if (result==null )
            {
                if (download==1)
                    AppController.ShowConnectivityWarning();

                // 666 is the value callers get when the server could not be reached, set apart
                // from the reset value read from a normal reply.
                return 666; //cannot download
            }


            // A returned identifier replaces the stored one, so the identifier that
            // synchronizeProfile and synchronizeSession send afterwards is the server's.
            try {
                identifier = result.getString("identifier");
                AppController.data.putStringValue("app_identifier", identifier);
            } catch (Exception iie) {
                //does not have identifier
            }

            String email="";
            try {
                email = result.getString("email");
            } catch (Exception ooo) {
                //does not have email
            }

            int reset=0;
            int maxprofiles=0;
            try {
                maxprofiles=result.getInt("profileallowed");
            } catch (Exception iie) {
                //does not have profileallowed
            }

            try {
                reset=result.getInt("reset");
            } catch (Exception iie) {
                //does not have reset
            }
            // Only a positive limit is stored; a missing or zero profileallowed keeps whatever
            // maxProfilesAllowed was saved before.
            if (maxprofiles>0)
                AppController.data.putIntValue("maxProfilesAllowed",maxprofiles);


            // An empty or missing email leaves the stored app_email unchanged.
            if (!(email.equalsIgnoreCase("")))
                AppController.data.putStringValue("app_email", email);
            return reset;
        } catch (Exception e) {
            // Reached on any other exception, such as a failure reading stored values or the URL
            // resource; unlike the null-reply branch it shows the warning whatever download holds.
            AppController.ShowConnectivityWarning();
            return 666; //cannot download
        }
    }

    /**
     * Runs only when the current profile has no server id yet (serverId below 1), sending the
     * profile as a one-element JSON array; the reply's profiles.active entries give the server id,
     * and with several entries the last one processed wins.
     */
    public void synchronizeProfile()
    {
        if (AppController.currentProfile.serverId<1) {
            // 10000 is only the starting capacity; the builder grows if the profile JSON is
            // longer.
            StringBuilder profiles_data = new StringBuilder(10000);
            profiles_data.append("[");
            profiles_data.append(AppController.currentProfile.toJson());
            profiles_data.append("]");


            String identifier = AppController.data.getStringValue("app_identifier");

            Map<String, String> params = new HashMap<>();
            params.put("identifier", identifier);
            params.put("profile", profiles_data.toString());

            // If PostToUrl returns null, the getJSONObject call below throws, the catch swallows
            // it and the profile keeps its id.
            JSONObject result = ServerUtils.PostToUrl(AppController.current_activity.getString(R.string.newprofileurl), params);

            try {
                JSONObject data = result.getJSONObject("profiles");
                JSONArray profiles = data.getJSONArray("active");
                for (int i = 0; i < profiles.length(); i++) {
                    String json_string = profiles.getString(i);
                    // Each entry is read as a string and cut from the first opening brace to the
                    // last closing brace before parsing, so text around the object is dropped; for
                    // example x{"serverid":5}y becomes {"serverid":5} and gives 5. An entry with
                    // no brace makes indexOf return -1, substring throws and the rest of the loop
                    // is skipped.
                    int start_index = json_string.indexOf("{");
                    int last_index = json_string.lastIndexOf("}");
                    String json_string_object = json_string.substring(start_index, last_index + 1);

                    JSONObject juser = new JSONObject(json_string_object);
                    int serverid = juser.getInt("serverid");


                    // The profile is saved with its new id before the session is updated, so a
                    // failure in the session save still leaves the profile recorded as
                    // synchronized.
                    AppController.currentProfile.serverId = serverid;
                    AppController.currentProfile.save();
                    // The session also records the profile's server id, keeping its link to the
                    // profile in step with the server's numbering.
                    AppController.currentSession.profileServerId=serverid;
                    AppController.currentSession.save();
                }
            } catch (Exception e) {
                //bad exception
            }
        }
    }


    /**
     * Mirrors synchronizeProfile for the current session: only a session with serverId below 1 is
     * posted, as a one-element array, and the serverid from the last active entry is stored and
     * saved; a null or malformed reply leaves the session unchanged.
     */
    public void synchronizeSession()
    {
        if (AppController.currentSession.serverId<1) {
            StringBuilder sessions_data = new StringBuilder(10000);
            sessions_data.append("[");
            sessions_data.append(AppController.currentSession.toJson());
            sessions_data.append("]");


            String identifier = AppController.data.getStringValue("app_identifier");

            Map<String, String> params = new HashMap<>();
            params.put("identifier", identifier);
            params.put("session", sessions_data.toString());

            JSONObject result = ServerUtils.PostToUrl(AppController.current_activity.getString(R.string.newsessionurl), params);

            try {
                JSONObject data = result.getJSONObject("sessions");
                JSONArray sessions = data.getJSONArray("active");
                for (int i = 0; i < sessions.length(); i++) {

                    // Same brace trimming as in synchronizeProfile: text outside the outermost
                    // braces is discarded, and an entry without braces throws and ends the loop.
                    String json_string = sessions.getString(i);
                    int start_index = json_string.indexOf("{");
                    int last_index = json_string.lastIndexOf("}");
                    String json_string_object = json_string.substring(start_index, last_index + 1);

                    JSONObject juser = new JSONObject(json_string_object);
                    int serverid = juser.getInt("serverid");

                    AppController.currentSession.serverId = serverid;
                    AppController.currentSession.save();
                }
            } catch (Exception e) {
                //bad exception
            }
        }
    }

    /**
     * Renders eight layouts in a fixed order into one PdfDocument and writes it to report.pdf;
     * only IOException is caught here, and every page after the first uses the size measured for
     * the first layout.
     */
    public void downloadReport()
    {
        // The path is fixed, so each call overwrites the previous report; createNewFile does
        // nothing when the file already exists, and FileOutputStream then truncates it.
        String _path = AppController.current_activity.getFilesDir().getAbsolutePath()+ File.separator+"report.pdf";
        File file = null;
        FileOutputStream fileOutputStream=null;

        try {
            file = new File(_path);
            file.createNewFile();
            fileOutputStream = new FileOutputStream(file);
            View view = AppController.current_activity.getLayoutInflater().inflate(R.layout.report_page1,null);
            view.setDrawingCacheEnabled(true);
            // Measuring with UNSPECIFIED lets the first layout take its natural size, which
            // becomes the page size of the whole document.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.buildDrawingCache(true);
            // One bitmap pixel is drawn as one PDF unit at origin 0,0, so the page takes the same
            // width and height as the view.
            int pageWidth=view.getMeasuredWidth();
            int pageHeight=view.getMeasuredHeight();
            Bitmap b = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            view.draw(c);
            view.setDrawingCacheEnabled(false); // clear drawing cache
            PdfDocument document = new PdfDocument();
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
            PdfDocument.Page page = document.startPage(pageInfo);
            page.getCanvas().drawBitmap(b,0,0,new Paint());
            document.finishPage(page);

            //Profile
            view = AppController.current_activity.getLayoutInflater().inflate(R.layout.report_page2,null);
            TextView tv = view.findViewById(R.id.textView36);
            // First name stays as entered on the first line and the last name is upper-cased on
            // the second.
            tv.setText(AppController.currentProfile.first+"\n"+AppController.currentProfile.last.toUpperCase());
            tv = view.findViewById(R.id.textView37);
            tv.setText("DATE OF BIRTH - "+ (DateFormat.format("dd/MM/yyyy", AppController.currentProfile.dob).toString()));
            LocalDate now = LocalDate.now();
            // The birth date is converted in the device's default time zone and Period counts only
            // whole years: someone whose birthday falls tomorrow gets one year fewer than the
            // difference of the years.
            LocalDate dob = AppController.currentProfile.dob.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
            Period p = Period.between(dob,now);
            // Held as a double so it can be compared with internalAge below and printed with %.0f,
            // which gives a whole number such as AGE - 39.
            double age=p.getYears();
            tv = view.findViewById(R.id.textView38);
            tv.setText("AGE - "+(String.format("%.0f", age)));
            tv = view.findViewById(R.id.textView39);
            // %.0f requires internalAge to be a floating-point value and %d below requires hr and
            // spo to be integral; a mismatch throws an exception that the IOException catch does
            // not handle.
            tv.setText(String.format("%.0f", AppController.currentSession.internalAge));
            tv = view.findViewById(R.id.textView40);
            tv.setText(String.format("%d", AppController.currentSession.hr));
            tv = view.findViewById(R.id.textView41);
            tv.setText(String.format("%.2f",  AppController.currentSession.aopwv));
            tv = view.findViewById(R.id.textView42);
            tv.setText(String.format("%d", AppController.currentSession.spo));
            view.setDrawingCacheEnabled(true);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // This and later pages are laid out at the first page's size, not their own measured
            // size, so all pages match and anything beyond that size is not drawn.
            view.layout(0, 0, pageWidth, pageHeight);
            view.buildDrawingCache(true);
            b = Bitmap.createBitmap(pageWidth, pageHeight,
                    Bitmap.Config.ARGB_8888);
            c = new Canvas(b);
            view.layout(0, 0, pageWidth, pageHeight);
            view.draw(c);
            view.setDrawingCacheEnabled(false); // clear drawing cache
            pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
            page = document.startPage(pageInfo);
            page.getCanvas().drawBitmap(b,0,0,new Paint());
            document.finishPage(page);


            //internal age
            if (AppController.currentSession.internalAge>age)
                view = AppController.current_activity.getLayoutInflater().inflate(R.layout.report_page3,null);
            else
                view = AppController.current_activity.getLayoutInflater().inflate(R.layout.report_page3l,null);
            TextView tt=view.findViewById(R.id.textView36);
            tt.setText("Your Internal Age is "+String.format("%.0f",  AppController.currentSession.internalAge)+" Years Old");
            view.setDrawingCacheEnabled(true);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, pageWidth, pageHeight);
            view.buildDrawingCache(true);
            b = Bitmap.createBitmap(pageWidth, pageHeight,
                    Bitmap.Config.ARGB_8888);
            c = new Canvas(b);
            view.layout(0, 0, pageWidth, pageHeight);
            view.draw(c);
            view.setDrawingCacheEnabled(false); // clear drawing cache
            pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
            page = document.startPage(pageInfo);
            page.getCanvas().drawBitmap(b,0,0,new Paint());
            document.finishPage(page);

            //reason for internal age
            if (AppController.currentSession.internalAge>age)
                view = AppController.current_activity.getLayoutInflater().inflate(R.layout.report_page4,null);
            else
                view = AppController.current_activity.getLayoutInflater().inflate(R.layout.report_page4l,null);
            tt=view.findViewById(R.id.textView36);
            // The same comparison as for page 3 picks the sentence, so its wording always agrees
            // with the layout chosen just above.
            if (AppController.currentSession.internalAge>age)
                tt.setText(" Your Internal Age has tested age "+String.format("%.0f",  AppController.currentSession.internalAge)+" which is higher than your actual Chronological Age.");
            else
                tt.setText("Your Internal Age has tested age "+String.format("%.0f",  AppController.currentSession.internalAge)+" which is close to or lower than your actual Chronological Age.");

            view.setDrawingCacheEnabled(true);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, pageWidth, pageHeight);
            view.buildDrawingCache(true);
            b = Bitmap.createBitmap(pageWidth, pageHeight,
                    Bitmap.Config.ARGB_8888);
            c = new Canvas(b);
            view.layout(0, 0, pageWidth, pageHeight);
            view.draw(c);
            view.setDrawingCacheEnabled(false); // clear drawing cache
            pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
            page = document.startPage(pageInfo);
            page.getCanvas().drawBitmap(b,0,0,new Paint());
            document.finishPage(page);

            //aopwv
            view = AppController.current_activity.getLayoutInflater().inflate(R.layout.report_page5,null);
            tt = view.findViewById(R.id.textView36);
            // Two decimals, so 7.456 prints as 7.46 meters/second.
            tt.setText("Your Aortic Pulse Wave Velocity is "+String.format("%.2f",  AppController.currentSession.aopwv)+" meters/second");
            view.setDrawingCacheEnabled(true);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, pageWidth, pageHeight);
            view.buildDrawingCache(true);
            b = Bitmap.createBitmap(pageWidth, pageHeight,
                    Bitmap.Config.ARGB_8888);
            c = new Canvas(b);
            view.layout(0, 0, pageWidth, pageHeight);
            view.draw(c);
            view.setDrawingCacheEnabled(false); // clear drawing cache
            pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
            page = document.startPage(pageInfo);
            page.getCanvas().drawBitmap(b,0,0,new Paint());
            document.finishPage(page);

            //hr
            view = AppController.current_activity.getLayoutInflater().inflate(R.layout.report_page6,null);
            tt = view.findViewById(R.id.textView36);
            tt.setText("Your Heart Rate is "+String.format("%d", AppController.currentSession.hr)+" BPM");
            view.setDrawingCacheEnabled(true);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, pageWidth, pageHeight);
            view.buildDrawingCache(true);
            b = Bitmap.createBitmap(pageWidth, pageHeight,
                    Bitmap.Config.ARGB_8888);
            c = new Canvas(b);
            view.layout(0, 0, pageWidth, pageHeight);
            view.draw(c);
            view.setDrawingCacheEnabled(false); // clear drawing cache
            pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
            page = document.startPage(pageInfo);
            page.getCanvas().drawBitmap(b,0,0,new Paint());
            document.finishPage(page);

            //spo2
            view = AppController.current_activity.getLayoutInflater().inflate(R.layout.report_page7,null);
            tt = view.findViewById(R.id.textView36);
            tt.setText("Your SPO2 result is "+String.format("%d", AppController.currentSession.spo)+"%");
            view.setDrawingCacheEnabled(true);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, pageWidth, pageHeight);
            view.buildDrawingCache(true);
            b = Bitmap.createBitmap(pageWidth, pageHeight,
                    Bitmap.Config.ARGB_8888);
            c = new Canvas(b);
            view.layout(0, 0, pageWidth, pageHeight);
            view.draw(c);
            view.setDrawingCacheEnabled(false); // clear drawing cache
            pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
            page = document.startPage(pageInfo);
            page.getCanvas().drawBitmap(b,0,0,new Paint());
            document.finishPage(page);

            // The last page takes no data and is drawn only from its layout.
            view = AppController.current_activity.getLayoutInflater().inflate(R.layout.report_page8,null);
            view.setDrawingCacheEnabled(true);
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, pageWidth, pageHeight);
            view.buildDrawingCache(true);
            b = Bitmap.createBitmap(pageWidth, pageHeight,
                    Bitmap.Config.ARGB_8888);
            c = new Canvas(b);
            view.layout(0, 0, pageWidth, pageHeight);
            view.draw(c);
            view.setDrawingCacheEnabled(false); // clear drawing cache
            pageInfo = new PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1).create();
            page = document.startPage(pageInfo);
            page.getCanvas().drawBitmap(b,0,0,new Paint());
            document.finishPage(page);


            // writeTo and close run only when every page was built; an exception above leaves the
            // document unclosed and the file empty or partial.
            document.writeTo(fileOutputStream);
            document.close();
        } catch (IOException e) {
            Log.i("error",e.getLocalizedMessage());
        } finally {
            // The stream is closed on every path, and a failure while closing is ignored.
            try { if (fileOutputStream != null) fileOutputStream.close(); } catch (IOException e) {}
        }
    }

    /**
     * Called by run after downloadReport whether or not the PDF was written, so the emailed report
     * may be an older or incomplete file.
     */
    public void email()
    {
        AppController.emailReport();
    }
}
