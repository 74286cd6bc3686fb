/*
 * Wraps whatever adapter the caller sets in an inner adapter that forwards every call. After each
 * row is built, the wrapper finds the row's toggle, expandable part and indicator and wires them.
 * The open state lives in a position-keyed map owned by the list, not in the row views, so
 * recycled rows are reset from it on every bind. Icons come from setIndicatorIcons and are
 * optional; while both stay 0, only visibility changes.
 */
package com.rallarel.android.ui.widgets.slideexpandable;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.rallarel.android.R;

/**
 * A ListView whose rows open and close a part of themselves. In each row the view with id
 * expandable_toggle_button is tapped to toggle the view with id expandable (gone while closed),
 * and the ImageView with id expandable_indicator shows the matching icon. Rows without those
 * views are left alone. Each position remembers whether it is open, across recycled rows.
 */
public class ActionSlideExpandableListView extends ListView {
    /**
     * Open positions keyed by adapter position; a position never toggled reads false, so every row
     * starts closed.
     */
    private final SparseBooleanArray expandedPositions = new SparseBooleanArray();
    /**
     * Drawable resource id for closed rows; 0, the default, means the indicator is left untouched.
     */
    private int collapsedIcon;
    private int expandedIcon;

    public ActionSlideExpandableListView(Context context) {
        super(context);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionSlideExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the indicator icons (drawable resource ids) of closed and open rows.
     */
    public void setIndicatorIcons(int collapsed, int expanded) {
        collapsedIcon = collapsed;
        expandedIcon = expanded;
        // Rebinds the visible rows so they show the new icons now, not only when they are next
        // scrolled in.
        invalidateViews();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // The stored states belong to the old data's positions, so they are dropped along with it.
        expandedPositions.clear();
        // A null adapter is passed through unwrapped, which clears the list.
        super.setAdapter(adapter == null ? null : new ExpandableAdapter(adapter));
    }

    /**
     * Called for every row getView returns, fresh or recycled, so it must set the visibility from
     * the map each time; otherwise a recycled row would keep the state of the position it showed
     * before.
     */
    private void bindRow(View row, final int position) {
        final View expandable = row.findViewById(R.id.expandable);
        View toggle = row.findViewById(R.id.expandable_toggle_button);
        final ImageView indicator = (ImageView) row.findViewById(R.id.expandable_indicator);
        if (expandable == null || toggle == null) {
            return;
        }
        showExpanded(expandable, indicator, expandedPositions.get(position));
        // Replaces any listener from an earlier bind of the same view, so a click toggles the
        // position this row shows now.
        toggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips and stores the state: e.g. position 3, never opened, reads false, becomes
                // true, and its part turns visible.
                boolean expanded = !expandedPositions.get(position);
                expandedPositions.put(position, expanded);
                showExpanded(expandable, indicator, expanded);
            }
        });
    }

    private void showExpanded(View expandable, ImageView indicator, boolean expanded) {
        expandable.setVisibility(expanded ? VISIBLE : GONE);
        int icon = expanded ? expandedIcon : collapsedIcon;
        // The indicator is optional, and icon 0 skips setImageResource, so an unset icon never
        // blanks it.
        if (indicator != null && icon != 0) {
            indicator.setImageResource(icon);
        }
    }

    /**
     * Passes everything to the caller's adapter and wires each row it returns.
     */
    private class ExpandableAdapter implements WrapperListAdapter {
        private final ListAdapter adapter;

        ExpandableAdapter(ListAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return adapter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = adapter.getView(position, convertView, parent);
            bindRow(row, position);
            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return adapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return adapter.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            adapter.unregisterDataSetObserver(observer);
        }

        @Override
        public int getCount() {
            return adapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return adapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return adapter.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return adapter.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return adapter.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return adapter.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return adapter.isEmpty();
        }
    }
}
