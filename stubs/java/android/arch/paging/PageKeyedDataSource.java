/*
 * Stand-in for android.arch.paging.PageKeyedDataSource (Paging 1.0 alpha), which no Maven registry
 * serves. Written from the app's calls (repository/ClusterPostDataSource.kt): each page carries
 * the key of the next one; a null next key ends the list. Only forward loading is driven.
 */
package android.arch.paging;

import java.util.List;

/**
 * Unlike the library class, loadBefore is never called and previousPageKey is dropped, so pages
 * are only appended through loadAfter, which gets each page's next key as params.key.
 */
public abstract class PageKeyedDataSource<Key, Value> extends DataSource<Key, Value> {

    public static class LoadInitialParams<Key> {
        public final int requestedLoadSize;

        public LoadInitialParams(int requestedLoadSize) {
            this.requestedLoadSize = requestedLoadSize;
        }
    }

    public static class LoadParams<Key> {
        public final Key key;
        public final int requestedLoadSize;

        public LoadParams(Key key, int requestedLoadSize) {
            this.key = key;
            this.requestedLoadSize = requestedLoadSize;
        }
    }

    public abstract static class LoadInitialCallback<Key, Value> {
        public abstract void onResult(List<Value> data, Key previousPageKey, Key nextPageKey);
    }

    public abstract static class LoadCallback<Key, Value> {
        public abstract void onResult(List<Value> data, Key adjacentPageKey);
    }

    public abstract void loadInitial(LoadInitialParams<Key> params, LoadInitialCallback<Key, Value> callback);

    public abstract void loadBefore(LoadParams<Key> params, LoadCallback<Key, Value> callback);

    public abstract void loadAfter(LoadParams<Key> params, LoadCallback<Key, Value> callback);

    @Override
    final void dispatchLoadInitial(final PagedList<Value> list, int initialLoadSize) {
        loadInitial(new LoadInitialParams<Key>(initialLoadSize), new LoadInitialCallback<Key, Value>() {
            @Override
            public void onResult(List<Value> data, Key previousPageKey, Key nextPageKey) {
                list.appendPage(data, nextPageKey);
            }
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    final void dispatchLoadAfter(final PagedList<Value> list, Object key, int pageSize) {
        loadAfter(new LoadParams<>((Key) key, pageSize), new LoadCallback<Key, Value>() {
            @Override
            public void onResult(List<Value> data, Key adjacentPageKey) {
                list.appendPage(data, adjacentPageKey);
            }
        });
    }
}
