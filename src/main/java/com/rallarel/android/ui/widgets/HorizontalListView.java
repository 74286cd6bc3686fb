/*
 * Lays out adapter items left to right in one row and scrolls them sideways by moving the attached
 * child views rather than the view's own scroll offset. onLayout either rebinds everything through
 * layoutItems, or re-places the attached children and calls trimAndFill. Drags and flings go
 * through scrollItemsTo, which shifts the children and then calls trimAndFill to detach items that
 * left the view and bind those that entered it. Detached views go into scrap by view type, and
 * obtainView hands them back to the adapter. The widths cache lets setSelection and maxScroll sum
 * item widths without binding rows again.
 */
package com.rallarel.android.ui.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

/**
 * Adapter items side by side in one row, scrolled sideways by dragging or flinging. Only the items
 * in view are attached; the others are recycled. A tap on an item performs an item click, unless
 * the adapter gave the item view its own click listener; buttons inside an item keep their own.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * Set by the observer and by setAdapter. The next onLayout clears it and rebinds every visible
     * item instead of reusing the attached ones.
     */
    private boolean dataChanged;
    /** Measured width of each position, so rows out of view need not be bound again. */
    private final SparseIntArray widths = new SparseIntArray();
    /** Detached item views by view type, handed back to the adapter as convertView. */
    private final SparseArray<ArrayList<View>> scrap = new SparseArray<>();
    /** Pixels the row is scrolled from its start. */
    private int scrollPos;
    /**
     * Adapter position of child 0. Child i always shows position firstPosition + i, and
     * trimAndFill and the click listener rely on that.
     */
    private int firstPosition;

    /**
     * Holds fling state between ACTION_UP and the frames that computeScroll runs.
     */
    private final OverScroller scroller;
    /**
     * Obtained on the first touch event and recycled on ACTION_UP or ACTION_CANCEL.
     */
    private VelocityTracker velocityTracker;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private float downX;
    private float downY;
    /**
     * X of the last movement already turned into scrolling.
     */
    private float lastX;
    private boolean dragging;

    /**
     * Any data change can give a position another item, so the cached widths are dropped and the
     * next layout rebinds.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataChanged = true;
            widths.clear();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    private final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position comes from the child index. For example, firstPosition 5 and index 2
            // give position 7. An index below 0 means the view is no longer attached, and the tap
            // is ignored.
            int index = indexOfChild(v);
            if (index >= 0) {
                int position = firstPosition + index;
                performItemClick(v, position, adapter.getItemId(position));
            }
        }
    };

    public HorizontalListView(Context context) {
        this(context, null);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Scrap views and widths belong to the old adapter's view types and items. The old
        // children are removed without being recycled.
        scrap.clear();
        widths.clear();
        scrollPos = 0;
        dataChanged = true;
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * Scrolls the row so that position starts at its left edge, or as near as the row allows.
     */
    @Override
    public void setSelection(int position) {
        // Sums the widths of the items before position. For example, widths 100, 120 and 80 give
        // left 300 for setSelection(3). The sum stops at getCount, and scrollItemsTo clamps the
        // result to the scroll range.
        int left = 0;
        for (int i = 0; i < position && i < getCount(); i++) {
            left += widthOf(i);
        }
        scrollItemsTo(left);
    }

    @Override
    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    public int getFirstVisiblePosition() {
        return firstPosition;
    }

    @Override
    public int getLastVisiblePosition() {
        // With no children this gives firstPosition - 1.
        return firstPosition + getChildCount() - 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode != MeasureSpec.EXACTLY) {
            // wrap_content: as tall as the first item.
            int height = getPaddingTop() + getPaddingBottom();
            if (getCount() > 0) {
                // Binds item 0 only to learn its height, with the height spec left unspecified so
                // the item picks its own. It then goes back to scrap for the first layout to
                // reuse.
                View child = obtainView(0);
                measureItem(child, MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height += child.getMeasuredHeight();
                recycle(child, 0);
            }
            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            setMeasuredDimension(getMeasuredWidth(), height);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // No children also covers the first layout and a layout after every item was removed.
        if (dataChanged || getChildCount() == 0) {
            dataChanged = false;
            layoutItems();
            return;
        }
        // Same data: the attached items are measured and placed again without being bound again.
        int x = getChildAt(0).getLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            placeItem(child, firstPosition + i, x);
            x = child.getRight();
        }
        // Re-measured widths can uncover or push out items at either edge.
        trimAndFill();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Binds and places every item in view afresh, from the scroll position.
     */
    private void layoutItems() {
        // Recycling needs each child's position, so it happens before the children are removed.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            recycle(getChildAt(i), firstPosition + i);
        }
        removeAllViewsInLayout();
        // Clamped because the data may have shrunk since scrollPos was set.
        scrollPos = Math.max(0, Math.min(scrollPos, maxScroll()));
        int x = getPaddingLeft() - scrollPos;
        firstPosition = 0;
        // Skips items lying wholly left of the content edge. For example, with paddingLeft 0,
        // scrollPos 250 and widths of 100, items 0 and 1 end at -150 and -50, so firstPosition
        // becomes 2 and x becomes -50.
        while (firstPosition < getCount() && x + widthOf(firstPosition) <= getPaddingLeft()) {
            x += widthOf(firstPosition);
            firstPosition++;
        }
        fillRight(firstPosition, x);
        invalidate();
    }

    /**
     * Moves the attached children by the scroll delta instead of laying them out again, then trims
     * and fills the edges.
     */
    private void scrollItemsTo(int target) {
        target = Math.max(0, Math.min(target, maxScroll()));
        int dx = target - scrollPos;
        if (dx == 0) {
            return;
        }
        scrollPos = target;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).offsetLeftAndRight(-dx);
        }
        trimAndFill();
        invalidate();
    }

    /**
     * Detaches the items that left the view and attaches the ones that came into it.
     */
    private void trimAndFill() {
        int start = getPaddingLeft();
        int end = getWidth() - getPaddingRight();
        // Drops leading children that end at or before the left content edge. firstPosition
        // advances with each one to keep child 0 matched to it.
        while (getChildCount() > 0 && getChildAt(0).getRight() <= start) {
            recycle(getChildAt(0), firstPosition);
            removeViewInLayout(getChildAt(0));
            firstPosition++;
        }
        // Drops trailing children that start at or past the right content edge.
        while (getChildCount() > 0 && getChildAt(getChildCount() - 1).getLeft() >= end) {
            int last = getChildCount() - 1;
            recycle(getChildAt(last), firstPosition + last);
            removeViewInLayout(getChildAt(last));
        }
        // A jump wider than the view leaves no children, so the row is rebuilt from scrollPos.
        if (getChildCount() == 0) {
            layoutItems();
            return;
        }
        int x = getChildAt(0).getLeft();
        // Prepends items while a gap is left at the left edge, inserting each at index 0 so the
        // index-to-position rule holds.
        while (firstPosition > 0 && x > start) {
            firstPosition--;
            View child = addItem(firstPosition, 0);
            x -= child.getMeasuredWidth();
            placeItem(child, firstPosition, x);
        }
        // Appends items after the last child's position, starting at its right edge.
        fillRight(firstPosition + getChildCount(), getChildAt(getChildCount() - 1).getRight());
    }

    private void fillRight(int position, int x) {
        int end = getWidth() - getPaddingRight();
        // Stops at the end of the data or once the right content edge is covered. The last item
        // may reach past that edge.
        while (position < getCount() && x < end) {
            View child = addItem(position, getChildCount());
            placeItem(child, position, x);
            x = child.getRight();
            position++;
        }
    }

    private View addItem(int position, int index) {
        View child = obtainView(position);
        LayoutParams params = child.getLayoutParams();
        // The last argument keeps adding during layout or scrolling from requesting another
        // layout.
        addViewInLayout(child, index, params != null ? params : generateDefaultLayoutParams(), true);
        return child;
    }

    private void placeItem(View child, int position, int x) {
        // Every item gets exactly the content height, whatever its own height is.
        measureItem(child, getWidth(), MeasureSpec.makeMeasureSpec(
                getHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY));
        // Records the width for widthOf and maxScroll.
        widths.put(position, child.getMeasuredWidth());
        int top = getPaddingTop();
        child.layout(x, top, x + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    private void measureItem(View child, int width, int parentHeightSpec) {
        LayoutParams params = child.getLayoutParams();
        if (params == null) {
            params = generateDefaultLayoutParams();
        }
        // The width spec is exact at the content width, so a WRAP_CONTENT item is capped there.
        // For example, width 1080 with 20 padding on each side caps it at 1040.
        int parentWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        child.measure(getChildMeasureSpec(parentWidthSpec, 0, params.width),
                getChildMeasureSpec(parentHeightSpec, 0, params.height));
    }

    private int widthOf(int position) {
        // -1 marks a missing entry, since a measured width is never negative.
        int width = widths.get(position, -1);
        if (width < 0) {
            // On a cache miss the position is bound and measured as placeItem would do, and the
            // view goes straight back to scrap.
            View child = obtainView(position);
            measureItem(child, getWidth(), MeasureSpec.makeMeasureSpec(
                    Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
            width = child.getMeasuredWidth();
            widths.put(position, width);
            recycle(child, position);
        }
        return width;
    }

    /**
     * The total item width minus the content width, never below 0. For example, a total of 1500 in
     * a 1080-wide content area gives 420. Every item not yet measured is bound once.
     */
    private int maxScroll() {
        int total = 0;
        for (int i = 0; i < getCount(); i++) {
            total += widthOf(i);
        }
        return Math.max(0, total - (getWidth() - getPaddingLeft() - getPaddingRight()));
    }

    private View obtainView(int position) {
        ArrayList<View> views = scrap.get(adapter.getItemViewType(position));
        // Reuses the most recently scrapped view of the same view type as convertView.
        View convertView = views == null || views.isEmpty() ? null : views.remove(views.size() - 1);
        View child = adapter.getView(position, convertView, this);
        // A view the adapter gave its own click listener keeps it. A recycled view already carries
        // itemClickListener, so the check also passes for it.
        if (!child.hasOnClickListeners()) {
            child.setOnClickListener(itemClickListener);
        }
        return child;
    }

    private void recycle(View child, int position) {
        // A position past the current count (the data shrank) and the adapter's ignore type are
        // not kept. Callers still detach the view themselves.
        int type = position < getCount() ? adapter.getItemViewType(position) : Adapter.IGNORE_ITEM_VIEW_TYPE;
        if (type == Adapter.IGNORE_ITEM_VIEW_TYPE) {
            return;
        }
        ArrayList<View> views = scrap.get(type);
        if (views == null) {
            views = new ArrayList<>();
            scrap.put(type, views);
        }
        views.add(child);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                // A touch during a fling stops it and belongs to the row.
                dragging = !scroller.isFinished();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Once this is true the children get ACTION_CANCEL and the rest of the gesture goes to
        // onTouchEvent.
        return dragging;
    }

    private void startDragIfNeeded(MotionEvent event) {
        float dx = event.getX() - downX;
        // Starts a drag only beyond the touch slop and only when the movement is more sideways
        // than vertical.
        if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.getY() - downY)) {
            dragging = true;
            // Resetting lastX keeps the slop distance from being scrolled as a jump.
            lastX = event.getX();
            // Keeps a vertically scrolling parent from taking over the sideways drag.
            getParent().requestDisallowInterceptTouchEvent(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                scroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfNeeded(event);
                if (dragging) {
                    // Only whole pixels are scrolled, and the fraction stays in lastX. For
                    // example, lastX 100 and x 97.6 give dx 2 and scroll 2 to the right, and lastX
                    // becomes 98, keeping 0.4 for the next move.
                    int dx = (int) (lastX - event.getX());
                    scrollItemsTo(scrollPos + dx);
                    lastX -= dx;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    // Velocity in pixels per second, capped at the system maximum.
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    int velocity = (int) velocityTracker.getXVelocity();
                    if (Math.abs(velocity) > minFlingVelocity) {
                        // Negated because a finger moving right lowers scrollPos. The fling stays
                        // within 0 to maxScroll.
                        scroller.fling(scrollPos, 0, -velocity, 0, 0, maxScroll(), 0, 0);
                        invalidate();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        // Every event is consumed, so the whole gesture keeps coming here after ACTION_DOWN.
        return true;
    }

    @Override
    public void computeScroll() {
        // Each frame moves the children to the fling's current x. invalidate asks for the next
        // frame until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            scrollItemsTo(scroller.getCurrX());
            invalidate();
        }
    }
}
