/*
 * Shows a cluster's posts as a paged, sectioned photo grid and opens a slider when a photo is
 * tapped. The view model's paged list reaches the observer, which stores it in photoList, feeds
 * its snapshot to CellsCountManager and hands it to the adapter. The grid's span lookup and the
 * section decoration callbacks read that shared list and manager on every layout pass. Sort and
 * post-completed event handlers forward to the view model, and the scroll listener posts
 * navigation visibility events.
 */
package com.synetro.android.fragments

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.arch.paging.PagedList
import android.arch.paging.PagedListAdapter
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.recyclerview.extensions.DiffCallback
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.synetro.android.R
import com.synetro.android.activities.PhotoSliderActivity
import com.synetro.android.events.ChangeNavigationVisibilityEvent
import com.synetro.android.events.ClusterAssetPostCompletedEvent
import com.synetro.android.events.SortActionEvent
import com.synetro.android.models.ClusterPost
import com.synetro.android.repository.SectionItem
import com.synetro.android.utils.CellsCountManager
import com.synetro.android.utils.GlideApp
import com.synetro.android.utils.Prefs
import com.synetro.android.utils.RecyclerSectionItemDecoration
import com.synetro.android.utils.RowItem
import com.synetro.android.viewmodel.PhotoGalleryViewModel
import com.synetro.android.viewmodel.ViewModelFactory
import com.synetro.android.viewmodel.reObserve

import de.greenrobot.event.EventBus
import org.greenrobot.eventbus.Subscribe

class PhotoGalleryFragment : ClusterFragment<Any>() {

    /**
     * Created in onActivityCreated; it is null before that, so the event handlers use safe calls.
     */
    private var viewModel: PhotoGalleryViewModel? = null

    private var prefs: Prefs? = null

    /**
     * Reset to 0 in onViewCreated and raised once per observer delivery. The observer uses it to
     * skip resubmitting the first list after the view is recreated.
     */
    private var photosChangesCountAfterFragmentOpened: Int = 0

    /**
     * Grid column count. The span lookup also uses it as the full-row fallback span.
     */
    private var cellsCount = MAX_CELLS_COUNT_IN_ROW_PORTRAIT

    /**
     * Latest list from the observer. The span lookup, the decoration callbacks and
     * showSliderActivity read it, so it may be null until the first delivery.
     */
    private var photoList: PagedList<SectionItem<ClusterPost>>? = null

    /**
     * addWeakCallback holds the callback only weakly, so this field keeps it from being garbage
     * collected while the list is in use.
     */
    private var photoListCallback: PagedList.Callback? = null

    /**
     * The adapter outlives the view because it is a field, so it keeps its current list across
     * view recreation. Taps on header rows do nothing.
     */
    private val photoAdapter: PhotoGalleryAdapter = PhotoGalleryAdapter {
        if (it.type == SectionItem.PHOTO) {
            showSliderActivity(it)
        }
    }

    private var cellsCountManager: CellsCountManager? = null

    /**
     * Reads the id on first use; `arguments!!` throws if the fragment was built without arguments,
     * as newInstance always supplies them.
     */
    private val clusterId: String? by lazy {
        arguments!!.getString(CLUSTER_ID)
    }

    /**
     * `result!!` throws on a null list. Each delivery registers a new callback on the new list.
     */
    private val observer = Observer<PagedList<SectionItem<ClusterPost>>> { result ->
        photoList = result!!
        photoList?.snapshot()?.let { cellsCountManager?.update(it) }
        // Re-feeds the manager on every change so that spans and row positions follow pages as
        // they load.
        val callback = object : PagedList.Callback() {
            override fun onChanged(position: Int, count: Int) {
                updateSpanSizer()
            }

            override fun onInserted(position: Int, count: Int) {
                updateSpanSizer()
            }

            override fun onRemoved(position: Int, count: Int) {
                updateSpanSizer()
            }

            fun updateSpanSizer() {
                photoList?.snapshot()?.let {
                    cellsCountManager?.update(it)
                }
            }

        }
        photoListCallback = callback
        photoList?.addWeakCallback(photoList?.snapshot(), callback)
        // Example: after rotation the observer is re-attached and may redeliver the same list with
        // the counter at 0 while the adapter already holds a list, so nothing is submitted. On the
        // next emission the counter is 1, so that list is submitted.
        if (photoAdapter.currentList == null || photosChangesCountAfterFragmentOpened > 0) {
            photoAdapter.submitList(result)
        }
        photosChangesCountAfterFragmentOpened++
    }

    /**
     * Runs after onViewCreated, so the grid and adapter already exist when the first list arrives.
     * The factory gets clusterId and context, and both `!!` throw if either is missing.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        context?.let { prefs = Prefs(it) }
        setupActionBarTitle()

        setHasOptionsMenu(true)

        viewModel = ViewModelProviders.of(
                this,
                ViewModelFactory(clusterId!!, context!!)
        ).get(PhotoGalleryViewModel::class.java)

        viewModel?.posts?.reObserve(this, observer)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(context).inflate(R.layout.fragment_photo_gallery, container, false)
    }

    /**
     * The counter is reset before observation starts in onActivityCreated, so the next delivery
     * counts as the first one for this view.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        photosChangesCountAfterFragmentOpened = 0
        val orientation = resources.configuration.orientation
        cellsCount = if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            MAX_CELLS_COUNT_IN_ROW_LANDSCAPE
        } else {
            MAX_CELLS_COUNT_IN_ROW_PORTRAIT
        }
        cellsCountManager = CellsCountManager(cellsCount)
        // Fills the manager right away when a list survived from an earlier view; on a first open
        // photoList is still null here.
        photoList?.snapshot()?.let { cellsCountManager?.update(it) }
        view.findViewById<RecyclerView>(R.id.recycler_view).run {
            val gridLayoutManager = GridLayoutManager(context, cellsCount)
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // Called by GridLayoutManager for every position during layout, possibly before
                // the observer's callback has filled the manager.
                override fun getSpanSize(position: Int): Int {
                    // Fill the manager from the current list if it has no data yet
                    if (cellsCountManager!!.isEmpty) {
                        photoList?.snapshot()?.let { cellsCountManager?.update(it) }
                    }
                    // With no span known for a position, the item takes the whole row; in portrait
                    // that is 24 columns.
                    return cellsCountManager!!.getSpan(position) ?: cellsCount
                }
            }

            val recyclerSectionItemDecoration = RecyclerSectionItemDecoration(
                    resources.getDimensionPixelSize(R.dimen.gallery_header_height),
                    true,
                    resources.getDimensionPixelSize(R.dimen.photo_margin),
                    object : RecyclerSectionItemDecoration.SectionCallback {
                        // Returns false for a null or empty list. getOrNull returns null for
                        // positions outside the list, so those positions also count as
                        // non-headers.
                        override fun isSection(position: Int): Boolean {
                            return if (photoList?.size == 0 || photoList == null) false else
                                photoList?.getOrNull(position)?.type == SectionItem.HEADER
                        }

                        // Falls back to an empty string when the list, the item or its section is
                        // missing.
                        override fun getSectionHeader(position: Int): CharSequence {
                            return if (photoList?.size == 0 || photoList == null) "" else
                                photoList?.getOrNull(position)?.section?.name ?: ""
                        }

                        override fun getHorizontalPosition(position: Int): RowItem.Companion.Horizontal {
                            return cellsCountManager!!.getHorizontalPosition(position)
                        }

                        override fun isTop(position: Int): Boolean {
                            return cellsCountManager!!.isTop(position) ?: false
                        }

                    }
            )
            addItemDecoration(recyclerSectionItemDecoration)
            layoutManager = gridLayoutManager
            addOnScrollListener(createOnRecyclerViewScrollListener())
            adapter = photoAdapter
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_sort -> {
                val sortActionDialog = SortActionDialogFragment()
                // `fragmentManager!!` throws if the fragment is not attached.
                sortActionDialog.show(fragmentManager!!, "sort")
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Clears the menu first so items added by the host do not remain next to this fragment's
        // sort action.
        menu.clear()
        inflater.inflate(R.menu.menu_photo_grid, menu)
    }

    @Subscribe
    fun onEvent(event: SortActionEvent) {
        viewModel?.updateSortAction(event.sortAction)
    }

    @Subscribe
    fun onEvent(event: ClusterAssetPostCompletedEvent) {
        viewModel?.refreshListing()
    }

    private fun setupActionBarTitle() {
        (activity as AppCompatActivity).supportActionBar?.setTitle("Photos & Videos")
    }

    /**
     * Passes all loaded ids to the slider in list order. Entries with null data are dropped, so
     * the index counts only those ids. Example: list [header, A, B, header, C] with data only on
     * photos gives ids [A, B, C], and tapping C gives index 2.
     */
    private fun showSliderActivity(post: SectionItem<out ClusterPost>) {
        val intent = Intent(context, PhotoSliderActivity::class.java)
        intent.putExtra(CLUSTER_ID, clusterId)
        // A missing owner id is sent as an empty string.
        intent.putExtra(CLUSTER_OWNER_ID, arguments?.getString(CLUSTER_OWNER_ID, ""))

        if (photoList != null) {
            val photoIds = photoList?.mapNotNull { it.data?.id }
            val photoIdsArrayList: ArrayList<String> = ArrayList(photoIds!!)
            intent.putExtra("cluster_photo_ids", photoIdsArrayList)
            // indexOf yields -1 if the tapped id is not among the collected ids.
            intent.putExtra("photo_index", photoIdsArrayList.indexOf(post.data!!.id))
            // Only the tapped post is passed in full; the others go by id alone.
            intent.putExtra("cached_photos", hashMapOf(post.data!!.id to post.data!!))
        }

        startActivity(intent)
    }

    private fun onRecyclerViewScroll(recyclerView: RecyclerView, dx: Int, dy: Int) {

    }

    /**
     * Tracks the first fully visible position between calls. Example: last 0, first 6, dy 25 posts
     * true and sets lastScrollingUp; a later move to 12 posts nothing; a move back to 9 with dy
     * -15 posts false.
     */
    private fun createOnRecyclerViewScrollListener(): RecyclerView.OnScrollListener {
        return (object : RecyclerView.OnScrollListener() {
            var lastFirstVisiblePosition = 0
            var lastScrollingUp = false

            override fun onScrolled(recyclerView: RecyclerView?, dx: Int, dy: Int) {
                // The cast throws if the RecyclerView is null or its layout manager is not a
                // GridLayoutManager.
                val layoutManager = recyclerView?.layoutManager as GridLayoutManager
                val firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition()
                // -1 means no item is fully visible.
                if (firstVisibleItemPosition == -1) return
                if (firstVisibleItemPosition == lastFirstVisiblePosition) return
                // Scrolls of less than 10 pixels are ignored and do not update
                // lastFirstVisiblePosition.
                if (Math.abs(dy) < MINIMUM_SCROLL_DISTANCE) return
                if (firstVisibleItemPosition > lastFirstVisiblePosition && !lastScrollingUp) {
                    EventBus.getDefault().post(ChangeNavigationVisibilityEvent(true))
                    lastScrollingUp = true
                } else if (firstVisibleItemPosition < lastFirstVisiblePosition && lastScrollingUp) {
                    EventBus.getDefault().post(ChangeNavigationVisibilityEvent(false))
                    lastScrollingUp = false
                }

                lastFirstVisiblePosition = firstVisibleItemPosition
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {

            }
        })
    }

    /**
     * The view type comes from each item's type field. Header rows get a bare View and are not
     * bound.
     */
    class PhotoGalleryAdapter(val listener: (SectionItem<out ClusterPost>) -> Unit) :
            PagedListAdapter<SectionItem<out ClusterPost>, RecyclerView.ViewHolder>(POST_COMPARATOR) {

        override fun getItemViewType(position: Int): Int {
            // `!!` throws when getItem returns null for a position.
            return getItem(position)?.type!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == HEADER) {
                return SharePickerFragment.ClusterPickerAdapter.BaseViewHolder(View(parent.context))
            } else {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_gallery_photo, parent, false)
                return SharePickerFragment.ClusterPickerAdapter.BaseViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder.itemViewType) {
                HEADER -> {
                    return
                }

                PHOTO -> {
                    val item = getItem(position)
                    // The listener is set again on every bind so that a recycled holder reports
                    // its current item; a null item is ignored.
                    holder.itemView.setOnClickListener {
                        if (item != null) {
                            listener(item)
                        }
                    }

                    holder.itemView.findViewById<ImageView>(R.id.gallery_video_button).visibility =
                            if (item?.data?.isVideo == true) View.VISIBLE else View.GONE

                    // The thumbnail is loaded into the photo ImageView on each bind.
                    GlideApp.with(holder.itemView)
                            .load(item?.data?.imageUrls?.thumbnail)
                            .into(holder.itemView.findViewById<ImageView>(R.id.gallery_photo))
                }
            }
        }

        companion object {

            val HEADER = 1
            val PHOTO = 2

            val POST_COMPARATOR = object : DiffCallback<SectionItem<out ClusterPost>>() {
                // Two items are the same when both their section names and their data ids match,
                // which lets a header and a photo be told apart by section.
                override fun areItemsTheSame(oldItem: SectionItem<out ClusterPost>, newItem: SectionItem<out ClusterPost>): Boolean {
                    return oldItem.section?.name == newItem.section?.name &&
                            oldItem.data?.id == newItem.data?.id
                }

                override fun areContentsTheSame(oldItem: SectionItem<out ClusterPost>, newItem: SectionItem<out ClusterPost>): Boolean =
                        oldItem == newItem
            }
        }
    }


    companion object {

        const val CLUSTER_ID = "cluster_id"
        const val CLUSTER_OWNER_ID = "cluster_owner_id"

        /**
         * Minimum |dy| in pixels before a scroll can change navigation visibility.
         */
        const val MINIMUM_SCROLL_DISTANCE = 10
        /**
         * Column counts per orientation; the spans given by CellsCountManager divide this width.
         */
        const val MAX_CELLS_COUNT_IN_ROW_LANDSCAPE = 36
        const val MAX_CELLS_COUNT_IN_ROW_PORTRAIT = 24

        /**
         * The arguments bundle stored here is what clusterId, showSliderActivity and the view
         * model factory read later.
         */
        fun newInstance(clusterId: String, clusterOwnerId: String?): PhotoGalleryFragment {
            val fragment = PhotoGalleryFragment()
            fragment.arguments = Bundle()
            fragment.arguments!!.putString(CLUSTER_ID, clusterId)
            fragment.arguments!!.putString(CLUSTER_OWNER_ID, clusterOwnerId)
            return fragment
        }


    }
}
