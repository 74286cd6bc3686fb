/*
 * Replacement for the StickyNavLayout library's LoadMoreScrollListener, which can't be had here:
 * calls onLoadMore() once each time the list reaches its end (its last item is visible), and again
 * if the list has grown while it stays there.
 */
package com.stickynavlistview.listener;

import android.widget.AbsListView;

public class LoadMoreScrollListener implements AbsListView.OnScrollListener {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private final OnLoadMoreListener listener;
    /** The item count at which onLoadMore was last called while at the end; -1 away from it. */
    private int calledAtCount = -1;

    public LoadMoreScrollListener(OnLoadMoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount == 0 || firstVisibleItem + visibleItemCount < totalItemCount) {
            calledAtCount = -1;
        } else if (calledAtCount != totalItemCount) {
            calledAtCount = totalItemCount;
            listener.onLoadMore();
        }
    }
}
