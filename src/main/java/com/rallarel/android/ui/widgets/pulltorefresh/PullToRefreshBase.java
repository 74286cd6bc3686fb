/*
 * Wraps an AbsListView made by the subclass between two text indicators and runs pull-to-refresh
 * over it. The intercept and touch handlers measure the vertical drag from downY. pullDirectionFor
 * accepts it only past the touch slop, at the matching list edge, when mode permits that direction
 * and no refresh is running. A release past pullThreshold calls startRefresh, which sets
 * refreshing and currentMode and notifies whichever listener is set. The scroll listener also
 * starts a load at the end. The refreshing flag blocks every new start until onRefreshComplete
 * clears it and hides the indicators.
 */
package com.rallarel.android.ui.widgets.pulltorefresh;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A vertical LinearLayout holding a scrolling list (T, an AbsListView in both subclasses). Dragging
 * the list down while it shows its top refreshes; dragging it up at its end, or scrolling down to
 * its last item, loads more. Which of the two is offered depends on the mode. A refresh runs until
 * onRefreshComplete, and no other one starts meanwhile.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        BOTH, PULL_FROM_START, PULL_FROM_END, DISABLED;

        /**
         * BOTH permits either direction and DISABLED neither, since callers only pass
         * PULL_FROM_START or PULL_FROM_END.
         */
        boolean permits(Mode direction) {
            return this == BOTH || this == direction;
        }
    }

    public interface OnRefreshListener<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Same callbacks as OnRefreshListener. The setters keep only one of the two listeners at a
     * time.
     */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private T refreshableView;
    private TextView headerView;
    private TextView footerView;
    private Mode mode = Mode.PULL_FROM_START;
    private Mode currentMode = Mode.PULL_FROM_START;
    /**
     * True from the start of a refresh until onRefreshComplete. While true, pullDirectionFor and
     * the end-of-list scroll check start nothing.
     */
    private boolean refreshing;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;

    private int touchSlop;
    /** How far the list must be pulled, in pixels, for a release to start a refresh. */
    private int pullThreshold;
    private float downY;
    /** Direction of the pull the finger is making, or null when it makes none. */
    private Mode pullDirection;
    /**
     * First visible row at the previous onScroll, used to tell a scroll down from one up.
     */
    private int lastFirstVisible;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60dp in pixels. For example, density 3 gives 180.
        pullThreshold = (int) (60 * getResources().getDisplayMetrics().density);

        refreshableView = createRefreshableView(context);
        headerView = createIndicator(context);
        footerView = createIndicator(context);
        // Zero height with weight 1 lets the list fill whatever the indicators leave.
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        // Runs inside the base constructor, before a subclass's constructor body and field
        // initialisers, so an override may use only its arguments and the context.
        addIndicators(refreshableView, headerView, footerView);

        ((AbsListView) refreshableView).setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only a scroll down that brings the last row into view loads more, so a short
                // page that fits the screen does not keep loading pages by itself.
                boolean scrolledDown = firstVisibleItem > lastFirstVisible;
                lastFirstVisible = firstVisibleItem;
                // True once the last row before the footers is in view. For example, last row 10,
                // first visible 6 and 5 visible give 11 > 10.
                if (scrolledDown && visibleItemCount > 0 && firstVisibleItem + visibleItemCount > lastItemPosition()
                        && !refreshing && mode.permits(Mode.PULL_FROM_END)) {
                    // Set now so onScroll calls made before the posted task runs do not queue a
                    // second load.
                    refreshing = true;
                    // Called while the list lays out its rows, so the listener runs afterwards.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            startRefresh(Mode.PULL_FROM_END);
                        }
                    });
                }
            }
        });
    }

    protected abstract T createRefreshableView(Context context);

    /**
     * Places the pull indicators: by default above and below the refreshable view.
     */
    protected void addIndicators(T view, View header, View footer) {
        // Index 0 puts the header above the list; the footer is appended below it.
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    private static TextView createIndicator(Context context) {
        TextView indicator = new TextView(context);
        indicator.setGravity(Gravity.CENTER);
        indicator.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        indicator.setTextColor(Color.GRAY);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        indicator.setPadding(0, padding, 0, padding);
        // Hidden until a pull or a refresh shows it.
        indicator.setVisibility(GONE);
        return indicator;
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setAdapter(ListAdapter adapter) {
        ((AbsListView) refreshableView).setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        ((AbsListView) refreshableView).setOnItemClickListener(listener);
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        // Only one listener type is kept, so a refresh never notifies two listeners.
        onRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    /**
     * PULL_FROM_START while a pull-down refresh is under way, PULL_FROM_END while more is being
     * loaded. With no refresh under way it is PULL_FROM_START, so a load started otherwise counts
     * as a fresh one.
     */
    public Mode getCurrentMode() {
        return currentMode;
    }

    /**
     * Ends the refresh under way and hides its indicator, so the next pull can start another one.
     */
    public void onRefreshComplete() {
        refreshing = false;
        // Also resets currentMode, so callers reading it after completion see PULL_FROM_START.
        currentMode = Mode.PULL_FROM_START;
        headerView.setVisibility(GONE);
        footerView.setVisibility(GONE);
    }

    private void startRefresh(Mode direction) {
        refreshing = true;
        currentMode = direction;
        boolean down = direction == Mode.PULL_FROM_START;
        // Extra height 0 drops the stretch the pull gave the header.
        showIndicator(down ? headerView : footerView, down ? "正在刷新..." : "正在加载...", 0);
        if (onRefreshListener != null) {
            if (down) {
                onRefreshListener.onPullDownToRefresh(this);
            } else {
                onRefreshListener.onPullUpToRefresh(this);
            }
        } else if (onRefreshListener2 != null) {
            if (down) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    private void showIndicator(TextView indicator, String text, int extraHeight) {
        indicator.setText(text);
        // The top padding is always rebuilt from the bottom padding, which never changes, so
        // repeated calls do not add up. For example, an extra height of 50 makes the top 50 pixels
        // taller than the bottom.
        int padding = indicator.getPaddingBottom();
        indicator.setPadding(0, padding + extraHeight, 0, padding);
        indicator.setVisibility(VISIBLE);
    }

    /**
     * The direction a vertical drag of dy pixels pulls the list in, or null when the drag is too
     * short, the list is not at that edge or the mode does not allow it.
     */
    private Mode pullDirectionFor(float dy) {
        if (refreshing) {
            return null;
        }
        // A positive dy means the finger moved down from downY.
        if (dy > touchSlop && mode.permits(Mode.PULL_FROM_START) && isAtStart()) {
            return Mode.PULL_FROM_START;
        }
        if (dy < -touchSlop && mode.permits(Mode.PULL_FROM_END) && isAtEnd()) {
            return Mode.PULL_FROM_END;
        }
        return null;
    }

    private boolean isAtStart() {
        AbsListView list = (AbsListView) refreshableView;
        // An empty list counts as being at both edges. Otherwise the first row must be position 0
        // and start at or below the top padding.
        return list.getChildCount() == 0
                || (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop());
    }

    private boolean isAtEnd() {
        AbsListView list = (AbsListView) refreshableView;
        int last = lastItemPosition();
        // The child for the last row sits at its position minus the first visible position.
        // Math.max keeps that index from going below 0.
        return list.getChildCount() == 0 || (list.getLastVisiblePosition() >= last
                && list.getChildAt(Math.max(0, last - list.getFirstVisiblePosition())).getBottom()
                <= list.getHeight() - list.getPaddingBottom());
    }

    /**
     * Position of the list's last row before its footer rows (the footer indicator among them).
     */
    private int lastItemPosition() {
        AbsListView list = (AbsListView) refreshableView;
        // For a ListView the count includes header and footer rows. For example, one header, 10
        // items and one footer give count 12 and last row 10; a GridView gives count - 1.
        int footers = list instanceof ListView ? ((ListView) list).getFooterViewsCount() : 0;
        return list.getCount() - 1 - footers;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // onTouchEvent also measures from this downY when a pull was intercepted.
                downY = event.getY();
                pullDirection = null;
                break;
            case MotionEvent.ACTION_MOVE:
                // Re-checked on every move until a direction is found; then the list gets
                // ACTION_CANCEL.
                pullDirection = pullDirectionFor(event.getY() - downY);
                // Once the list is pulled past its edge the rest of the gesture comes here.
                return pullDirection != null;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The drag from downY, read by every branch below.
        float dy = event.getY() - downY;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                pullDirection = null;
                // Reaches here only when no child took the down event. Returning true keeps the
                // gesture unless the mode is DISABLED.
                return mode != Mode.DISABLED;
            case MotionEvent.ACTION_MOVE:
                if (pullDirection == null) {
                    // For a gesture that began on this view, the direction is looked for on each
                    // move until one is found.
                    pullDirection = pullDirectionFor(dy);
                }
                if (pullDirection == Mode.PULL_FROM_START) {
                    // The header stretches by a third of the drag. For example, a dy of 150 adds
                    // 50 pixels. The text switches once dy reaches pullThreshold.
                    showIndicator(headerView, dy >= pullThreshold ? "松开刷新" : "下拉刷新", (int) Math.max(0, dy / 3));
                } else if (pullDirection == Mode.PULL_FROM_END) {
                    showIndicator(footerView, -dy >= pullThreshold ? "松开加载" : "上拉加载更多", 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pullDirection == null) {
                    pullDirection = pullDirectionFor(dy);
                }
                Mode direction = pullDirection;
                pullDirection = null;
                // A release starts a refresh only if the drag reached pullThreshold in the chosen
                // direction.
                if (direction != null && Math.abs(dy) >= pullThreshold) {
                    startRefresh(direction);
                } else if (!refreshing) {
                    // Hides indicators left by a short pull, but leaves a running refresh's
                    // indicator in place.
                    onRefreshComplete();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pullDirection = null;
                if (!refreshing) {
                    onRefreshComplete();
                }
                return true;
        }
        return true;
    }
}
