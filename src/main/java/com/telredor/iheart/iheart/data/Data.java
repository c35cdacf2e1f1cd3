/*
 * Stores the app's values in a preferences DataStore named iheart_shared_data and keeps helper
 * files under filesDir/data. Every value is stored as a string: the typed putters convert to text,
 * and the getters parse it back with fallbacks of "", -1 or the current date. Each write blocks
 * the calling thread until the DataStore update finishes, and reports failure by getting back the
 * pref_error sentinel. Files hold either plain text (writeStringToFile) or one Java-serialized
 * object (writeToFile with the read*FromFile methods), and the readers return null on failure. The
 * constructor also loads maxProfile, the slot count that ProfileData scans.
 */
package com.telredor.iheart.iheart.data;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;
import androidx.datastore.preferences.rxjava3.RxPreferenceDataStoreBuilder;
import androidx.datastore.rxjava3.RxDataStore;

import com.telredor.iheart.iheart.AppController;

import io.reactivex.rxjava3.core.Single;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

public class Data {

    /**
     * Number of profile slots: ProfileData treats ids 0 to maxProfile-1 as possible profiles. The
     * in-memory value can run ahead of the stored "maxprofile" key until synchMaxProfile or
     * putIntValue writes it.
     */
    public int maxProfile;

    /**
     * Static, so every Data instance shares whichever store the most recent constructor built.
     */
    public static RxDataStore<Preferences> dataStore;

    /**
     * Sentinel emitted by onErrorReturnItem when an update fails. The put methods compare against
     * it by identity, so it is never mistaken for real preferences.
     */
    Preferences pref_error=new Preferences() {
        @Override
        public Map<Key<?>, Object> asMap() {
            return null;
        }

        @Override
        public <T> boolean contains(@NonNull Key<T> key) {
            return false;
        }

        @Nullable
        @Override
        public <T> T get(@NonNull Key<T> key) {
            return null;
        }
    };

    public Data() {
        dataStore=new RxPreferenceDataStoreBuilder(AppController.getInstance(),"iheart_shared_data").build();
        maxProfile = 0;
        try {
            // A missing key yields -1 from getIntValue, which the next line turns into 0.
            maxProfile=getIntValue("maxprofile");
        } catch (Exception e) {
        }
        if (maxProfile==-1) maxProfile=0;
    }

    public boolean putStringValue(String key,String value) {
        boolean bresult=false;
        try {
            final Preferences.Key<String> DATA_KEY = PreferencesKeys.stringKey(key);
            // updateDataAsync applies the transform to the current preferences and persists the
            // result, and blockingGet then waits on the caller's thread.
            var result=dataStore.updateDataAsync(preferencesIn -> {
                MutablePreferences mutablePreferences = preferencesIn.toMutablePreferences();
                mutablePreferences.set(DATA_KEY, value);
                return Single.just(mutablePreferences);
            }).onErrorReturnItem(pref_error).blockingGet();
            if (result!=pref_error) bresult=true;
        } catch (Exception e) {
        }
        return bresult;
    }

    public boolean putStringValues(ArrayList<String> keys,ArrayList<String> values) {
        boolean bresult=false;
        try {
            // All pairs are written in one update. Keys and values are matched by index, so if
            // values is shorter the transform throws and the method returns false; extra values
            // are ignored.
            var result=dataStore.updateDataAsync(preferencesIn -> {
                MutablePreferences mutablePreferences = preferencesIn.toMutablePreferences();
                for (int i=0;i< keys.size();i++) {
                    final Preferences.Key<String> DATA_KEY = PreferencesKeys.stringKey(keys.get(i));
                    mutablePreferences.set(DATA_KEY, values.get(i));
                }
                return Single.just(mutablePreferences);
            }).onErrorReturnItem(pref_error).blockingGet();
            if (result!=pref_error) bresult=true;
        } catch (Exception e) {
        }
        return bresult;
    }

    public boolean putIntValue(String key,int value) {
        // Keeps the in-memory count in step with the stored key. The match ignores case, but the
        // key is stored exactly as given.
        if (key.equalsIgnoreCase("maxprofile")) maxProfile=value;
        return putStringValue(key, String.valueOf(value));
    }

    public boolean synchMaxProfile() {
       // Persists the in-memory count, for example after ProfileData.saveAsync has raised it
       // without storing it.
       return putIntValue("maxprofile",maxProfile);
    }

    public void initMaxProfile() {
        try {
            maxProfile=getIntValue("maxprofile");
            if (maxProfile==-1) maxProfile=0;
        } catch (Exception e) {
        }
    }

    public boolean putDoubleValue(String key,double value) {
        return putStringValue(key, String.valueOf(value));
    }

    public boolean putDateValue(String key,Date value) {
        return putStringValue(key, DateFormat.format("dd MM yyyy HH:mm:ss", value).toString());
    }

    public void putStringValue1(String key, String value) {
        final Preferences.Key<String> DATA_KEY = PreferencesKeys.stringKey(key);
        // Unlike putStringValue, this method has no error fallback, so a failed update throws to
        // the caller.
        dataStore.updateDataAsync(preferencesIn -> {
            MutablePreferences mutablePreferences = preferencesIn.toMutablePreferences();
            mutablePreferences.set(DATA_KEY, value);
            return Single.just(mutablePreferences);
        }).blockingGet();
    }

    public String getStringValue(String key) {
        try {
            final Preferences.Key<String> KEY = PreferencesKeys.stringKey(key);
            // firstOrError reads the current snapshot. For a missing key the map yields null,
            // which RxJava turns into an error and so into "". A result of "" therefore means
            // missing, failed or stored as empty.
            return dataStore.data().firstOrError().map(value -> value.get(KEY)).onErrorReturnItem("").blockingGet();
        } catch (Exception e) {
            return "";
        }
    }

    public Date getDateValue(String key) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MM yyyy HH:mm:ss");
            // The pattern matches putDateValue. A missing or unparsable value falls through to the
            // current time.
            return dateFormat.parse(getStringValue(key));
        } catch (Exception e) {
        }
        return new Date();
    }


    public int getIntValue(String key) {
        try {
            // A stored "12" returns 12, while "" or "abc" returns -1, which is indistinguishable
            // from a stored -1.
            return Integer.parseInt(getStringValue(key));
        } catch (Exception e) {
        }
        return -1;
    }

    public void writeStringToFile(Context context,String content, String outFileName) {
        // Creates the data directory on demand. The file is truncated and written with the
        // platform default charset, and IO errors are swallowed.
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "data");
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            FileOutputStream f = new FileOutputStream(new File(file, outFileName));
            try {
                f.write(content.getBytes());
            } finally {
                f.close();
            }
        } catch (IOException e) {
        }
    }

    public void writeToFile(Context context,Object outputData, String outputFileName) {
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "data");
        if (!file.exists()) {
            file.mkdirs();
        }
        // try-with-resources closes the stream even when writeObject fails, and errors are only
        // printed.
        try (ObjectOutput out = new ObjectOutputStream(new FileOutputStream(file + File.separator + outputFileName))) {
            out.writeObject(outputData);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Integer> readIntFromFile(Context context, String inputFileName) {
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "data");
        // Stays null when the file is missing or unreadable. The cast does not check element
        // types, so a mismatch surfaces later where the elements are used.
        ArrayList<Integer> outputData = null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file + File.separator + inputFileName))) {
            outputData = (ArrayList) in.readObject();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return outputData;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Double> readDoubleFromFile(Context context, String inputFileName) {
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "data");
        ArrayList<Double> outputData = null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file + File.separator + inputFileName))) {
            outputData = (ArrayList) in.readObject();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return outputData;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<String> readStringFromFile(Context context, String inputFileName) {
        File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "data");
        ArrayList<String> outputData = null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file + File.separator + inputFileName))) {
            outputData = (ArrayList) in.readObject();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return outputData;
    }

    public static String convertStreamToString(InputStream is) throws Exception {
        // Reads line by line and appends "\n" after each line, so "\r\n" endings become "\n" and a
        // non-empty result always ends with a newline. Closing the reader also closes is.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static String getStringFromFile(File fl) {
        // Any failure, including a missing file, returns "".
        try (FileInputStream fin = new FileInputStream(fl)) {
            return convertStreamToString(fin);
        } catch (Exception e) {
        }
        return "";
    }

    public static void deleteFile(Context context, String filename) {
        try {
            // Resolves the name inside the data directory used by the writers. A missing file or
            // failed delete is silent.
            File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + "data"+ File.separator+filename);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
    }

}
