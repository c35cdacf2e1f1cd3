/*
 * Synchronizes locally stored profiles and their recorded sessions with a server, as a Runnable
 * whose homepage display is posted through runOnUiThread. run first posts the device
 * identification through getIdentifier and stops if the server answers reset 1; otherwise
 * synchronizeAll runs a legacy fix, the profile pass and then the session pass. Each pass posts
 * the whole local list as a JSON array and then applies the server's "removed" and "active" lists
 * back to local storage. The passes share state through AppController.data and the
 * AppController.skipSynchro flag, which any stage checks to stop early. Progress text reaches the
 * screen through UpdateMessage.
 */
package com.telredor.iheart.iheart.data;

import android.os.Build;
import android.util.Log;

import com.telredor.iheart.iheart.AppController;
import com.telredor.iheart.iheart.R;
import com.telredor.iheart.iheart.ServerUtils;
import com.telredor.iheart.iheart.SynchronizationActivity;

import java.text.SimpleDateFormat;
import java.time.temporal.ChronoUnit;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SynchronizeThread implements Runnable {

    /**
     * Once synchronization has run and no email is registered, last_unregistered cycles through 0,
     * 1, 2: a stored 2 becomes 3 and wraps to 0. A reset of 1 returns before synchronizeAll, so
     * the homepage is not shown by this path.
     */
    @Override
    public void run() {
        int reset;
        reset = getIdentifier();

        if (reset==1) {
            return;
        }

        synchronizeAll();

        String email =AppController.data.getStringValue("app_email");
        if (email.equalsIgnoreCase("")) {
            int last_unregistered=AppController.data.getIntValue("last_unregistered");
            last_unregistered=last_unregistered+1;
            if (last_unregistered>2) {
                last_unregistered=0;
            }
            AppController.data.putIntValue("last_unregistered",last_unregistered);
        }
    }

    /**
     * Posts the stored identifier, the device model, the subscription level and the expiry as
     * epoch milliseconds, then stores what the server returns. Every response field is read in its
     * own try, so a missing field or a null response leaves that field's default (empty email, 0
     * profiles, reset 0) instead of failing. Returns the server's reset value, 0 when absent.
     */
    public int getIdentifier() {
        String phone_identifier = AppController.data.getStringValue("app_identifier");
        int subscription= AppController.data.getIntValue("subscriptionLevel");
        // Falls back to the current time when reading the stored expiry throws.
        Date expiry=new Date();

        try {
            expiry= AppController.data.getDateValue("expiry");
        } catch (Exception e) {
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("identifier", phone_identifier );
        params.put("name", Build.MODEL);
        params.put("subscription", String.valueOf(subscription) );
        params.put("expiry", String.valueOf(expiry.getTime()));

        JSONObject result = ServerUtils.PostToUrl(
                AppController.current_activity.getString(R.string.identifierurl),
                params
        );

        try {
            String identifier;
            identifier = result.getString("identifier");
            AppController.data.putStringValue("app_identifier", identifier);
        } catch (Exception e) {
        }

        String email="";
        try {
            email = result.getString("email");
        } catch (Exception e) {
        }

        int profileallowed=0;
        try {
            profileallowed = result.getInt("profileallowed");
        } catch (Exception e) {

        }

        int reset=0;
        try {
            reset = result.getInt("reset");
        } catch (Exception e) {

        }

        // Only a positive limit is stored, so an answer of 0 or a missing field keeps the previous
        // maximum.
        if (profileallowed>0) {
            AppController.data.putIntValue("maxProfilesAllowed",profileallowed);
        }

        // An empty email is never written, so the server cannot clear an email already stored.
        if (!email.equalsIgnoreCase("")) {
            AppController.data.putStringValue("app_email", email);
        }

        try {
            reset = result.getInt("reset");
        } catch (Exception e) {

        }
        return reset;
    }



    /**
     * Each stage ends early when skipSynchro becomes 1, and every exit path shows the homepage, on
     * the UI thread since that touches views.
     * The flag is cleared first so that a value left over from an earlier pass cannot abort this
     * one.
     */
    public void synchronizeAll() {
        AppController.skipSynchro=0;

        ProfileData profileDataObj=new ProfileData();
        // Runs before any network call.
        profileDataObj.fixLegacy();

        if (AppController.skipSynchro==1) {
            AppController.skipSynchro=0;
           AppController.current_activity.runOnUiThread(AppController::ShowHomepage);
            return;
        }

        // The returned reset value is ignored here, unlike in run.
        getIdentifier();

        //without reset check
        AppController.data.initMaxProfile();

        synchronizeProfiles();

        if (AppController.skipSynchro==1) {
            AppController.skipSynchro=0;
            AppController.current_activity.runOnUiThread(AppController::ShowHomepage);
            return;
        }

        synchronizeSessions();

        AppController.skipSynchro=0;

        AppController.current_activity.runOnUiThread(AppController::ShowHomepage);
    }

    /**
     * Works in three phases: removes local duplicates while collecting each existing profile as
     * JSON, posts that array, then applies the server's removed list followed by its active list.
     * The maximum profile count is re-synchronized at the end and on an early stop after posting,
     * but not when stopping during the local scan.
     */
    public void synchronizeProfiles() {
        StringBuilder profileJSON = new StringBuilder(10000);
        profileJSON.append("[");
        Boolean first=true;

        // Local slots 0 to maxProfileLocal-1 are scanned; the count is read once so the scan
        // bounds stay fixed.
        int maxProfileLocal=AppController.data.maxProfile;


        // One ProfileData object is reused as a cursor: find, load, destroyProfile and saveAsync
        // below all act on whichever profile it was last pointed at.
        ProfileData profileDataLocal=new ProfileData();

        UpdateMessage("Synchronizing profiles with server");

        //localize duplicate
        for (int pi=0;pi<maxProfileLocal;pi++) {
            // One-based for display, e.g. slot 2 of 10 shows "3 of 10".
            int countProfile=pi+1;
            UpdateMessage("Synchronizing profiles with server "+countProfile+" of "+maxProfileLocal);


            // Returns before anything is posted to the server.
            if (AppController.skipSynchro==1) {
                return;
            }


            profileDataLocal.profileId=pi;
            if (profileDataLocal.exists()) {
                profileDataLocal.load();

                // Only later slots are compared, so of a duplicate pair the lower slot is kept and
                // the higher one destroyed.
                for (int pi2=pi+1;pi2<maxProfileLocal;pi2++) {
                    ProfileData profileDataLocal2=new ProfileData();
                    profileDataLocal2.profileId=pi2;
                    profileDataLocal2.load();

                    if (profileDataLocal2.exists()) {
                        // Two profiles count as duplicates when first and last names match
                        // ignoring case and their dates of birth are less than 2 days apart. Both
                        // dates are taken in the device's default time zone.
                        if (profileDataLocal2.first.equalsIgnoreCase(profileDataLocal.first)
                                && profileDataLocal2.last.equalsIgnoreCase(profileDataLocal.last)
                                &&
                                (
                                        Math.abs(
                                                ChronoUnit.DAYS.between(
                                                    profileDataLocal.dob.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                                                    profileDataLocal2.dob.toInstant().atZone(ZoneId.systemDefault()).toLocalDate())
                                        )<2
                                )) {
                            // For example dates of birth on the 1st and 2nd of a month are 1 day
                            // apart and the later slot is destroyed; the 1st and 3rd are 2 days
                            // apart and both are kept.
                            profileDataLocal2.destroyProfile();
                        }
                    }
                }


                // The first flag keeps a comma from preceding the first record, giving "[a,b]";
                // with no existing profiles the array sent is "[]".
                String record=profileDataLocal.toJson();
                if (first) {
                    profileJSON.append(record);
                    first=false;
                } else {
                    profileJSON.append(",");
                    profileJSON.append(record);
                }
            } else {
                // Slots that do not exist are destroyed too, with any exception ignored.
                try {
                    profileDataLocal.destroyProfile();
                } catch (Exception e) {

                }
            }
        }

        profileJSON.append("]");

        // Read back from storage because getIdentifier may have replaced it.
        String phone_identifier =  AppController.data.getStringValue("app_identifier");

        Map<String, String> params = new HashMap<String, String>();
        params.put("identifier", phone_identifier );
        params.put("profiles", profileJSON.toString() );

        JSONObject response = ServerUtils.PostToUrl(
                AppController.current_activity.getString(R.string.newprofileurl),
                params
        );

        // Any exception while handling the response ends all remaining handling, but
        // synchMaxProfile below still runs.
        try {
            JSONObject profiles = response.getJSONObject("profiles");
            JSONArray active = profiles.getJSONArray("active");
            JSONArray removed = profiles.getJSONArray("removed");

            // Removals are applied before active entries are processed.
            for (int pi=0;pi<removed.length();pi++) {
                String jsonRemoved=removed.getString(pi);
                // Each entry is a string; everything outside the first "{" and the last "}" is cut
                // off before parsing. An entry without braces makes substring throw, which ends
                // the whole response handling.
                jsonRemoved=jsonRemoved.substring(jsonRemoved.indexOf("{"), jsonRemoved.lastIndexOf("}") + 1);
                JSONObject object = new JSONObject(jsonRemoved);
                int serverid=object.getInt("serverid");
                // Only positive server ids are looked up; other removed entries are ignored.
                if (serverid>0) {
                    boolean found=profileDataLocal.find(serverid);
                    if (found) {
                        //delete local
                        profileDataLocal.destroyProfile();
                    }
                }
            }


            for (int pi=0;pi<active.length();pi++) {
                Log.e("Debug Kim","Profile : "+pi);
                int countProfile=pi+1;
                UpdateMessage("Synchronizing profile "+countProfile+" of "+active.length());
                maxProfileLocal=AppController.data.maxProfile;

                // Same brace trimming as for removed entries.
                String jsonProfile=active.getString(pi);
                jsonProfile=jsonProfile.substring(jsonProfile.indexOf("{"), jsonProfile.lastIndexOf("}") + 1);
                JSONObject object = new JSONObject(jsonProfile);
                int serverid=object.getInt("serverid");
                // A known positive server id overwrites the matched local profile; an unknown or
                // non-positive id falls back to matching by name and date of birth, and a new
                // profile is saved when that also fails.
                if (serverid>0) {
                   boolean found=profileDataLocal.find(serverid);
                   if (found) {
                       String first_=object.getString("first");
                       String last_=object.getString("last");
                       String dob=object.getString("dob");
                       // Dates are expected in the form "05 03 1980 00:00:00"; a parse failure
                       // here throws out to the outer catch.
                       SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
                       Date dob_=simpleDateFormat.parse(dob);

                       profileDataLocal.first=first_;
                       profileDataLocal.last=last_;
                       profileDataLocal.dob=dob_;
                       // Setting updated to 0 marks the local copy as matching the server.
                       profileDataLocal.updated=0;
                       profileDataLocal.serverId=serverid;
                       profileDataLocal.saveAsync();
                   } else {
                       // Entries whose first or last name is empty or the text "null" in any case
                       // are skipped entirely.
                       if (!object.getString("first").equalsIgnoreCase("")
                               && !object.getString("first").equalsIgnoreCase("null")
                               && !object.getString("last").equalsIgnoreCase("")
                               && !object.getString("last").equalsIgnoreCase("null")
                        ) {
                           Boolean foundLocal=false;
                           // A lookup failure only leaves foundLocal false; the parse is repeated
                           // below and would then throw to the outer catch.
                           try {
                               String first_ = object.getString("first");
                               String last_ = object.getString("last");
                               String dob = object.getString("dob");
                               SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
                               Date dob_ = simpleDateFormat.parse(dob);
                               foundLocal=profileDataLocal.find(first_, last_, dob_);
                           } catch (Exception ex) {
                           }

                           if (foundLocal) {
                               String first_=object.getString("first");
                               String last_=object.getString("last");
                               String dob=object.getString("dob");
                               SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
                               Date dob_=simpleDateFormat.parse(dob);

                               // Loads the matched profile fully so that fields not overwritten
                               // below are kept when it is saved.
                               profileDataLocal.load();

                               profileDataLocal.first=first_;
                               profileDataLocal.last=last_;
                               profileDataLocal.dob=dob_;
                               profileDataLocal.updated=0;
                               profileDataLocal.serverId=serverid;
                               profileDataLocal.saveAsync();
                           } else {
                               String first_ = object.getString("first");
                               String last_ = object.getString("last");
                               String dob = object.getString("dob");
                               SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
                               Date dob_ = simpleDateFormat.parse(dob);

                               // The cursor variable is replaced, so later find calls in this loop
                               // act on this new object.
                               profileDataLocal= new ProfileData();

                               profileDataLocal.first = first_;
                               profileDataLocal.last = last_;
                               // Saved with profileId -1 instead of any existing slot number.
                               profileDataLocal.profileId = -1;
                               profileDataLocal.dob = dob_;
                               profileDataLocal.updated = 0;
                               profileDataLocal.serverId = serverid;
                               profileDataLocal.saveAsync();
                           }
                       }
                   }
                } else {
                    // Same name-based match or create as above; the server id is stored as
                    // received, 0 or negative.
                    if (!object.getString("first").equalsIgnoreCase("")
                            && !object.getString("first").equalsIgnoreCase("null")
                            && !object.getString("last").equalsIgnoreCase("")
                            && !object.getString("last").equalsIgnoreCase("null")
                    ) {
                        Boolean foundLocal=false;
                        try {
                            String first_ = object.getString("first");
                            String last_ = object.getString("last");
                            String dob = object.getString("dob");
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
                            Date dob_ = simpleDateFormat.parse(dob);
                            foundLocal=profileDataLocal.find(first_, last_, dob_);
                        } catch (Exception ex) {
                        }

                        if (foundLocal) {
                            String first_=object.getString("first");
                            String last_=object.getString("last");
                            String dob=object.getString("dob");
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
                            Date dob_=simpleDateFormat.parse(dob);

                            profileDataLocal.load();

                            profileDataLocal.first=first_;
                            profileDataLocal.last=last_;
                            profileDataLocal.dob=dob_;
                            profileDataLocal.updated=0;
                            profileDataLocal.serverId=serverid;
                            profileDataLocal.saveAsync();
                        } else {
                            String first_ = object.getString("first");
                            String last_ = object.getString("last");
                            String dob = object.getString("dob");
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
                            Date dob_ = simpleDateFormat.parse(dob);

                            profileDataLocal= new ProfileData();

                            profileDataLocal.first = first_;
                            profileDataLocal.last = last_;
                            profileDataLocal.profileId = -1;
                            profileDataLocal.dob = dob_;
                            profileDataLocal.updated = 0;
                            profileDataLocal.serverId = serverid;
                            profileDataLocal.saveAsync();
                        }
                    }
                }

                // Checked after each active entry; the profile count is re-synchronized before
                // stopping.
                if (AppController.skipSynchro==1) {
                    AppController.data.synchMaxProfile();
                    return;
                }
            }



        } catch (Exception ex) {

        }

        AppController.data.synchMaxProfile();
    }

    /**
     * Messages are dropped unless the current activity is a SynchronizationActivity.
     */
    public void UpdateMessage(String message) {
        if (AppController.current_activity instanceof SynchronizationActivity) {
            ((SynchronizationActivity)AppController.current_activity).updateMessage(message);
        }
    }


    /**
     * Collects every stored session of profiles that have a positive server id, posts them, then
     * applies the server's active sessions and saves per-profile session counts, and finally
     * deletes the sessions the server lists as removed.
     */
    public void synchronizeSessions()  {

        StringBuilder sessionJSON = new StringBuilder(10000);
        sessionJSON.append("[");

        int maxProfileLocal=AppController.data.maxProfile;

        ProfileData profileDataLocal=new ProfileData();

        Boolean first=true;

        for (int pi=0;pi<maxProfileLocal;pi++) {
            int countProfile=pi+1;
            UpdateMessage("Synchronizing recordings with server "+countProfile+" of "+maxProfileLocal);

            // Returns before anything is posted to the server.
            if (AppController.skipSynchro==1) {
                return;
            }

            profileDataLocal.profileId=pi;
            if (profileDataLocal.exists()) {
                // Only the server id is read here; profiles without a positive one contribute no
                // sessions.
                profileDataLocal.loadServerId();
                if (profileDataLocal.serverId>0) {
                    // A single SessionData is reused for all session slots of this profile.
                    SessionData sessionData=new SessionData();
                    sessionData.profileId=profileDataLocal.profileId;
                    for (int si = 0; si < profileDataLocal.maxSession; si++) {
                        sessionData.sessionId = si;
                        if (sessionData.exists()) {
                            sessionData.load();

                            // Joined with commas using the same first flag as the profile array.
                            String record=sessionData.toJson();
                            if (first) {
                                sessionJSON.append(record);
                                first=false;
                            } else {
                                sessionJSON.append(",");
                                sessionJSON.append(record);
                            }
                        }
                    }
                }
            }
        }

        sessionJSON.append("]");


        String phone_identifier =  AppController.data.getStringValue("app_identifier");

        Map<String, String> params = new HashMap<String, String>();
        params.put("identifier", phone_identifier );
        params.put("sessions", sessionJSON.toString() );

        JSONObject response = ServerUtils.PostToUrl(
                AppController.current_activity.getString(R.string.newsessionurl),
                params
        );


        try {

            JSONObject sessions = response.getJSONObject("sessions");
            JSONArray active = sessions.getJSONArray("active");
            JSONArray removed = sessions.getJSONArray("removed");

           //Lookup local duplicated
            Map<Integer,Integer> map=new HashMap<Integer,Integer>();
            SessionData sessionDataLocal=new SessionData();

            for (int pi=0;pi<active.length();pi++) {
                int countProfile=pi+1;
                UpdateMessage("Synchronizing recordings "+countProfile+" of "+active.length());

                String jsonSession=active.getString(pi);
                jsonSession=jsonSession.substring(jsonSession.indexOf("{"), jsonSession.lastIndexOf("}") + 1);
                JSONObject object = new JSONObject(jsonSession);

                int profileserverid_=object.getInt("profileserverid");
                String type_=object.getString("type");

                // Only sessions of type "internalage" that belong to a local profile with that
                // positive server id are handled; others are ignored.
                if (type_.equalsIgnoreCase("internalage")
                        && profileserverid_>0
                        && profileDataLocal.find(profileserverid_)) {

                    sessionDataLocal.profileId=profileDataLocal.profileId;

                    int maxSession=0;


                    // The cached count is preferred because the stored one is not yet updated
                    // during this loop.
                    if (map.containsKey(profileDataLocal.profileId)) {
                        maxSession = map.get(profileDataLocal.profileId);
                    } else {
                        maxSession = profileDataLocal.getMaxSession();
                    }


                    // Errors are caught per entry, so a bad date or missing field skips only this
                    // session and the loop continues.
                    try {
                        String dateStr = object.getString("date");
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
                        Date date = simpleDateFormat.parse(dateStr);
                        boolean found = sessionDataLocal.find(date,maxSession);
                        if (found) {
                            // An existing session only has its updated flag cleared; the server's
                            // values are not copied onto it.
                            sessionDataLocal.load();
                            sessionDataLocal.updated=0;
                            sessionDataLocal.save();
                        } else {
                            // A new session takes all its values from the server entry and is
                            // saved with sessionId -1.
                            sessionDataLocal.sessionId = -1;
                            sessionDataLocal.serverId = object.getInt("serverid");
                            sessionDataLocal.profileServerId = object.getInt("profileserverid");
                            sessionDataLocal.updated = object.getInt("update");
                            sessionDataLocal.deleted = object.getInt("delete");
                            sessionDataLocal.day = object.getString("day");
                            sessionDataLocal.date = date;
                            sessionDataLocal.type = object.getString("type");

                            if (type_.equalsIgnoreCase("internalage")) {
                                sessionDataLocal.hr=object.getInt("hr");
                                sessionDataLocal.spo=object.getInt("spo");
                                sessionDataLocal.aopwv=object.getDouble("aopwv");
                                sessionDataLocal.internalAge=object.getDouble("internalage");
                            }

                            // The count returned by saveAsync is cached for the next new session
                            // of this profile.
                            int maxSessionNew = sessionDataLocal.saveAsync(maxSession);
                            map.put(profileDataLocal.profileId, maxSessionNew);
                        }
                    } catch (Exception ex) {

                    }
                }

                // On an early stop the cached counts are still written, but the removed list is
                // not processed.
                if (AppController.skipSynchro==1) {
                    Iterator<Integer> it = map.keySet().iterator();
                    while (it.hasNext()) {
                        int profileID = it.next();
                        int maxSession = map.get(profileID);
                        profileDataLocal.profileId=profileID;
                        profileDataLocal.setMaxSession(maxSession);
                    }
                   return;
                }
            }

            //save maxsession
            Iterator<Integer> it=map.keySet().iterator();
            // Each profile touched in the loop gets its final session count written once.
            while (it.hasNext()) {
                int profileID=it.next();
                int maxSession=map.get(profileID);
                profileDataLocal.profileId=profileID;
                profileDataLocal.setMaxSession(maxSession);
            }


            //remove the data
            for (int pi=0;pi<removed.length();pi++) {
                // Removed entries are matched by profileserverid to a local profile, then by date
                // to a session; entries with a non-positive or unknown profile server id are
                // skipped.
                String jsonSession=removed.getString(pi);
                jsonSession=jsonSession.substring(jsonSession.indexOf("{"), jsonSession.lastIndexOf("}") + 1);
                JSONObject object = new JSONObject(jsonSession);
                int serverid=object.getInt("profileserverid");
                if (serverid>0) {
                    boolean foundProfile=profileDataLocal.find(serverid);
                    if (!foundProfile) {
                        continue;
                    }
                } else {
                    continue;
                }

                sessionDataLocal.profileId=profileDataLocal.profileId;

                // A date that fails to parse skips only this entry.
                try {
                    String dateStr = object.getString("date");
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
                    Date date = simpleDateFormat.parse(dateStr);
                    // Uses the date-only lookup, unlike the active loop which also passes the
                    // session count.
                    boolean found = sessionDataLocal.find(date);
                    if (found) {
                       sessionDataLocal.deleteSession();
                    }
                } catch (Exception ex) {

                }
            }
        } catch (Exception ex) {
        }
    }
}
