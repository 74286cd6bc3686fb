/*
 * Lists questions by their latest answer: each row shows the last answerer's circular avatar, name
 * and answer time, along with the question title. Rows are inflated only when no recycled view is
 * offered, and their child views are cached in a ViewHolder kept as the view tag. Every bind
 * rewrites all four fields, so reused rows carry nothing over from earlier items. The rows have no
 * click handling.
 */
package com.rallarel.android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.model.QuestionModel;
import com.rallarel.android.utils.ImageUtils;

import java.util.ArrayList;

public class MessageAnswerAdapter extends ArrayAdapter<QuestionModel> {
    private LayoutInflater inflater;

    public MessageAnswerAdapter(Context context, ArrayList<QuestionModel> objects) {
        super(context, 0, objects);

        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater
                    .inflate(R.layout.sp_layout_message_answer_list_item, parent, false);

            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView
                    .findViewById(R.id.avatar_iv);
            holder.name = (TextView) convertView
                    .findViewById(R.id.name_tv);
            holder.time = (TextView) convertView
                    .findViewById(R.id.time_tv);
            holder.title = (TextView) convertView
                    .findViewById(R.id.title_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        QuestionModel question = getItem(position);

        // The answerer's stored image path is turned into a small-image URL, and the avatar is
        // then loaded as a circle.
        String url = ImageUtils.buildTinyImageUrl(question.lastAnswerUserImage);
        ImageUtils.loadCircleImage(getContext(), url, holder.avatar);
        holder.name.setText(question.lastAnswerUserName);
        holder.time.setText(question.lastAnswerTime);
        holder.title.setText(question.title);

        return convertView;
    }

    private final class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView time;
        TextView title;
    }
}
