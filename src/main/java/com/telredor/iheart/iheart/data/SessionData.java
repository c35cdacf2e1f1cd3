/*
 * Holds one measurement session for a profile and stores it through AppController.data. The main
 * record is a JSON string in a file named <profileId>_session_<sessionId>. The data array and the
 * ref list go to sibling files ending in _data and _ref, and the recording date is kept under a
 * <profileId>_<sessionId>_recordedon key. save and saveAsync assign an id when sessionId is -1 and
 * then write all of these, while load reads the JSON back through loadInternalAge, which also
 * refills data and ref. find walks session ids through loadDate and changes sessionId and date as
 * it goes, and deleteSession blanks the date key and removes the three files.
 */
package com.telredor.iheart.iheart.data;

import android.text.format.DateFormat;

import com.telredor.iheart.iheart.AppController;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class SessionData {

    public String day;
    public Date date;       // Exact date
    public String type;     // internalage

    public int serverId;
    public int deleted;

    /**
     * -1 marks a session with no id yet, which save and saveAsync replace. The id is part of every
     * file and key name, so it must be set before calling exists, load, loadDate or deleteSession.
     */
    public int sessionId;
    public int profileId;
    /**
     * 0 means unknown; toJsonInternalAge and loadInternalAge fill it from the local profile when
     * that profile exists.
     */
    public int profileServerId;
    public int updated;

    // internal age
    public double internalAge;
    public int hr;
    public int spo;
    public double aopwv;
    public ArrayList<Double> spectrum;
    public ArrayList<String> Notes;
    public ArrayList<Integer> NotesTimes;
    public ArrayList<Double> NN;
    public ArrayList<Double> ptt;
    public ArrayList<Integer> xptt;
    public ArrayList<Integer> Spos;
    public ArrayList<Integer> HRs;
    /**
     * Written to and read from the _ref side file; save writes no file when the list is empty.
     */
    public ArrayList<Integer> ref;

    public double lf;
    public double hf;
    public double hrvscore;

    public double sd1;
    public double sd1sd2;
    public double sd2;

    /**
     * Saved as a list of doubles in the _data side file; loadInternalAge leaves the array
     * unchanged when that file reads back null.
     */
    public double[] data;

    /**
     * Only one JSON layout exists, so this delegates to the internal age form; save and saveAsync
     * write its result as the main session file.
     */
    public String toJson()
    {
        return toJsonInternalAge();
    }

    /**
     * Every value, numbers included, is written as a quoted JSON string. Day has its quotes
     * escaped and the names go through ProfileData.escapeJson; type must not contain a quote. A
     * null day or date throws inside the try, and the builder is then closed with whatever was
     * appended before the throw.
     */
    public String toJsonInternalAge()
    {
        StringBuilder sb = new StringBuilder(600);

        sb.append("{");
        try
        {
            // Session Data
            sb.append("\"day\":\"");
            sb.append(day.replace("\"", "\\\""));
            sb.append("\", ");
            sb.append("\"type\":\"");
            sb.append(type);
            sb.append("\", ");
            sb.append("\"hr\":\"");
            sb.append(hr);
            sb.append("\", ");
            sb.append("\"spo\":\"");
            sb.append(spo);
            sb.append("\", ");
            sb.append("\"aopwv\":\"");
            sb.append(aopwv);
            sb.append("\", ");
            sb.append("\"internalage\":\"");
            sb.append(internalAge);
            sb.append("\", ");
            sb.append("\"date\":\"");
            // Same pattern that loadInternalAge parses with, so the date survives a round trip at
            // whole-second precision and its milliseconds are lost.
            sb.append(DateFormat.format("dd MM yyyy HH:mm:ss", date));
            sb.append("\", ");
            sb.append("\"deleted\":\"");
            sb.append(deleted);
            sb.append("\", ");
            sb.append("\"updated\":\"");
            sb.append(updated);
            sb.append("\", ");
            sb.append("\"serverid\":\"");
            sb.append(serverId);
            sb.append("\", ");

            // Profile Data
            if (profileServerId == 0) {
                ProfileData profile = new ProfileData();
                profile.profileId = profileId;
                if (profile.exists()) {
                    profile.load();
                    profileServerId = profile.serverId;
                }
            }
            sb.append("\"profileserverid\":\"");
            sb.append(profileServerId);
            sb.append("\", ");

            // Still 0 only when the profile file is missing or the profile's own serverId is 0. In
            // the second case the names and birth date go out with the record: a profile with
            // serverId 0 adds first, last and dob, while one with serverId 12 sends only 12.
            if (profileServerId == 0) {
                ProfileData profile = new ProfileData();
                profile.profileId = profileId;
                if (profile.exists()) {
                    profile.load();
                    sb.append("\"first\":\"");
                    sb.append(ProfileData.escapeJson(profile.first));
                    sb.append("\", ");
                    sb.append("\"last\":\"");
                    sb.append(ProfileData.escapeJson(profile.last));
                    sb.append("\", ");
                    sb.append("\"dob\":\"");
                    sb.append(DateFormat.format("dd MM yyyy HH:mm:ss", profile.dob));
                    sb.append("\", ");
                }
            }

            // This last key has no trailing comma, so the closing brace below yields valid JSON
            // when nothing threw.
            sb.append("\"profileid\":\"");
            sb.append(profileId);
            sb.append("\"");
        }
        catch (Exception exe)
        {
        }

        sb.append("}");
        String jsonString = sb.toString();

        return (jsonString);
    }

    // Save ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void save() {
        StringBuilder sb = new StringBuilder(60);

        // Picks the lowest free id rather than the one after the maximum: with files for ids 0, 1
        // and 3 the scan stops at 2.
        if (sessionId == -1) {
            // Find a new session ID
            sb.append(profileId);
            sb.append("_maxsession");
            int maxSessionId = AppController.data.getIntValue(sb.toString());

            // Start at 0 and move up until no session file exists for the ID
            for (sessionId = 0; exists(); sessionId++) ;

            // Keeps the counter one past the highest id assigned here, and find uses it as its
            // scan bound. With a stored max of 4 and id 2 the counter is left alone; with a max of
            // 2 it becomes 3.
            if (sessionId >= maxSessionId) {
                // Save the max session ID
                AppController.data.putIntValue(sb.toString(), sessionId + 1);
            }
        }

        // Store the date the session was recorded on
        sb = new StringBuilder(60);
        sb.append(profileId);
        sb.append("_");
        sb.append(sessionId);
        sb.append("_recordedon");
        // The date is kept apart from the JSON so loadDate and find can read it without opening
        // the session file.
        AppController.data.putDateValue(sb.toString(), date);

        // Save actual Session information
        sb = new StringBuilder(60);
        sb.append(profileId);
        sb.append("_session_");
        sb.append(sessionId);
        // toJson may fill profileServerId from ProfileData before it returns.
        AppController.data.writeStringToFile(AppController.current_activity, toJson(), sb.toString());

        // Save Tertiary Session Data
        try
        {
            // A null array throws here and the catch swallows it, so only the date and main file
            // are saved; an empty array also writes no file.
            if (data.length > 0) {
                sb = new StringBuilder(60);
                sb.append(profileId);
                sb.append("_session_");
                sb.append(sessionId);
                sb.append("_data");
                ArrayList<Double> values = new ArrayList<Double>(data.length);
                for (int i = 0; i < data.length; i++) {
                    values.add(data[i]);
                }
                AppController.data.writeToFile(AppController.current_activity, values, sb.toString());
            }
        }
        catch(Exception eee)
        {

        }

        // Save Tertiary Session Data
        try
        {
            // As with data, a null or empty ref leaves no _ref file behind.
            if (ref.size() > 0) {
                sb = new StringBuilder(60);
                sb.append(profileId);
                sb.append("_session_");
                sb.append(sessionId);
                sb.append("_ref");
                AppController.data.writeToFile(AppController.current_activity, ref, sb.toString());
            }
        }
        catch(Exception eee)
        {

        }
    }

    /**
     * Takes the next id from the caller instead of scanning files or touching the _maxsession
     * counter, so ids stay distinct only if the caller passes each return value into the next
     * call. A new session given 5 becomes id 5 and 6 is returned, while a session that already has
     * an id returns 5 unchanged.
     */
    public int saveAsync(int newSessionId)
    {
        StringBuilder sb = new StringBuilder(60);

        if (sessionId == -1) {
            sessionId = newSessionId;
            newSessionId++;
        }

        // Store the date the session was recorded on
        sb = new StringBuilder(60);
        sb.append(profileId);
        sb.append("_");
        sb.append(sessionId);
        sb.append("_recordedon");
        AppController.data.putDateValue(sb.toString(), date);

        {
            // Save actual Session information

            sb = new StringBuilder(60);
            sb.append(profileId);
            sb.append("_session_");
            sb.append(sessionId);
            AppController.data.writeStringToFile(AppController.current_activity, toJson(), sb.toString());

            // Save Tertiary Session Data
            try
            {
                if (data.length > 0) {
                    sb = new StringBuilder(60);
                    sb.append(profileId);
                    sb.append("_session_");
                    sb.append(sessionId);
                    sb.append("_data");
                    ArrayList<Double> values = new ArrayList<Double>(data.length);
                    for (int i = 0; i < data.length; i++) {
                        values.add(data[i]);
                    }
                    AppController.data.writeToFile(AppController.current_activity, values, sb.toString());
                }
            } catch (Exception eee) {

            }

            // Save Tertiary Session Data
            try {
                if (ref.size() > 0) {
                    sb = new StringBuilder(60);
                    sb.append(profileId);
                    sb.append("_session_");
                    sb.append(sessionId);
                    sb.append("_ref");
                    AppController.data.writeToFile(AppController.current_activity, ref, sb.toString());
                }
            } catch (Exception eee) {

            }
        }

        return (newSessionId);
    }

    // Load ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean exists()
    {
        // Any failure, such as a missing current activity, reports false.
        boolean exists = false;

        try
        {
            StringBuilder sb = new StringBuilder(60);
            sb.append(profileId);
            sb.append("_session_");
            sb.append(sessionId);
            // Path of the main session file under the app's files/data directory; the side files
            // are not checked.
            File file = new File(AppController.current_activity.getFilesDir().getAbsolutePath() + File.separator + "data" + File.separator + sb);
            exists = file.exists();
        } catch (Exception exe)
        {

        }

        return (exists);
    }

    public boolean load()
    {
        StringBuilder sb = new StringBuilder(60);
        sb.append(profileId);
        sb.append("_session_");
        sb.append(sessionId);

        File file = new File(AppController.current_activity.getFilesDir().getAbsolutePath() + File.separator + "data" + File.separator + sb);
        if (file.exists())
        {
            try
            {
                JSONObject json = new JSONObject(Data.getStringFromFile(file));
                type = json.getString("type");

                // internalage is the only layout handled here, so any other type ends in false, as
                // does a read or parse failure.
                if (type.equals("internalage"))
                {
                    return (loadInternalAge(json));
                }
            }
            catch(Exception eee)
            {

            }
        }
        else
        {
            return (false);
        }

        // Totally failed
        return (false);
    }

    public boolean loadDate()
    {
        boolean did = false;

        try
        {
            // Reads only the recorded date for the current profileId and sessionId, so find can
            // test many ids without parsing session files.
            StringBuilder sb = new StringBuilder(60);
            sb.append(profileId);
            sb.append("_");
            sb.append(sessionId);
            sb.append("_recordedon");
            String sDate = AppController.data.getStringValue(sb.toString());

            // An empty value is what deleteSession leaves behind, so deleted sessions report false
            // here.
            if (sDate.equals("")) return(false);
            if (sDate.equalsIgnoreCase("null")) return(false);
            if (sDate == "Null") return(false);
            if (sDate == null) return (false);

            // The stored text must match this seconds-precision pattern or parsing fails and false
            // is returned. A parsed date always has zero milliseconds.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
            date = simpleDateFormat.parse(sDate);
            did = true;
        }
        catch(Exception eee)
        {

        }

        return (did);
    }

    /**
     * profileId is taken from the JSON before the side-file names are built, but sessionId is not
     * stored in it, so the caller must set sessionId first.
     */
    public boolean loadInternalAge(JSONObject json)
    {
        try
        {
            // Numbers were written as quoted strings and org.json's getters convert them back; any
            // missing required key returns false.
            internalAge = json.getDouble("internalage");
            aopwv = json.getDouble("aopwv");

            hr = json.getInt("hr");
            spo = json.getInt("spo");

            day = json.getString("day");
            String sDate = json.getString("date");

            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
            date = simpleDateFormat.parse(sDate);

            deleted = json.getInt("deleted");
            updated = json.getInt("updated");
            // The keys toJsonInternalAge writes; files written before it stored the server id
            // have none, which reads as 0.
            serverId = json.optInt("serverid", 0);
            profileId = json.getInt("profileid");
            profileServerId = json.getInt("profileserverid");
            if (profileServerId == 0)
            {
                ProfileData profile = new ProfileData();
                profile.profileId = profileId;
                if (profile.exists())
                {
                    profile.load();
                    profileServerId = profile.serverId;
                }
            }
        }
        catch(Exception eee)
        {
            return (false);
        }

        // Side files are optional: failures from here on are swallowed, and the method still
        // returns true once the JSON part has succeeded.
        try
        {
            StringBuilder sb = new StringBuilder(60);
            sb.append(profileId);
            sb.append("_session_");
            sb.append(sessionId);
            sb.append("_data");

            ArrayList<Double> list = AppController.data.readDoubleFromFile(AppController.current_activity, sb.toString());
            if (list != null)
            {
                data = new double[list.size()];
                for (int i = 0; i < list.size(); i++)
                {
                    data[i] = list.get(i);
                }
            }
        }
        catch(Exception eee)
        {

        }
        try
        {
            StringBuilder sb = new StringBuilder(60);
            sb.append(profileId);
            sb.append("_session_");
            sb.append(sessionId);
            sb.append("_ref");
            // Replaced by whatever the reader returns, so an earlier list is not kept.
            ref = AppController.data.readIntFromFile(AppController.current_activity, sb.toString());
        }
        catch(Exception eee)
        {
        }

        return (true);
    }

    // Delete //////////////////////////////////////////////////////////////////////////////////////////////////////////

    public void deleteSession()
    {
        // Clear the date the session was recorded on
        StringBuilder sb = new StringBuilder(60);
        sb.append(profileId);
        sb.append("_");
        sb.append(sessionId);
        sb.append("_recordedon");
        // Blanking the key rather than removing it makes loadDate return false for this id. The
        // _maxsession counter is not lowered, so find still visits the id and skips it.
        AppController.data.putStringValue(sb.toString(), "");

        // Delete actual Session information
        sb = new StringBuilder(60);
        sb.append(profileId);
        sb.append("_session_");
        sb.append(sessionId);
        Data.deleteFile(AppController.current_activity, sb.toString());

        // Delete Tertiary Session Data
        sb = new StringBuilder(60);
        sb.append(profileId);
        sb.append("_session_");
        sb.append(sessionId);
        sb.append("_data");
        Data.deleteFile(AppController.current_activity, sb.toString());

        // Delete Tertiary Session Data
        sb = new StringBuilder(60);
        sb.append(profileId);
        sb.append("_session_");
        sb.append(sessionId);
        sb.append("_ref");
        Data.deleteFile(AppController.current_activity, sb.toString());
    }

    // Misc ////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean find(Date search)
    {
        // Read the highest session ID stored for the profile
        StringBuilder sb = new StringBuilder(60);
        sb.append(profileId);
        sb.append("_maxsession");
        // The counter is one past the highest id save assigned, so ids 0 to maxSessionId - 1 are
        // scanned, and saveAsync ids above it are not reached.
        int maxSessionId = AppController.data.getIntValue(sb.toString());

        // Look for a session recorded on the given date
        for (int lookIndex = 0; lookIndex < maxSessionId; lookIndex++)
        {
            // Reset so that a failed loadDate leaves no earlier session's date in the field. On a
            // match, sessionId and date stay at the found session; otherwise they hold the last id
            // scanned.
            date = null;
            sessionId = lookIndex;

            if (loadDate())
            {
                // Date.equals compares milliseconds and parsed dates have none, so search must
                // fall on a whole second to match.
                if (date.equals(search))
                {
                    return (true);
                }
            }
        }

        return (false);
    }

    public boolean find(Date search, int max)
    {
        // Look for a session recorded on the given date
        for (int lookIndex = 0; lookIndex < max; lookIndex++)
        {
            date = null;
            sessionId = lookIndex;

            if (loadDate())
            {
                if (date.equals(search))
                {
                    return (true);
                }
            }
        }

        return (false);
    }

    public long convertToDay()
    {
        try
        {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MM yyyy");
            // Formatting to day precision and parsing back drops the time of day, giving midnight
            // in the default time zone. For example, 14:30:05 on any day becomes the epoch
            // milliseconds of 00:00:00 on that same day.
            Date exact = simpleDateFormat.parse(DateFormat.format("dd MM yyyy", date).toString());
            return (exact.getTime());
        }
        catch (Exception exe)
        {
            // Any failure returns 0.
            return (0);
        }
    }
}
