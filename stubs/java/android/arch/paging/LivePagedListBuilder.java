/*
 * Stand-in for android.arch.paging.LivePagedListBuilder (Paging 1.0 alpha), which no Maven registry
 * serves; the app's GalleryRepository builds its LiveData<PagedList> with it. The first PagedList
 * is made when the LiveData gets an active observer; when its DataSource is invalidated a new source
 * is taken from the factory and a new PagedList is published (at once if observed, else on the next
 * activation).
 */
package android.arch.paging;

import android.arch.lifecycle.LiveData;

public final class LivePagedListBuilder<Key, Value> {

    private final DataSource.Factory<Key, Value> dataSourceFactory;
    private final int pageSize;

    public LivePagedListBuilder(DataSource.Factory<Key, Value> dataSourceFactory, int pageSize) {
        this.dataSourceFactory = dataSourceFactory;
        this.pageSize = pageSize;
    }

    public LiveData<PagedList<Value>> build() {
        return new LiveData<PagedList<Value>>() {
            private boolean current;

            @Override
            protected void onActive() {
                if (!current) {
                    load();
                }
            }

            private void load() {
                current = true;
                DataSource<Key, Value> source = dataSourceFactory.create();
                source.addInvalidatedCallback(new Runnable() {
                    @Override
                    public void run() {
                        PagedList.post(new Runnable() {
                            @Override
                            public void run() {
                                current = false;
                                if (hasActiveObservers()) {
                                    load();
                                }
                            }
                        });
                    }
                });
                setValue(PagedList.create(source, pageSize));
            }
        };
    }
}
