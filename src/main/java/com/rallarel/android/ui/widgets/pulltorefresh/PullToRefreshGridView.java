/*
 * A GridView built in the base constructor through createRefreshableView, with the default
 * indicators placed above and below it.
 */
package com.rallarel.android.ui.widgets.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Pull-to-refresh GridView. The pull indicators sit above and below the grid, so item click
 * positions are the adapter indexes.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context) {
        return new GridView(context);
    }
}
