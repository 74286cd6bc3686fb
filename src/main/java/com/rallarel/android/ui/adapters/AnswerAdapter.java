/*
 * Binds each answer in the list to a reused row showing the answerer's circular avatar, name,
 * time, cheer count and answer text. getView inflates a row only when the list offers no recycled
 * view, caches the row's child views in a ViewHolder stored as the view's tag, and on every call
 * rebinds all fields from the item at that position. Tapping the avatar opens the answerer's
 * profile through the hosting activity's fragment manager.
 */
package com.rallarel.android.ui.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.model.AnswerModel;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.ImageUtils;

import java.util.ArrayList;

public class AnswerAdapter extends ArrayAdapter<AnswerModel> {
    private LayoutInflater inflater;

    /**
     * Passing 0 as the resource id does no harm because getView is overridden and inflates its own
     * layout. ArrayAdapter works on the given list directly, so changes to it show after
     * notifyDataSetChanged.
     */
    public AnswerAdapter(Context context, ArrayList<AnswerModel> objects) {
        super(context, 0, objects);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sp_layout_answer_list_item, parent, false);

            holder = new ViewHolder();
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

            // The cheer icon is sized to 15dp, padded 5dp from the text and attached once per
            // inflated row. Recycled rows keep it, so binding only changes the count text.
            Drawable drawable = getContext().getResources().getDrawable(R.mipmap.ic_cheer);
            drawable.setBounds(0, 0, DeviceUtils.dpToPx(15.0F), DeviceUtils.dpToPx(15.0F));
            holder.cheer.setCompoundDrawables(drawable, null, null, null);
            holder.cheer.setCompoundDrawablePadding(DeviceUtils.dpToPx(5.0F));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final AnswerModel answer = getItem(position);

        String url = ImageUtils.buildTinyImageUrl(answer.answerUserImage);
        ImageUtils.loadCircleImage(getContext(), url, holder.avatar);
        // A new listener is set on every bind, so a recycled row opens the profile of the item it
        // now shows. An id of 0 means there is no user to open. The context must be a
        // FragmentActivity, or the cast throws on tap.
        holder.avatar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                if (answer.answerUserId != 0) {
                    SPProfileFragment.open("" + answer.answerUserId,
                        ((FragmentActivity)getContext()).getSupportFragmentManager());
                }
            }

        });

        holder.name.setText(answer.answerUserName);
        holder.time.setText(answer.answerTime);
        // The numeric count becomes text through string concatenation, so answerZan 7 shows "7".
        holder.cheer.setText("" + answer.answerZan);
        holder.content.setText(answer.content);

        return convertView;
    }

    private final class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView time;
        TextView cheer;
        TextView content;
    }
}
