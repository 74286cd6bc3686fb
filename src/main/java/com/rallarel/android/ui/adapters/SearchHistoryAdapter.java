/*
 * Shows past search keywords as single-text rows in a list. It inflates one row layout, caches its
 * text view in the row's tag, and writes each entity's keyword into it on bind.
 */
package com.rallarel.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.db.SPSearchEntity;

import java.util.ArrayList;

public class SearchHistoryAdapter extends ArrayAdapter<SPSearchEntity> {

    private LayoutInflater inflater;

    public SearchHistoryAdapter(Context context, ArrayList<SPSearchEntity> items) {
        super(context, 0, items);
        inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sp_layout_search_history_item,
                    parent, false);
            holder = new HistoryViewHolder();
            holder.historyText = (TextView) convertView.findViewById(R.id.history_tv);

            convertView.setTag(holder);
        } else {
            holder = (HistoryViewHolder) convertView.getTag();
        }

        final SPSearchEntity suggest = getItem(position);
        // Only the keyword is shown; the entity's other data does not affect the row.
        holder.historyText.setText(suggest.getKeyword());

        return convertView;
    }

    /**
     * Holds the row's single text view so recycled rows skip the lookup.
     */
    private final class HistoryViewHolder {
        TextView historyText;
    }
}
