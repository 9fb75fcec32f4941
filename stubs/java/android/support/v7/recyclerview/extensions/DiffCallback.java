/*
 * Stand-in for android.support.v7.recyclerview.extensions.DiffCallback (the Paging 1.0 alpha /
 * recyclerview 27 alpha class), which no Maven registry serves and recyclerview-v7 28 no longer has.
 * Written from the app's call (fragments/PhotoGalleryFragment.kt): PagedListAdapter compares lists
 * with it.
 */
package android.support.v7.recyclerview.extensions;

public abstract class DiffCallback<T> {

    public abstract boolean areItemsTheSame(T oldItem, T newItem);

    public abstract boolean areContentsTheSame(T oldItem, T newItem);
}
