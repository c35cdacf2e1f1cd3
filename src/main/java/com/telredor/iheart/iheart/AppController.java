/*
 * Holds app-wide state as static fields: the Data store, the current profile and session, and
 * references to the activity on screen, the homepage and the recording screen. Most Show methods
 * start their target from current_activity with no transition and then finish the caller unless it
 * is MainActivity, which stays alive underneath; ShowHomepage and ShowRecording instead finish
 * screens and reassign current_activity. Nearly every method dereferences current_activity, so it
 * must be set before they run. The class also requests runtime permissions, checks connectivity,
 * and downloads a PDF report that emailReport then shares.
 */
package com.telredor.iheart.iheart;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.telredor.iheart.iheart.data.Data;
import com.telredor.iheart.iheart.data.ProfileData;
import com.telredor.iheart.iheart.data.SessionData;
import com.telredor.iheart.iheart.registration.ForgotActivity;
import com.telredor.iheart.iheart.registration.LoginActivity;
import com.telredor.iheart.iheart.registration.RegisterActivity;
import com.telredor.iheart.iheart.registration.RegistrationIntro;
import com.telredor.iheart.iheart.registration.SignOffActivity;
import com.telredor.iheart.iheart.registration.VerificationActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

public class AppController extends Application {
    /**
     * Set in onCreate; getInstance returns null until the Application has been created.
     */
    private static AppController sInstance;
    public static int skipSynchro = 0;

    /**
     * Created once in onCreate; setCurrentProfile stores the last chosen profile id in it under
     * "lastProfile".
     */
    public static Data data;
    public static SessionData currentSession;
    public static ProfileData currentProfile;
    /**
     * Context for the Show methods, checkPermissions, the connectivity dialog, emailReport and
     * isNetworkAvailable; the methods that start activities dereference it without a null check.
     */
    public static AppCompatActivity current_activity;
    /**
     * Cast to MainActivity in ShowHomepage and setCurrentProfile; ShowHomepage makes it current
     * again rather than starting a new homepage.
     */
    public static AppCompatActivity homepage_activity;
    /**
     * Finished by ShowInstruction3 and ShowHomepage, with a null value or failure ignored, and
     * made current again by ShowRecording.
     */
    public static AppCompatActivity recording_activity;
    public static boolean creatingReport = false;

    private static final int REQUEST_BLUETOOTH_CONNECT = 6 ;
    private static final int REQUEST_BLUETOOTH_SCAN = 5;
    private static final int REQUEST_BLUETOOTH_ADMIN = 4;
    private static final int REQUEST_ACCESS_FINE_LOCATION = 3;


    /**
     * Order matters: checkPermissions skips index 2 (BLUETOOTH_SCAN) and 3 (BLUETOOTH_CONNECT)
     * below Android 12 and index 6 (ACCESS_BACKGROUND_LOCATION) below Android 10, so moving
     * entries changes which permission those checks skip.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            Manifest.permission.INTERNET,
    };

    /**
     * Runs before any activity is created, so sInstance and data are ready by the time a screen
     * uses them.
     */
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        data = new Data();
    }
    /**
     * Replaces the current session with a new one for the current profile and loads it, then
     * reloads that profile and re-sorts its sessions.
     */
    public static void setCurrentSession(int sessionId) {
        SessionData currentSession = new SessionData();
        // The new session is published before load runs, so the static field already points at it
        // even if load fails.
        AppController.currentSession = currentSession;
        // Requires currentProfile to be set; a null profile throws NullPointerException here.
        currentSession.profileId = AppController.currentProfile.profileId;
        currentSession.sessionId = sessionId;
        currentSession.load();
        // Reloaded so a session saved since the profile was read counts, and a later save of the
        // profile keeps that count.
        AppController.currentProfile.load();
        AppController.currentProfile.sortSessions();
    }
    /**
     * Replaces the current profile with a fresh object holding only the id. Ids below -1 stop
     * there: nothing is loaded or stored. For example, -2 returns early, while -1 and 0 are
     * loaded, saved as "lastProfile" and shown on the homepage.
     */
    public static void setCurrentProfile(int profileId) {

        AppController.currentProfile = new ProfileData();
        AppController.currentProfile.profileId = profileId;
        if (profileId < -1)
            return;
        AppController.currentProfile.load();
        AppController.data.putIntValue("lastProfile", profileId);
        // Refreshes the homepage; a null or non-MainActivity homepage throws and is ignored.
        try { ((MainActivity) AppController.homepage_activity).update(); } catch (Exception e) {}
    }

    public static AppController getInstance() {
        return sInstance;
    }
    /**
     * Collects the permissions that apply to the running Android version and are not yet granted,
     * then asks for them in a single request.
     */
    public static void checkPermissions()
    {
        boolean p;
        int i;
        ArrayList<String> missing = new ArrayList<>();
        for (i = 0; i < PERMISSIONS.length; i++) {
            p = true;
            // Example: on Android 11, indexes 2 and 3 are skipped and index 6 is checked; on
            // Android 9 all three are skipped.
            if (i == 2 && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                p = false;
            if (i == 3 && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                p = false;
            if (i == 6 && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
                p = false;

            if (p == false)
                continue;
            try {
                // An exception here, such as one caused by a null current_activity, is only
                // printed and the permission is not counted as missing.
                if (ActivityCompat.checkSelfPermission(current_activity, PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED)
                    missing.add(PERMISSIONS[i]);
            } catch (Exception ex) { ex.printStackTrace(); }
        }
        // Only one request runs at a time, so the missing permissions are requested together,
        // under the REQUEST_BLUETOOTH_SCAN code. Android 11+ ignores a request that has background
        // location with others, so that one is asked for once it is the only one missing.
        if (missing.size() > 1)
            missing.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // When nothing is missing no request is made, so no permission result is delivered.
        if (!missing.isEmpty())
            ActivityCompat.requestPermissions(current_activity, missing.toArray(new String[0]), REQUEST_BLUETOOTH_SCAN);
    }
    /**
     * Shows the synchronization screen; the homepage stays alive underneath so ShowHomepage can
     * return to it by finishing the screens above it.
     */
    public static void ShowSynchronization(){
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, SynchronizationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    }
    public static void ShowSettings(){
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, SettingsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    }
    public static void ShowInstruction1(){
        // Profile id -1 sends the user to create a profile instead of starting the instructions.
        if (currentProfile.profileId == -1)
            ShowNewprofile();
        else {
            AppCompatActivity from = current_activity;
            Intent intent = new Intent(current_activity, Instruction1Activity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            current_activity.startActivity(intent);
            if ((from instanceof MainActivity) == false)
                from.finish();
        }
    }
    public static void ShowInstruction2(){
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, Instruction2Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    }
    public static void ShowInstruction3(){
        // Finishes any earlier recording screen before a new one starts, so two recording screens
        // are not left open; a null reference throws and is ignored.
        try {
            recording_activity.finish();
        } catch( Exception e) { };

        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, RecordingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    }
    public static void ShowInstruction4(){

        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, Instruction4Activity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        // When opened from RecordingActivity, the recording screen is kept underneath so
        // ShowRecording can return to it.
        if ((from instanceof MainActivity) == false && (from instanceof RecordingActivity) == false)
            from.finish();
    }
    /**
     * Does nothing unless Instruction4Activity is current; then it closes that screen and hands
     * control back to the kept recording screen.
     */
    public static void ShowRecording(){

        AppCompatActivity from = current_activity;
        if (from instanceof Instruction4Activity) {
            from.finish();
            // No activity is started here, so current_activity is pointed back at the recording
            // screen directly.
            current_activity = recording_activity;
        }
    }
    public static void ShowResults(){
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, ResultActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    }
    public static void ShowProfiles(){
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, ProfilesActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    }
    public static void ShowNewprofile(){
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, NewprofileActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    }
    public static void ShowHistory(){
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, HistoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    }
    /**
     * Returns to the homepage by finishing the current and recording screens rather than starting
     * a new activity.
     */
    public static void ShowHomepage() {
        AppCompatActivity from = current_activity;
        if ((from instanceof MainActivity) == false)
            from.finish();

        try {
            recording_activity.finish();
        } catch( Exception e) { };

        // Assumes homepage_activity is a MainActivity; otherwise the cast below throws
        // ClassCastException, unless the caller was RegistrationIntro.
        current_activity = homepage_activity;
        // the previous activity decides whether the homepage is refreshed
        if ((from instanceof RegistrationIntro) == false)
            ((MainActivity)current_activity).update();
    }
    public static void ShowForgot(){
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, ForgotActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    }
    /**
     * Opens SubscriptionActivity in the same way as ShowSubscription.
     */
    public static void ShowSubscriptions(){
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, SubscriptionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    };
    public static void ShowSignup() {
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, RegisterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    };
    public static void ShowVerification() {
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, VerificationActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    }
    public  static void ShowLogin() {
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    }
    public  static void ShowRegistrationIntro() {
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, RegistrationIntro.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    }
    public  static void ShowSignOff() {
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, SignOffActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    }
    public static void ShowSubscription() {
        AppCompatActivity from = current_activity;
        Intent intent = new Intent(current_activity, SubscriptionActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        current_activity.startActivity(intent);
        if ((from instanceof MainActivity) == false)
            from.finish();
    }
    /**
     * Posts to the UI thread so it can be called from a background thread; the dialog's only
     * button just dismisses it, and any failure to show it, such as a closing activity, is
     * ignored.
     */
    public static void ShowConnectivityWarning() {
        current_activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    new AlertDialog.Builder(current_activity)
                            .setTitle(current_activity.getResources().getString(R.string.connectivity_title))
                            .setMessage(current_activity.getResources().getString(R.string.connectivity_msg))
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(current_activity.getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }}).show();
                } catch (Exception ignored) {
                }
            }
        });

    }
    /**
     * Shares report.pdf from the files directory through an app chooser, so saveReport should have
     * written that file first.
     */
    public static void emailReport(){
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        // Installs a VM policy built with no detections, replacing any policy set earlier in the
        // process.
        StrictMode.setVmPolicy(builder.build());

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("application/pdf");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{""});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "iHeart Internal Age Report");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Your report attached");

        String path = AppController.current_activity.getFilesDir().getAbsolutePath() + File.separator + "report.pdf";
        File file = new File(path);
        // The authority must match a FileProvider declared for the app whose paths cover the files
        // directory; otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(current_activity, "com.telredor.iheart.iheart.fileprovider", file);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the chosen mail app read the content URI without holding storage permissions
        // itself.
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        current_activity.startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
    }
    /**
     * Downloads the report and writes it to report.pdf in the app's files directory, the file
     * emailReport attaches. Any failure is only logged.
     */
    public static void saveReport() {
        try {
            // The download address comes from the reporturl string resource.
            URL u1 = new URL(getInstance().getString(R.string.reporturl));

            URLConnection uc1 = u1.openConnection();
            //Test that the connection is OK
            uc1.connect();
            //Get the Content-Length
            int reportLength = uc1.getContentLength();
            // Try-with-resources closes both streams even when the copy fails;
            // Files.newOutputStream creates report.pdf or truncates an existing one.
            try (InputStream in1 = new BufferedInputStream(u1.openStream());
                 OutputStream out1 = Files.newOutputStream(Paths.get(getInstance().getFilesDir().getAbsolutePath() + File.separator + "report.pdf"))) {
                //Write the content to a file
                byte data[] = new byte[1024];
                int count;
                // Copies in chunks of up to 1024 bytes until read returns -1, writing only the
                // bytes read; a 2500-byte report is written as 1024, 1024 and 452 bytes.
                while ((count = in1.read(data)) != -1) {
                    out1.write(data, 0, count);
                }
                out1.flush();
            }
        } catch (Exception ex1) {
            // A failure partway through the copy leaves report.pdf holding only the bytes written
            // so far.
            Log.e("Error: ", "Report download failed", ex1);
        }
    }
    public static void SaveRecording(double ear16, double ear32, double[] hrs, ArrayList<Integer> ppgIRs) {}


    /**
     * Returns true only when there is an active network that reports itself connected; any
     * exception, such as a null current_activity, counts as no network.
     */
    public static boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) current_activity.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
        } catch (Exception ex) {
            return false;
        }
    }
}
