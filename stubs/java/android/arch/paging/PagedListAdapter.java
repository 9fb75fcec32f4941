/*
 * Stand-in for android.arch.paging.PagedListAdapter (Paging 1.0 alpha), which no Maven registry
 * serves. Written from the app's calls (fragments/PhotoGalleryFragment.kt): a RecyclerView adapter
 * over the current PagedList. A new list is compared with the old one through the DiffCallback
 * (RecyclerView's DiffUtil); pages appended later reach the adapter through a PagedList.Callback.
 * getItem asks the list to load around the position, which drives paging while binding.
 * submitList takes a list of any subtype of T, since the caller's list is typed more narrowly.
 */
package android.arch.paging;

import android.support.v7.recyclerview.extensions.DiffCallback;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class PagedListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final DiffCallback<T> diffCallback;
    private PagedList<? extends T> currentList;

    private final PagedList.Callback listCallback = new PagedList.Callback() {
        @Override
        public void onChanged(int position, int count) {
            notifyItemRangeChanged(position, count);
        }

        @Override
        public void onInserted(int position, int count) {
            notifyItemRangeInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            notifyItemRangeRemoved(position, count);
        }
    };

    protected PagedListAdapter(DiffCallback<T> diffCallback) {
        this.diffCallback = diffCallback;
    }

    public void submitList(PagedList<? extends T> pagedList) {
        final PagedList<? extends T> previous = currentList;
        if (pagedList == previous) {
            return;
        }
        if (previous != null) {
            previous.removeWeakCallback(listCallback);
        }
        currentList = pagedList;
        if (pagedList == null) {
            notifyItemRangeRemoved(0, previous.size());
            return;
        }
        if (previous == null) {
            notifyItemRangeInserted(0, pagedList.size());
        } else {
            final List<? extends T> oldItems = previous.snapshot();
            final List<? extends T> newItems = pagedList.snapshot();
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override
                public int getOldListSize() {
                    return oldItems.size();
                }

                @Override
                public int getNewListSize() {
                    return newItems.size();
                }

                @Override
                public boolean areItemsTheSame(int oldPosition, int newPosition) {
                    return diffCallback.areItemsTheSame(oldItems.get(oldPosition), newItems.get(newPosition));
                }

                @Override
                public boolean areContentsTheSame(int oldPosition, int newPosition) {
                    return diffCallback.areContentsTheSame(oldItems.get(oldPosition), newItems.get(newPosition));
                }
            }).dispatchUpdatesTo(this);
        }
        pagedList.addWeakCallback(null, listCallback);
    }

    public PagedList<? extends T> getCurrentList() {
        return currentList;
    }

    protected T getItem(int position) {
        if (currentList == null) {
            return null;
        }
        currentList.loadAround(position);
        return currentList.get(position);
    }

    @Override
    public int getItemCount() {
        return currentList == null ? 0 : currentList.size();
    }
}
