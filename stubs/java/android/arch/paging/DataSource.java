/*
 * Stand-in for android.arch.paging.DataSource (Paging 1.0 alpha), which no Maven registry serves.
 * Written from the app's calls (repository/ClusterPostDataSourceFactory.kt): a source that can be
 * invalidated, and its Factory. A LivePagedListBuilder list asks its factory for a new source once
 * the current one is invalidated.
 */
package android.arch.paging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DataSource<Key, Value> {

    private final AtomicBoolean invalid = new AtomicBoolean();
    private final List<Runnable> invalidatedCallbacks = new CopyOnWriteArrayList<>();

    DataSource() {
    }

    /** Marks this source as stale; the list built on it stops loading and a new one is made. */
    public void invalidate() {
        if (invalid.compareAndSet(false, true)) {
            for (Runnable callback : invalidatedCallbacks) {
                callback.run();
            }
        }
    }

    public boolean isInvalid() {
        return invalid.get();
    }

    void addInvalidatedCallback(Runnable callback) {
        invalidatedCallbacks.add(callback);
    }

    abstract void dispatchLoadInitial(PagedList<Value> list, int initialLoadSize);

    abstract void dispatchLoadAfter(PagedList<Value> list, Object key, int pageSize);

    public abstract static class Factory<Key, Value> {
        public abstract DataSource<Key, Value> create();
    }
}
