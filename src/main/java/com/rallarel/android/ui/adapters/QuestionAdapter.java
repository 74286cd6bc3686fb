/*
 * Shows questions as rows with a title and an answer count. When an answer exists, the row also
 * previews the latest answer with its author's avatar, name, time and cheer count. Rows are reused
 * through a ViewHolder tag. The bubble and cheer icons are attached once at inflation, and each
 * bind fills in the texts and shows or hides the preview block. Tapping the preview avatar opens
 * the answerer's profile through the hosting FragmentActivity.
 */
package com.rallarel.android.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.model.QuestionModel;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.ImageUtils;

import java.util.ArrayList;

public class QuestionAdapter extends ArrayAdapter<QuestionModel> {
    private LayoutInflater inflater;

    public QuestionAdapter(Context context, ArrayList<QuestionModel> objects) {
        super(context, 0, objects);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.sp_layout_last_answer_list_item, parent, false);

            holder = new ViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.question_tv);
            holder.answerCount = (TextView) convertView
                    .findViewById(R.id.answer_count_tv);
            // This is kept as a plain View because only its visibility changes, which shows or
            // hides the whole answer preview.
            holder.answerLayout = convertView.findViewById(R.id.answer_layout);
            holder.avatar = (ImageView) convertView
                    .findViewById(R.id.avatar_iv);
            holder.name = (TextView) convertView
                    .findViewById(R.id.name_tv);
            holder.time = (TextView) convertView
                    .findViewById(R.id.time_tv);
            holder.cheer = (TextView) convertView
                    .findViewById(R.id.cheer_tv);
            holder.content = (TextView) convertView
                    .findViewById(R.id.answer_tv);

            // Both icons are sized to 15dp and padded 5dp from their text once per inflated row,
            // and recycled rows keep them.
            Drawable drawable = getContext().getResources().getDrawable(R.mipmap.ic_bubble);
            drawable.setBounds(0, 0, DeviceUtils.dpToPx(15.0F), DeviceUtils.dpToPx(15.0F));
            holder.answerCount.setCompoundDrawables(drawable, null, null, null);
            holder.answerCount.setCompoundDrawablePadding(DeviceUtils.dpToPx(5.0F));

            drawable = getContext().getResources().getDrawable(R.mipmap.ic_cheer);
            drawable.setBounds(0, 0, DeviceUtils.dpToPx(15.0F), DeviceUtils.dpToPx(15.0F));
            holder.cheer.setCompoundDrawables(drawable, null, null, null);
            holder.cheer.setCompoundDrawablePadding(DeviceUtils.dpToPx(5.0F));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final QuestionModel question = getItem(position);

        holder.title.setText(question.title);
        // The count follows a fixed label, so answerCount 3 shows "回答数 3".
        holder.answerCount.setText("回答数 " + question.answerCount);
        // Visibility is set in both branches, so a recycled row that showed a preview hides it for
        // a question with no answer. The preview fields are not rebound in that case because they
        // are hidden.
        if (TextUtils.isEmpty(question.lastAnswer)) {
            holder.answerLayout.setVisibility(View.GONE);
        } else {
            holder.answerLayout.setVisibility(View.VISIBLE);

            String url = ImageUtils.buildTinyImageUrl(question.lastAnswerUserImage);
            ImageUtils.loadCircleImage(getContext(), url, holder.avatar);
            // A new listener is set on every bind so the avatar opens this question's last
            // answerer. An id of 0 opens nothing.
            holder.avatar.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    if (question.lastAnswerUserId != 0) {
                        SPProfileFragment.open("" + question.lastAnswerUserId,
                                ((FragmentActivity)getContext()).getSupportFragmentManager());
                    }
                }
            });

            holder.name.setText(question.lastAnswerUserName);
            holder.time.setText(question.lastAnswerTime);
            // The cheer count becomes text through string concatenation, so lastAnswerZan 12 shows
            // "12".
            holder.cheer.setText("" + question.lastAnswerZan);
            holder.content.setText(question.lastAnswer);
        }

        return convertView;
    }

    private final class ViewHolder {
        TextView title;
        TextView answerCount;
        View answerLayout;
        ImageView avatar;
        TextView name;
        TextView time;
        TextView cheer;
        TextView content;
    }
}
