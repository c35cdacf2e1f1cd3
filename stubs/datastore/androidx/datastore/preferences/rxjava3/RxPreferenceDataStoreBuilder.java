/*
 * Stand-in for androidx.datastore:datastore-preferences-rxjava3, which no registry here serves.
 * build() gives a store that keeps the Preferences in memory and writes them after every update to
 * files/datastore/<name>.preferences_pb in DataStore's own protobuf format (served by
 * datastore-preferences-core), so a store built later for the same name reads them back. Only
 * string values are kept, the only kind the app stores.
 */
package androidx.datastore.preferences.rxjava3;

import android.content.Context;

import androidx.datastore.preferences.PreferencesProto;
import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesFactory;
import androidx.datastore.preferences.core.PreferencesKeys;
import androidx.datastore.rxjava3.RxDataStore;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

public class RxPreferenceDataStoreBuilder {
    private final Context context;
    private final String name;

    public RxPreferenceDataStoreBuilder(Context context, String name) {
        this.context = context;
        this.name = name;
    }

    public RxDataStore<Preferences> build() {
        return new FileStore(new File(context.getFilesDir(), "datastore/" + name + ".preferences_pb"));
    }

    private static final class FileStore extends RxDataStore<Preferences> {
        private final File file;
        private Preferences current;

        FileStore(File file) {
            this.file = file;
            // The file is read once, here at construction, while the real store reads it when data
            // is first needed.
            this.current = read(file);
        }

        @Override
        public Flowable<Preferences> data() {
            // Emits the current value once and then completes, unlike the real store's data(),
            // which keeps emitting after each update.
            return Flowable.fromCallable(this::snapshot);
        }

        private synchronized Preferences snapshot() {
            return current;
        }

        @Override
        public Single<Preferences> updateDataAsync(Function<Preferences, Single<Preferences>> transform) {
            return Single.defer(() -> {
                synchronized (this) {
                    Preferences next = transform.apply(current).blockingGet().toPreferences();
                    write(next);
                    current = next;
                    return Single.just(next);
                }
            });
        }

        private static Preferences read(File file) {
            MutablePreferences preferences = PreferencesFactory.createMutable();
            if (!file.exists()) return preferences.toPreferences();
            try (InputStream in = new FileInputStream(file)) {
                for (Map.Entry<String, PreferencesProto.Value> entry : PreferencesProto.PreferenceMap.parseFrom(in).getPreferencesMap().entrySet()) {
                    // Values of other types in the file are skipped, while the real store reads
                    // back every preference type.
                    if (entry.getValue().getValueCase() == PreferencesProto.Value.ValueCase.STRING)
                        preferences.set(PreferencesKeys.stringKey(entry.getKey()), entry.getValue().getString());
                }
            } catch (IOException e) {
                // An unreadable file starts an empty store, as DataStore does after corruption.
            }
            return preferences.toPreferences();
        }

        private void write(Preferences preferences) throws IOException {
            PreferencesProto.PreferenceMap.Builder map = PreferencesProto.PreferenceMap.newBuilder();
            for (Map.Entry<Preferences.Key<?>, Object> entry : preferences.asMap().entrySet()) {
                // Only string values are written, so values of other types are dropped, unlike the
                // real store.
                if (entry.getValue() instanceof String)
                    map.putPreferences(entry.getKey().getName(), PreferencesProto.Value.newBuilder().setString((String) entry.getValue()).build());
            }
            file.getParentFile().mkdirs();
            File scratch = new File(file.getPath() + ".tmp");
            try (OutputStream out = new FileOutputStream(scratch)) {
                map.build().writeTo(out);
            }
            if (!scratch.renameTo(file)) throw new IOException("cannot replace " + file);
        }
    }
}
