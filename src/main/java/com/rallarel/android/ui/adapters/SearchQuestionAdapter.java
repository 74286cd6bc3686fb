/*
 * Binds search-result questions to rows showing the title, answer count and follower count. Rows
 * are inflated once, and their text views are cached in a holder kept in the view tag and rebound
 * for each position.
 */
package com.rallarel.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.model.QuestionModel;

import java.util.ArrayList;

public class SearchQuestionAdapter extends ArrayAdapter<QuestionModel> {

    private LayoutInflater inflater;

    public SearchQuestionAdapter(Context context, ArrayList<QuestionModel> items) {
        super(context, 0, items);
        inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchQuestionViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sp_layout_search_question_item,
                    parent, false);
            holder = new SearchQuestionViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.title_tv);
            holder.answerCount = (TextView) convertView.findViewById(R.id.answer_tv);
            holder.followCount = (TextView) convertView.findViewById(R.id.follow_tv);

            convertView.setTag(holder);
        } else {
            holder = (SearchQuestionViewHolder) convertView.getTag();
        }

        final QuestionModel question = getItem(position);
        holder.title.setText(question.title);
        // Each count is followed directly by its label suffix, with no separator, and shown as a
        // single string.
        holder.answerCount.setText(question.answerCount + "回答");
        // guanzhuCount supplies the follower figure shown beside the follow label.
        holder.followCount.setText(question.guanzhuCount + "关注");

        return convertView;
    }

    /**
     * Cached text views, looked up only when a row is first inflated.
     */
    private final class SearchQuestionViewHolder {
        TextView title;
        TextView answerCount;
        TextView followCount;
    }
}
