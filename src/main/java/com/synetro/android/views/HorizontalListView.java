package com.synetro.android.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * A list that lays its adapter's views out in one row, left to right, and scrolls sideways by
 * dragging and flinging. Only the views on screen exist; views that scroll off are reused for the
 * items scrolling in. Child views that handle clicks get them; a tap elsewhere on an item goes to
 * the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

    private ListAdapter adapter;

    /** Adapter position of the item just left of the first child (-1 when the first item is shown). */
    private int leftViewIndex = -1;
    /** Adapter position of the item just right of the last child. */
    private int rightViewIndex = 0;

    /** Scroll position (px from the start of the row) of the last layout, and the one wanted next. */
    private int currentX;
    private int nextX;
    /** Largest scroll position; known once the last item has been laid out. */
    private int maxX = Integer.MAX_VALUE;
    /** Left edge of the first child, in view coordinates. */
    private int displayOffset;

    private final SparseArray<Queue<View>> recycledViews = new SparseArray<Queue<View>>();
    private boolean dataChanged;

    private Scroller scroller;
    private VelocityTracker velocityTracker;
    private int touchSlop;
    private int minimumFlingVelocity;
    private int maximumFlingVelocity;
    private float downX;
    private float lastMotionX;
    private boolean isBeingDragged;

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            reset();
            invalidate();
            requestLayout();
        }
    };

    private final Runnable continueScrolling = new Runnable() {
        @Override
        public void run() {
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        initialize(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context);
    }

    private void initialize(Context context) {
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minimumFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Shows the adapter's items from the start of the row.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataObserver);
        }
        reset();
        requestLayout();
    }

    /** There is no selection in this list. */
    @Override
    public View getSelectedView() {
        return null;
    }

    /** There is no selection in this list; the call is ignored. */
    @Override
    public void setSelection(int position) {
    }

    private void reset() {
        leftViewIndex = -1;
        rightViewIndex = 0;
        displayOffset = 0;
        currentX = 0;
        nextX = 0;
        maxX = Integer.MAX_VALUE;
        scroller.forceFinished(true);
        recycledViews.clear();
        removeAllViewsInLayout();
    }

    /*----------------------------------------------
     * Layout
     *--------------------------------------------*/

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (adapter == null) {
            return;
        }

        if (dataChanged) {
            // Rebuild the children from the new data, keeping the scroll position
            int oldCurrentX = currentX;
            reset();
            nextX = oldCurrentX;
            dataChanged = false;
        }

        if (scroller.computeScrollOffset()) {
            nextX = scroller.getCurrX();
        }

        if (nextX <= 0) {
            nextX = 0;
            scroller.forceFinished(true);
        }
        if (nextX >= maxX) {
            nextX = maxX;
            scroller.forceFinished(true);
        }

        int dx = currentX - nextX;

        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);

        currentX = nextX;

        // Lay out again while a fling runs, and when the row turned out shorter than the scroll
        // position (e.g. after items were removed), so the last item comes back to the right edge
        if (!scroller.isFinished() || currentX > maxX) {
            post(continueScrolling);
        }
    }

    private void removeNonVisibleItems(int dx) {
        View child = getChildAt(0);
        while (child != null && child.getRight() + dx <= 0) {
            displayOffset += child.getMeasuredWidth();
            leftViewIndex++;
            recycle(leftViewIndex, child);
            removeViewInLayout(child);
            child = getChildAt(0);
        }

        child = getChildAt(getChildCount() - 1);
        while (child != null && child.getLeft() + dx >= getWidth()) {
            rightViewIndex--;
            recycle(rightViewIndex, child);
            removeViewInLayout(child);
            child = getChildAt(getChildCount() - 1);
        }
    }

    private void fillList(int dx) {
        int edge = 0;
        View child = getChildAt(getChildCount() - 1);
        if (child != null) {
            edge = child.getRight();
        }
        fillListRight(edge, dx);

        edge = 0;
        child = getChildAt(0);
        if (child != null) {
            edge = child.getLeft();
        }
        fillListLeft(edge, dx);
    }

    private void fillListRight(int rightEdge, int dx) {
        int count = adapter.getCount();
        while (rightEdge + dx < getWidth() && rightViewIndex < count) {
            View child = obtainView(rightViewIndex);
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();

            if (rightViewIndex == count - 1) {
                // The end of the row is now known: it may scroll until its right edge meets ours
                maxX = Math.max(0, currentX + rightEdge - getWidth());
            }
            rightViewIndex++;
        }
        if (count == 0) {
            maxX = 0;
        }
    }

    private void fillListLeft(int leftEdge, int dx) {
        while (leftEdge + dx > 0 && leftViewIndex >= 0) {
            View child = obtainView(leftViewIndex);
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            leftViewIndex--;
            displayOffset -= child.getMeasuredWidth();
        }
    }

    private void positionItems(int dx) {
        if (getChildCount() > 0) {
            displayOffset += dx;
            int left = displayOffset;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int childWidth = child.getMeasuredWidth();
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += childWidth;
            }
        }
    }

    private View obtainView(int position) {
        Queue<View> queue = recycledViews.get(adapter.getItemViewType(position));
        View convertView = queue != null ? queue.poll() : null;
        return adapter.getView(position, convertView, this);
    }

    private void recycle(int position, View child) {
        if (position < 0 || position >= adapter.getCount()) {
            return;
        }
        int type = adapter.getItemViewType(position);
        if (type == ITEM_VIEW_TYPE_IGNORE) {
            return;
        }
        Queue<View> queue = recycledViews.get(type);
        if (queue == null) {
            queue = new LinkedList<View>();
            recycledViews.put(type, queue);
        }
        queue.offer(child);
    }

    /**
     * Adds the child at the index (-1 = at the end) and measures it: its own width (or the width it
     * wraps), and the list's height unless it asks for a fixed one.
     */
    private void addAndMeasureChild(View child, int viewPos) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(child, viewPos, params, true);

        int widthSpec = params.width > 0
                ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int heightSpec;
        if (params.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        } else if (params.height == ViewGroup.LayoutParams.MATCH_PARENT) {
            heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST);
        }
        child.measure(widthSpec, heightSpec);
    }

    /*----------------------------------------------
     * Touch: drag, fling and item taps
     *--------------------------------------------*/

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                lastMotionX = downX;
                // A touch on a moving list stops it and belongs to the list, not to a child
                isBeingDragged = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isBeingDragged && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isBeingDragged = false;
                break;
        }
        return isBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isBeingDragged = isBeingDragged || !scroller.isFinished();
                scroller.forceFinished(true);
                downX = ev.getX();
                lastMotionX = downX;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!isBeingDragged && Math.abs(ev.getX() - downX) > touchSlop) {
                    startDrag(ev.getX());
                }
                if (isBeingDragged) {
                    float x = ev.getX();
                    nextX += (int) (lastMotionX - x);
                    lastMotionX = x;
                    requestLayout();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isBeingDragged) {
                    velocityTracker.computeCurrentVelocity(1000, maximumFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minimumFlingVelocity) {
                        scroller.fling(nextX, 0, -velocity, 0, 0, maxX, 0, 0);
                        requestLayout();
                    }
                } else {
                    performTapAt(ev.getX(), ev.getY());
                }
                endTouch();
                break;
            case MotionEvent.ACTION_CANCEL:
                endTouch();
                break;
        }
        return true;
    }

    private void startDrag(float x) {
        isBeingDragged = true;
        lastMotionX = x;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    private void endTouch() {
        isBeingDragged = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }

    private void performTapAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                int position = leftViewIndex + 1 + i;
                performItemClick(child, position, adapter.getItemId(position));
                return;
            }
        }
    }
}
