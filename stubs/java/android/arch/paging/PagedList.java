/*
 * Stand-in for android.arch.paging.PagedList (Paging 1.0 alpha), which no Maven registry serves.
 * Written from the app's calls (fragments/PhotoGalleryFragment.kt, viewmodel/PhotoGalleryViewModel.kt):
 * a List that fills page by page from its DataSource. The first load asks for three pages; when
 * loadAround reaches the last page's worth of items the next page is loaded and appended, and the
 * weakly held callbacks hear of it. Results are applied on the main thread.
 */
package android.arch.paging;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PagedList<T> extends AbstractList<T> {

    private final DataSource<?, T> source;
    private final int pageSize;
    private final List<T> items = new ArrayList<>();
    private final List<WeakReference<Callback>> callbacks = new ArrayList<>();
    private Object nextKey;
    private boolean loading = true;
    private boolean endReached;
    private int lastAccessed = -1;

    private PagedList(DataSource<?, T> source, int pageSize) {
        this.source = source;
        this.pageSize = pageSize;
    }

    static <T> PagedList<T> create(DataSource<?, T> source, int pageSize) {
        PagedList<T> list = new PagedList<>(source, pageSize);
        source.dispatchLoadInitial(list, pageSize * 3);
        return list;
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    @Override
    public T get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    /** Loads the next page once index comes within one page of the end. */
    public void loadAround(int index) {
        lastAccessed = index;
        if (loading || endReached || source.isInvalid() || index < items.size() - pageSize) {
            return;
        }
        loading = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (!source.isInvalid()) {
                    source.dispatchLoadAfter(PagedList.this, nextKey, pageSize);
                }
            }
        });
    }

    void appendPage(final List<T> data, final Object next) {
        post(new Runnable() {
            @Override
            public void run() {
                if (source.isInvalid()) {
                    return;
                }
                int start = items.size();
                items.addAll(data);
                nextKey = next;
                endReached = next == null;
                loading = false;
                if (!data.isEmpty()) {
                    for (WeakReference<Callback> ref : new ArrayList<>(callbacks)) {
                        Callback callback = ref.get();
                        if (callback != null) {
                            callback.onInserted(start, data.size());
                        }
                    }
                }
                if (lastAccessed >= 0) {
                    loadAround(lastAccessed);
                }
            }
        });
    }

    /** An unchanging copy of the items loaded so far. */
    public List<T> snapshot() {
        return Collections.unmodifiableList(new ArrayList<>(items));
    }

    /** Reports what was appended since previousSnapshot, then keeps the callback weakly. */
    public void addWeakCallback(List<T> previousSnapshot, Callback callback) {
        if (previousSnapshot != null && previousSnapshot != this && items.size() > previousSnapshot.size()) {
            callback.onInserted(previousSnapshot.size(), items.size() - previousSnapshot.size());
        }
        removeWeakCallback(callback);
        callbacks.add(new WeakReference<>(callback));
    }

    void removeWeakCallback(Callback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            Callback registered = callbacks.get(i).get();
            if (registered == null || registered == callback) {
                callbacks.remove(i);
            }
        }
    }

    public abstract static class Callback {
        public abstract void onChanged(int position, int count);

        public abstract void onInserted(int position, int count);

        public abstract void onRemoved(int position, int count);
    }
}
