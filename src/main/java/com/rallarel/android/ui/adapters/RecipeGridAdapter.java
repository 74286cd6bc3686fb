/*
 * Binds recipe models to grid cells whose content depends on a mode fixed at construction. Plain
 * and user modes show the author's avatar and name, and tapping the name area opens that author's
 * profile. Draft mode hides the avatar and shows the update time instead. It also adds a delete
 * button that asks for confirmation, calls the draft-delete API under a loading dialog, and
 * removes the item on success. Every mode shows the recipe name and a cover image or a
 * placeholder.
 */
package com.rallarel.android.ui.adapters;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.ui.widgets.LoadingDialog;
import com.rallarel.android.utils.ImageUtils;
import com.rallarel.android.utils.ToastUtils;

import java.util.ArrayList;

public class RecipeGridAdapter extends ArrayAdapter<RecipeModel> {

    /**
     * Only MODE_PLAIN keeps the layout's own cell width; every other mode stretches cells to the
     * parent's width.
     */
    public static final int MODE_PLAIN = 0;
    public static final int MODE_USER = 1;
    public static final int MODE_USER_DRAFT = 2;
    public static final int MODE_OTHER = 3;

    private LayoutInflater inflater;
    /**
     * Read on every bind and never changed, so all rows of one adapter share the same layout
     * branch.
     */
    private int mode;

    public RecipeGridAdapter(Context context, ArrayList<RecipeModel> items, int mode) {
        super(context, 0, items);
        inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mode = mode;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RecipeGridViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sp_layout_recipe_grid_item,
                    parent, false);
            // Width is adjusted only at inflation; recycled views already carry it.
            if (mode != MODE_PLAIN) {
                convertView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            holder = new RecipeGridViewHolder();
            holder.cover = (ImageView) convertView.findViewById(R.id.cover_iv);
            holder.avatar = (ImageView) convertView.findViewById(R.id.avatar_iv);
            holder.name = (TextView) convertView.findViewById(R.id.recipe_name_tv);
            holder.userName = (TextView) convertView.findViewById(R.id.user_name_tv);

            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.delete_btn);

            convertView.setTag(holder);
        } else {
            holder = (RecipeGridViewHolder) convertView.getTag();
        }

        final RecipeModel recipe = getItem(position);
        holder.name.setText(recipe.shipuName);

        if (mode == MODE_PLAIN || mode == MODE_USER) {
            holder.userName.setText(recipe.userName);
            String imageUrl = ImageUtils.buildTinyImageUrl(recipe.userImage);
            ImageUtils.loadCircleImage(getContext(), imageUrl, holder.avatar);

            ((ViewGroup)holder.name.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SPProfileFragment.open(recipe.userId + "", ((FragmentActivity) getContext()).getSupportFragmentManager());
                }
            });
        } else if (mode == MODE_USER_DRAFT) {
            holder.avatar.setVisibility(View.GONE);
            // In draft mode the user-name field is reused to show the draft's update time.
            holder.userName.setText(recipe.updateTime);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ToastUtils.showConfirmDialog(getContext(), "提示",
                            "您确定要删除此草稿吗?", "确定", "取消", new Runnable() {
                        @Override
                        public void run() {
                            // The loading dialog is created before the request and dismissed in
                            // both the success and failure callbacks.
                            final LoadingDialog loadingDialog = LoadingDialog.show(getContext());
                            ApiClient.getInstance().deleteDraft(recipe.id, new ApiCallback(getContext()) {
                                @Override
                                protected void onSuccess(Object result) {
                                    handleSuccess((BaseResponseModel)result);
                                }

                                protected void handleSuccess(BaseResponseModel result) {
                                    LoadingDialog.dismiss(loadingDialog);
                                    // The constant is compared first so a null msg counts as
                                    // failure instead of throwing. Only the exact text "success"
                                    // removes the draft locally.
                                    if ("success".equals(result.msg)) {
                                        ToastUtils.showToast("已删除");
                                        RecipeGridAdapter.this.remove(recipe);
                                        RecipeGridAdapter.this.notifyDataSetChanged();
                                    } else {
                                        // An empty server message falls back to a generic
                                        // network-or-server error text so the toast is never
                                        // blank.
                                        if (TextUtils.isEmpty(result.msg)) {
                                            result.msg = "网络或者服务器错误";
                                        }
                                        ToastUtils.showToast(result.msg);
                                    }
                                }

                                @Override
                                protected void onFailure(String code, String msg) {
                                    LoadingDialog.dismiss(loadingDialog);
                                    ToastUtils.showToast("网络或者服务器错误");
                                }
                            });
                        }
                    });
                }
            });
        } else {
            holder.avatar.setVisibility(View.GONE);
        }

        // The scale type is reset on every bind because a recycled cell may still carry the other
        // setting. The placeholder is centered uncropped, while real covers are cropped to fill.
        if (TextUtils.isEmpty(recipe.shipuImage)) {
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.cover.setImageResource(R.mipmap.ic_no_recipe_photo);
        } else {
            holder.cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Grid covers load the medium-size variant, and avatars load the tiny one.
            String coverImageUrl = ImageUtils.buildMediumImageUrl(recipe.shipuImage);
            ImageUtils.loadImage(getContext(), coverImageUrl, holder.cover);
        }

        return convertView;
    }

    private final class RecipeGridViewHolder {
        ImageView cover;
        ImageView avatar;
        TextView name;
        TextView userName;
        ImageButton deleteButton;
    }
}
