/*
 * Stand-in for androidx.datastore:datastore-rxjava3, which no registry here serves. Only what the
 * app's data.Data calls: data() and updateDataAsync(). The store behind it is
 * RxPreferenceDataStoreBuilder's file-backed one.
 */
package androidx.datastore.rxjava3;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;

public abstract class RxDataStore<T> {
    /** The current value, then nothing more. */
    public abstract Flowable<T> data();

    /** Applies transform to the current value, stores what it gives and emits it. */
    public abstract Single<T> updateDataAsync(Function<T, Single<T>> transform);
}
