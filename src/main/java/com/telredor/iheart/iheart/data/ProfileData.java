/*
 * Holds one profile and persists it in two places. Name, date of birth, server id and flags go to
 * a JSON file "<id>_profiledata" under filesDir/data, while the session count goes to the
 * DataStore key "<id>_maxsession". Profiles are addressed by slot id, from 0 up to
 * AppController.data.maxProfile; load, exists and both find methods work from the current
 * profileId, and the scanning methods reuse this object as a cursor, overwriting profileId and
 * every field. Older profiles kept as one DataStore key per field are moved into the file form by
 * fixLegacy. Sessions are SessionData records addressed by profileId and sessionId from 0 up to
 * maxSession. Every file path goes through AppController.current_activity, so it must be set
 * first.
 */
package com.telredor.iheart.iheart.data;

import android.text.format.DateFormat;

import com.telredor.iheart.iheart.AppController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

public class ProfileData {

    public String first = "";
    public String last = "";
    public Date dob = new Date();
    /**
     * -1 means no slot has been assigned yet, and save then allocates one.
     */
    public int profileId = -1;
    /**
     * Sessions occupy ids 0 to maxSession-1 under this profile. The value is kept in the
     * DataStore, not in the JSON file.
     */
    public int maxSession = 0;
    public int serverId = 0;
    public int updated = 0;
    public int deleted = 0;

    /**
     * Filled only by sortSessions.
     */
    public ArrayList<Integer> sortedSessionId = new ArrayList<>();

    public void save() {
        // A new profile takes the lowest slot without a file. For example, with files for 0 and 2
        // and maxProfile 3 it takes 1 and the count is unchanged; with files 0, 1 and 2 it takes 3
        // and "maxprofile" becomes 4.
        if (profileId == -1) {
            int max = AppController.data.maxProfile;
            // find an empty slot
            profileId = 0;
            while (exists()) profileId++;

            if (profileId >= max) {
                AppController.data.putIntValue("maxprofile", profileId + 1);
            }
            // Initialize the profile in one action. So we try to remove all the past memories in the phone with one action.
            SessionData sd = new SessionData();
            sd.profileId = profileId;
            for (int i = 0; i < 100; i++) {
                sd.sessionId = i;
                sd.deleteSession();
            }
        }
        // The session count is written first and the JSON file second.
        StringBuilder K = new StringBuilder(100).append(profileId).append("_maxsession");
        AppController.data.putIntValue(K.toString(), maxSession);

        K = new StringBuilder(100).append(profileId).append("_profiledata");
        AppController.data.writeStringToFile(AppController.current_activity,toJson(),K.toString());
    }

    public void saveAsync() {
        if (profileId == -1) {
            int max = AppController.data.maxProfile;

            // Unlike save, this takes maxProfile as the new id without checking for free slots. It
            // raises only the in-memory count, so the stored "maxprofile" lags until
            // Data.synchMaxProfile is called.
            profileId = max;
            AppController.data.maxProfile = profileId + 1;

            // Initialize the profile in one action. So we try to remove all the past memories in the phone with one action.
            SessionData sd = new SessionData();
            sd.profileId = profileId;
            for (int i = 0; i < 100; i++) {
                sd.sessionId = i;
                sd.deleteSession();
            }
        }
        StringBuilder K = new StringBuilder(100).append(profileId).append("_maxsession");
        AppController.data.putIntValue(K.toString(), maxSession);

        K = new StringBuilder(100).append(profileId).append("_profiledata");
        AppController.data.writeStringToFile(AppController.current_activity,toJson(),K.toString());
    }


    // This function actually loads the profile first so we do not lose info in the process
    public int getMaxSession() {
        // Reloading discards unsaved field changes in this object. When the profile file is
        // missing the result is 0.
        load();
        return maxSession;
    }

    public void setMaxSession(int maxSession) {
        // The other fields are saved as they are stored, not as held in memory. With profileId -1,
        // load fails and save allocates a new slot.
        load();
        this.maxSession = maxSession;
        save();
    }

    public void fixLegacy() {
        int profileCount = AppController.data.maxProfile;
        // For each slot that has legacy keys but no file, the profile is read, saved to a file
        // under the same id, and then the legacy keys are blanked. profileId is left at the last
        // slot visited.
        for (int i = 0; i < profileCount; i++) {
            profileId = i;
            // I can load this data
            if (existsLegacy() && !exists()) {
                loadLegacy();
                save();
                destroyProfileLegacy();
            }
        }
    }

    public void sortSessions() {
        try {
            sortedSessionId = new ArrayList<>();
            // The type match ignores case, and any failure abandons the whole sort, leaving the
            // list empty.
            ArrayList<SessionData> ss = new ArrayList<>();

            for (int i = 0; i < maxSession; i++) {
                SessionData s = new SessionData();
                s.profileId = profileId;
                s.sessionId = i;
                s.load();
                if (s.type.equalsIgnoreCase("internalage")) {
                    ss.add(s);
                }
            }

            // Sorts by session date, oldest first.
            Collections.sort(ss, new Comparator<SessionData>() {
                public int compare(SessionData o1, SessionData o2) {
                    try {
                        return o1.date.compareTo(o2.date);
                    } catch (Exception e) {
                        return -1;
                    }
                }
            });


            for (int i = 0; i < ss.size(); i++) {
                try {
                    sortedSessionId.add(ss.get(i).sessionId);
                } catch (Exception e) {
                    sortedSessionId.add(-1);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns a new list without touching sortedSessionId. The type match is case-sensitive and
     * failures propagate to the caller.
     */
    public ArrayList<Integer> sortInternalAgeSessions() {

        ArrayList<SessionData> ss = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();

        for (int i = 0; i < maxSession; i++) {
            SessionData s = new SessionData();
            s.profileId = profileId;
            s.sessionId = i;
            s.load();
            // Compares contents; a session that failed to load has no type and is left out.
            if ("internalage".equals(s.type)) {
                ss.add(s);
            }
        }

        Collections.sort(ss, new Comparator<SessionData>() {
            public int compare(SessionData o1, SessionData o2) {
                return o1.date.compareTo(o2.date);
            }
        });


        for (int i = 0; i < ss.size(); i++) {
            ids.add(ss.get(i).sessionId);
        }
        return ids;
    }


    public void loadLegacy() {
        first = "";
        last = "";
        dob = new Date();
        updated = 0;
        deleted = 0;
        serverId = 0;
        maxSession = 0;
        try {
            // Legacy keys are "<id>_dob", "<id>_first" and so on. Numeric keys that are absent
            // come back from getIntValue as -1, not 0.
            StringBuilder K = new StringBuilder(100).append(profileId).append("_dob");
            String sd = AppController.data.getStringValue(K.toString());
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
            // A missing or bad dob leaves today's date; the later fields are still read.
            try { dob = dateFormat.parse(sd); } catch (Exception e) {}

            K = new StringBuilder(100).append(profileId).append("_first");
            first = AppController.data.getStringValue(K.toString());

            K = new StringBuilder(100).append(profileId).append("_last");
            last = AppController.data.getStringValue(K.toString());

            K = new StringBuilder(100).append(profileId).append("_serverid");
            serverId = AppController.data.getIntValue(K.toString());

            K = new StringBuilder(100).append(profileId).append("_updated");
            updated = AppController.data.getIntValue(K.toString());

            K = new StringBuilder(100).append(profileId).append("_deleted");
            deleted = AppController.data.getIntValue(K.toString());

            K = new StringBuilder(100).append(profileId).append("_maxsession");
            maxSession = AppController.data.getIntValue(K.toString());


        } catch (Exception e) {
        }
    }

    public boolean load() {
        first = "";
        last = "";
        dob = new Date();
        updated = 0;
        deleted = 0;
        serverId = 0;
        maxSession = 0;
        // Every field is reset first, so a false result leaves defaults. A parse failure part way
        // leaves the fields read before it, and dob is parsed first.
        StringBuilder K = new StringBuilder(60).append(profileId).append("_profiledata");
        File f = new File(AppController.current_activity.getFilesDir().getAbsolutePath() + File.separator + "data"+ File.separator+K);
        if (!f.exists()) return false;
        try {
            JSONObject obj = new JSONObject(Data.getStringFromFile(f));
            String sd = obj.getString("dob");
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
            dob = dateFormat.parse(sd);
            first = obj.getString("first");
            last = obj.getString("last");
            deleted = obj.getInt("deleted");
            updated = obj.getInt("updated");
            serverId = obj.getInt("serverid");
            K = new StringBuilder(100).append(profileId).append("_maxsession");
            // The count comes from the DataStore; if that key is absent it is -1.
            maxSession = AppController.data.getIntValue(K.toString());
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public void loadServerId() {
        // Reloads the whole profile, not just serverId.
        load();
    }

    public boolean existsLegacy() {
        // I can load this data
        StringBuilder K = new StringBuilder(100).append(profileId).append("_first");
        String first = AppController.data.getStringValue(K.toString());
        K = new StringBuilder(100).append(profileId).append("_last");
        String last = AppController.data.getStringValue(K.toString());
        // Blanked legacy names, as left by destroyProfileLegacy, count as absent.
        if (first.equals("") && last.equals("")) return false;
        return true;

    }

    public boolean exists() {
        StringBuilder K = new StringBuilder(60).append(profileId).append("_profiledata");
        File f = new File(AppController.current_activity.getFilesDir().getAbsolutePath() + File.separator + "data"+ File.separator+K);
        // Only the file is checked, so a profile flagged deleted still holds its slot.
        if (!f.exists()) return false;
        return true;
    }

    /** A name as the text of a JSON string: backslashes and quotes escaped. */
    static String escapeJson(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public String toJson() {
        // The dob pattern matches the one load parses. profileid is written, but load never reads
        // it back.
        StringBuilder json = new StringBuilder(600);
        String fn = escapeJson(first);
        String ln = escapeJson(last);
        // Backslashes and quotes in the names are escaped; numbers are written as JSON strings and
        // read back with getInt, which accepts numeric strings.
        json.append("{\"first\":\"").append(fn).append("\", \"last\":\"").append(ln).append("\", \"deleted\":\"").append(deleted).append("\", \"updated\":\"").append(updated).
                append("\", \"serverid\":\"").append(serverId).append("\", \"dob\":\"").append(DateFormat.format("dd MM yyyy HH:mm:ss", dob)).append("\", \"profileid\":\"").
                append(profileId).append("\" }");
        return json.toString();
    }

    public boolean find(String searchFirst, String searchLast, Date searchDob) {

        int maxProfile = AppController.data.maxProfile;
        // Slots are scanned in order and the first non-deleted exact name match wins. On a match
        // the fields hold that profile.
        for (int i = 0; i < maxProfile; i++) {
            try {
                profileId = i;
                this.load();
                int matches = 0;
                if (first.equals(searchFirst)) matches++;
                if (last.equals(searchLast)) matches++;
                // For example, a stored dob at midnight and a search at 23:00 the same day differ
                // by 82,800,000 ms, which is under the 86,400,000 ms limit, so the dob counts as a
                // match.
                long time = Math.abs(dob.getTime() - searchDob.getTime());
                // dates are in milliseconds; allow less than one day of difference
                if (time < 24 * 60 * 60 * 1000L) matches++;
                if (matches == 3 && deleted == 0) {
                    profileId = i;
                    return true;
                }
            } catch (Exception e) {
            }

        }
        // On failure the fields still hold whichever slot was loaded last.
        profileId = -1;
        return false;

    }

    public boolean find(int searchId) {

        int profileCount = AppController.data.maxProfile;
        for (int i = 0; i < profileCount; i++) {
            profileId = i;
            StringBuilder K = new StringBuilder(60).append(profileId).append("_profiledata");
            File f = new File(AppController.current_activity.getFilesDir().getAbsolutePath() + File.separator + "data"+ File.separator+K);
            if (!f.exists()) continue;
            try {
                // serverid is read straight from the JSON to avoid a full load per slot; only a
                // match triggers load. The deleted flag is not checked, and on failure serverId
                // keeps the last value read.
                JSONObject obj = new JSONObject(Data.getStringFromFile(f));
                serverId = obj.getInt("serverid");
                if (serverId == searchId) {
                    load();
                    return true;
                }
            } catch (Exception e) {
            }
        }
        profileId = -1;
        return false;
    }

    public void deleteProfile() {
        // Soft delete: the file stays, so exists remains true and save never reuses the slot. Each
        // session 0 to maxSession-1 is flagged as well.
        load();
        deleted = 1;

        save();
        // Mark the sessions as deleted
        SessionData sd=new SessionData();
        sd.profileId=profileId;
        for (int i = 0; i < maxSession; i++) {
            sd.sessionId=i;
            sd.load();
            sd.deleted=1;
            sd.save();
        }
    }

    public void destroyProfile() {

        // Uses the in-memory maxSession, so load should run first or later sessions are left
        // behind. The "<id>_maxsession" key and the stored "maxprofile" are left unchanged.
        SessionData sd = new SessionData();
        sd.profileId = profileId;
        for (int i = 0; i < maxSession; i++) {
            sd.sessionId = i;
            sd.deleteSession();
        }
        StringBuilder K = new StringBuilder(60).append(profileId).append("_profiledata");
        Data.deleteFile(AppController.current_activity,K.toString());
    }

    public void destroyProfileLegacy() {
        // Overwrites the keys with "" rather than removing them, which makes existsLegacy false.
        // "<id>_maxsession" is not touched.
        StringBuilder K = new StringBuilder(100).append(profileId).append("_dob");
        AppController.data.putStringValue(K.toString(), "");

        K = new StringBuilder(100).append(profileId).append("_first");
        AppController.data.putStringValue(K.toString(), "");

        K = new StringBuilder(100).append(profileId).append("_last");
        AppController.data.putStringValue(K.toString(), "");

        K = new StringBuilder(100).append(profileId).append("_serverid");
        AppController.data.putStringValue(K.toString(), "");

        K = new StringBuilder(100).append(profileId).append("_updated");
        AppController.data.putStringValue(K.toString(), "");

        K = new StringBuilder(100).append(profileId).append("_deleted");
        AppController.data.putStringValue(K.toString(), "");
    }

}
