/*
 * Binds each message model to a row with the sender's circular avatar, user name and time, and
 * reuses inflated rows through a ViewHolder kept in the view tag. Only these three fields are
 * bound, and the avatar has no click action.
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
import com.rallarel.android.models.api.model.MessageModel;
import com.rallarel.android.utils.ImageUtils;

import java.util.ArrayList;

public class FanAdapter extends ArrayAdapter<MessageModel> {
    private LayoutInflater inflater;

    public FanAdapter(Context context, ArrayList<MessageModel> objects) {
        super(context, 0, objects);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        // A new row is inflated only when the list passes no recycled view. Otherwise the holder
        // saved with setTag is reused, which avoids repeated findViewById calls.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sp_layout_fan_list_item, parent, false);

            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView
                    .findViewById(R.id.avatar_iv);
            holder.name = (TextView) convertView
                    .findViewById(R.id.name_tv);
            holder.time = (TextView) convertView
                    .findViewById(R.id.time_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        MessageModel message = getItem(position);

        // The stored image path is turned into a small-image URL before loading. The image is
        // reloaded on every bind, so a recycled row switches to this item's picture.
        String url = ImageUtils.buildTinyImageUrl(message.userImage);
        ImageUtils.loadCircleImage(getContext(), url, holder.avatar);
        holder.name.setText(message.username);
        holder.time.setText(message.time);

        return convertView;
    }

    private final class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView time;
    }
}
