/*
 * Lists users as leaderboard entries in one of two layouts chosen at construction, horizontal or
 * vertical. The vertical layout also shows view and saved counts with icons. Each row shows an
 * avatar, a name and a follow button whose look follows the user's guanzhu flag. Tapping follow
 * goes through LoginGuard first. Once the user is logged in, a loading dialog stays up while
 * ApiClient.followUser runs. On a "success" reply the item's flag is set and the button switches
 * to the followed state in place, without refreshing the list.
 */
package com.rallarel.android.ui.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.UserModel;
import com.rallarel.android.ui.login.LoginGuard;
import com.rallarel.android.ui.widgets.LoadingDialog;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.ImageUtils;
import com.rallarel.android.utils.ToastUtils;

import java.util.ArrayList;

public class LeaderBoardAdapter extends ArrayAdapter<UserModel> {
    /**
     * These are the layout choices for the constructor's type argument. When inflating, any value
     * other than TYPE_HORIZONTAL is treated as the vertical layout.
     */
    public static final int TYPE_HORIZONTAL = 0;
    public static final int TYPE_VERTICAL = 1;

    /**
     * The type is fixed for the adapter's life, so every row, new or recycled, has the same layout
     * and holder shape.
     */
    private int type;
    private LayoutInflater inflater;

    public LeaderBoardAdapter(Context context, ArrayList<UserModel> users, int type) {
        super(context, 0, users);

        this.type = type;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();

            View view;
            // Only the vertical layout has the count views. In the horizontal type, viewCount and
            // favCount stay null, so binding touches them only when type is TYPE_VERTICAL.
            if (type == TYPE_HORIZONTAL) {
                view = inflater.inflate(
                        R.layout.sp_layout_leader_board_horizontal_item, parent, false);
            } else {
                view = inflater.inflate(
                        R.layout.sp_layout_leader_board_vertical_item, parent, false);
                holder.viewCount = (TextView) view.findViewById(R.id.view_tv);
                holder.favCount = (TextView) view.findViewById(R.id.fav_tv);

                // The eye and saved icons are sized to 16dp once per inflated row. Recycled rows
                // keep them, and later binds only change the numbers.
                Drawable drawable = getContext().getResources().getDrawable(R.mipmap.ic_eye);
                drawable.setBounds(0, 0, DeviceUtils.dpToPx(16.0F), DeviceUtils.dpToPx(16.0F));
                holder.viewCount.setCompoundDrawables(drawable, null, null, null);

                drawable = getContext().getResources().getDrawable(R.mipmap.ic_fav_gray);
                drawable.setBounds(0, 0, DeviceUtils.dpToPx(16.0F), DeviceUtils.dpToPx(16.0F));
                holder.favCount.setCompoundDrawables(drawable, null, null, null);
            }

            holder.avatar = (ImageView) view.findViewById(R.id.avatar_iv);
            holder.name = (TextView) view.findViewById(R.id.user_name_tv);
            holder.followButton = (Button) view.findViewById(R.id.follow_btn);

            view.setTag(holder);
            convertView = view;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final UserModel item = getItem(position);
        holder.name.setText(item.username);

        String url = ImageUtils.buildThumbnailUrl(item.userImage);
        ImageUtils.loadCircleImage(getContext(), url, holder.avatar);

        // Both branches set the enabled state, text, icon and padding, so a recycled row does not
        // keep the look of the user it showed before.
        if (item.guanzhu) {
            holder.followButton.setEnabled(false);
            holder.followButton.setText("已关注");
            holder.followButton.setCompoundDrawables(null, null, null, null);
            holder.followButton.setPadding(0, 0, 0, 0);
        } else {
            holder.followButton.setEnabled(true);
            holder.followButton.setText("关注");
            Drawable drawable = getContext().getResources().getDrawable(R.mipmap.ic_follow);
            drawable.setBounds(0, 0, DeviceUtils.dpToPx(20.0F), DeviceUtils.dpToPx(20.0F));
            holder.followButton.setCompoundDrawables(drawable, null, null, null);
            // The 5dp left padding leaves room for the 20dp follow icon. The followed state clears
            // both the icon and the padding.
            holder.followButton.setPadding(DeviceUtils.dpToPx(5.0F), 0, 0, 0);
            // The button is held in a final local so the request callback can still reach it after
            // the network call returns.
            final Button followButton = holder.followButton;
            holder.followButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Following requires a logged-in user
                    LoginGuard.requireLogin((Activity)getContext(), new LoginGuard.LoginCallback() {
                        @Override
                        public void onLoggedIn() {
                            // The dialog is dismissed in both onSuccess and onFailure, so it
                            // closes whichever way the request ends.
                            final LoadingDialog dialog = LoadingDialog.show(getContext());
                            // The user id is sent as a string, so id 42 is sent as "42".
                            ApiClient.getInstance().followUser("" + item.id,
                                    new ApiCallback(getContext()) {
                                        @Override
                                        protected void onSuccess(Object rsp) {
                                            BaseResponseModel response = (BaseResponseModel)rsp;
                                            LoadingDialog.dismiss(dialog);
                                            // Only a msg of exactly "success" counts. Setting
                                            // item.guanzhu makes the followed state hold when the
                                            // row is bound again later.
                                            if ("success".equals(response.msg)) {
                                                ToastUtils.show("已关注");
                                                item.guanzhu = true;
                                                followButton.setEnabled(false);
                                                followButton.setText("已关注");
                                                followButton.setCompoundDrawables(null, null, null, null);
                                                followButton.setPadding(0, 0, 0, 0);
                                            } else {
                                                // An empty or null msg is replaced with a generic
                                                // network-or-server error text before the toast, so
                                                // the user always sees a message.
                                                if (TextUtils.isEmpty(response.msg)) {
                                                    response.msg = "网络或者服务器错误";
                                                }
                                                ToastUtils.show(response.msg);
                                            }
                                        }

                                        @Override
                                        protected void onFailure(String code, String message) {
                                            LoadingDialog.dismiss(dialog);
                                        }
                                    });
                        }
                    });
                }
            });
        }

        // The counts become text through string concatenation, so browserTimes 120 shows "120".
        if (type == TYPE_VERTICAL) {
            holder.viewCount.setText("" + item.browserTimes);
            holder.favCount.setText("" + item.shipuSaves);
        }

        return convertView;
    }

    private final class ViewHolder {
        ImageView avatar;
        TextView name;
        Button followButton;
        TextView viewCount;
        TextView favCount;
    }
}
