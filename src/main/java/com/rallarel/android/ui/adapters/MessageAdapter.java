/*
 * Shows message models as rows with an avatar, name, time and text, and picks one of three cases
 * for each item. A message with a comment shows the commenter's name, image and comment. One with
 * neither a comment nor a user image is drawn as a system notification. Otherwise the message's
 * own user, image and content are shown. Rows are reused through a ViewHolder tag, and the avatar
 * listener is set or cleared on every bind to match the case.
 */
package com.rallarel.android.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.model.MessageModel;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.utils.ImageUtils;

import java.util.ArrayList;

public class MessageAdapter extends ArrayAdapter<MessageModel> {
    private LayoutInflater inflater;

    public MessageAdapter(Context context, ArrayList<MessageModel> objects) {
        super(context, 0, objects);

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sp_layout_message_list_item, parent, false);

            holder = new ViewHolder();
            holder.avatar = (ImageView) convertView
                    .findViewById(R.id.avatar_iv);
            holder.name = (TextView) convertView
                    .findViewById(R.id.name_tv);
            holder.time = (TextView) convertView
                    .findViewById(R.id.time_tv);
            holder.content = (TextView) convertView
                    .findViewById(R.id.content_tv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MessageModel message = getItem(position);

        String name;
        String userImage;
        String content;
        // An empty or null comment selects the message's own fields. A non-empty comment selects
        // the commenter's fields and lets the content run up to 10 lines.
        if (TextUtils.isEmpty(message.comment)) {
            name = message.username;
            userImage = message.userImage;
            content = message.content;
        } else {
            name = message.commentUserName;
            userImage = message.commentUserImage;
            content = message.comment;
            holder.content.setMaxLines(10);
        }

        // No comment and no user image marks a system notification. The row gets a fixed name and
        // the launcher icon as avatar, with no profile listener.
        if (TextUtils.isEmpty(message.comment) && TextUtils.isEmpty(message.userImage)) {
            // System notification: launcher icon clipped to a circle as the avatar
            Bitmap source = ImageUtils.loadBitmapArgb(getContext(), R.mipmap.ic_launcher);
            int width = source.getWidth();
            int height = source.getHeight();
            // A new ARGB_8888 bitmap the size of the icon starts fully transparent, so only the
            // circle drawn next keeps any pixels.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, width, height);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            // For a 96x96 icon this draws a circle centred at (48, 48) with radius 48. The radius
            // comes from the width alone.
            canvas.drawCircle(bitmap.getWidth() / 2,
                    bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
            // SRC_IN keeps the icon's pixels only where the circle has already painted, which
            // gives a round avatar with transparent corners.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, new Rect(0, 0, width, height), rect, paint);

            holder.avatar.setImageBitmap(bitmap);
            // Clearing the listener stops a recycled row from opening the profile of the user it
            // showed before.
            holder.avatar.setOnClickListener(null);
            holder.name.setText("心食谱通知");
        } else {
            String url = ImageUtils.buildTinyImageUrl(userImage);
            ImageUtils.loadCircleImage(getContext(), url, holder.avatar);
            // The captured message decides which profile opens. A userId of 0 opens nothing, and
            // the context must be a FragmentActivity for the cast to work.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (message.userId != 0) {
                        SPProfileFragment.open("" + message.userId,
                                ((FragmentActivity)getContext()).getSupportFragmentManager());
                    }
                }
            });
            holder.name.setText(name);
        }
        holder.time.setText(message.time);
        holder.content.setText(content);

        return convertView;
    }

    private final class ViewHolder {
        ImageView avatar;
        TextView name;
        TextView time;
        TextView content;
    }
}
