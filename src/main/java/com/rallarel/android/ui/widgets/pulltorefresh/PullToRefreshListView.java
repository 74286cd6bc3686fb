/*
 * A ListView built in the base constructor, with the pull indicators placed as its own
 * unselectable header and footer rows, each inside a wrapper FrameLayout.
 */
package com.rallarel.android.ui.widgets.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Pull-to-refresh ListView. The pull indicators are the list's own header and footer rows, so
 * item click positions are one past the adapter index.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context) {
        return new ListView(context);
    }

    /**
     * Called from the base constructor before any adapter can be set, so the header and footer go
     * in before the list gets its adapter.
     */
    @Override
    protected void addIndicators(ListView view, View header, View footer) {
        // Wrapped, because a list row keeps its height even when gone; the wrapper shrinks to 0.
        FrameLayout headerFrame = new FrameLayout(getContext());
        headerFrame.addView(header, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Passing false makes the row unselectable, so taps on the indicator produce no item
        // click.
        view.addHeaderView(headerFrame, null, false);
        FrameLayout footerFrame = new FrameLayout(getContext());
        footerFrame.addView(footer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        view.addFooterView(footerFrame, null, false);
    }
}
