/*
 * Binds each QuestionModel to a row showing the user's round avatar, name, time and title. The
 * ListView recycles rows, so getView inflates a row only when it is given no old one; otherwise it
 * rebinds the cached view holder. Every field and the avatar listener are reset on each bind.
 * Tapping an avatar opens SPProfileFragment for the question's user.
 */
package com.rallarel.android.ui.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.model.QuestionModel;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.utils.ImageUtils;

import java.util.ArrayList;

/**
 * Adapter for question list
 */
public class QuestionListAdapter extends ArrayAdapter<QuestionModel> {

    /**
     * Created once in the constructor and reused for every row inflation.
     */
    private LayoutInflater inflater;

    /**
     * Resource id 0 is passed because getView inflates its own row layout. The context must be a
     * FragmentActivity, or the avatar click's cast fails.
     */
    public QuestionListAdapter(Context context, ArrayList<QuestionModel> items) {
        super(context, 0, items);
        inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuestionViewHolder holder = null;
        // A new row gets its child views looked up once and cached in the tag. Recycled rows reuse
        // that holder instead of searching again.
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the row itself; passing parent still
            // lets the layout's parameters apply.
            convertView = inflater.inflate(R.layout.sp_layout_question_list_item,
                    parent, false);
            holder = new QuestionViewHolder();
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar_iv);
            holder.name = (TextView) convertView.findViewById(R.id.name_tv);
            holder.time = (TextView) convertView.findViewById(R.id.time_tv);
            holder.title = (TextView) convertView.findViewById(R.id.title_tv);

            // The holder takes the row's tag, so nothing else may store a tag on it.
            convertView.setTag(holder);
        } else {
            holder = (QuestionViewHolder) convertView.getTag();
        }

        // Items come from the list given to the constructor, which must not contain null entries.
        final QuestionModel question = getItem(position);

        // The avatar URL is rebuilt and loaded on every bind, recycled rows included.
        String imageUrl = ImageUtils.buildTinyImageUrl(question.userImage);
        ImageUtils.loadCircleImage(getContext(), imageUrl, holder.avatar);

        // The listener is replaced on every bind so a recycled row opens the profile of the
        // question it now shows, not an earlier one.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A uid of 0 makes the avatar tap do nothing.
                if (question.uid != 0) {
                    // The uid is turned into a String because open takes the id as text.
                    SPProfileFragment.open(question.uid + "", ((FragmentActivity)getContext()).getSupportFragmentManager());
                }
            }
        });

        // Text is set on every bind for the same reason as the listener: otherwise a recycled row
        // would show the old question.
        holder.name.setText(question.userName);
        holder.time.setText(question.time);
        holder.title.setText(question.title);

        return convertView;
    }

    private final class QuestionViewHolder {
        /**
         * Also the click target that opens the profile.
         */
        ImageView avatar;
        TextView name;
        TextView time;
        TextView title;
    }
}
