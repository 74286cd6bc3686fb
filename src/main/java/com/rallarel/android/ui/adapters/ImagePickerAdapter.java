/*
 * Shows a grid of picked images in which an item of type 1 is an "add" tile rather than an image.
 * Tapping the add tile opens the multi-image selector for the remaining slots. The result goes to
 * the first answer-question or upload-edit fragment in the host activity. Tapping an image opens a
 * full-screen preview, and its delete button removes it from the adapter's list. When a removal
 * frees room, the add tile is restored. Clicks cast the adapter's context to FragmentActivity, so
 * the adapter must be built with one.
 */
package com.rallarel.android.ui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.external.imagepicker.ImagePreviewFragment;
import com.external.imagepicker.MultiImageSelectorActivity;
import com.external.imagepicker.model.ImageItem;
import com.rallarel.android.R;
import com.rallarel.android.ui.base.SPCommonActivity;
import com.rallarel.android.ui.questions.SPAnswerQuestionFragment;
import com.rallarel.android.ui.upload.SPUploadEditFragment;
import com.rallarel.android.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerAdapter extends ArrayAdapter<ImageItem>{

    private LayoutInflater inflater;
    /**
     * Applied only when a row is inflated, so it must be set before the grid first asks for views.
     */
    private int itemHeight;
    /**
     * Upper limit on real images; the add tile is not counted toward it.
     */
    private int maxCount;
    private ItemRemovedListener itemRemovedListener;

    public ImagePickerAdapter(Context context, ArrayList<ImageItem> items) {
        super(context, 0, items);
        inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItemHeight(int itemHeight) {
        this.itemHeight = itemHeight;
    }

    public void setMaxCount(int maxCount) {
        this.maxCount = maxCount;
    }

    public void setOnItemRemovedListener(ItemRemovedListener listener) {
        this.itemRemovedListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImagePickerViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.sp_layout_image_grid_item,
                    parent, false);
            holder = new ImagePickerViewHolder();
            holder.image = (ImageView)convertView.findViewById(R.id.image_iv);
            holder.deleteButton = (ImageButton)convertView.findViewById(R.id.delete_btn);
            holder.addButton = (ImageButton)convertView.findViewById(R.id.add_btn);
            // Recycled rows keep the height they were given here, so a later setItemHeight does
            // not resize them.
            convertView.getLayoutParams().height = itemHeight;

            convertView.setTag(holder);
        } else {
            holder = (ImagePickerViewHolder)convertView.getTag();
        }

        final ImageItem imageItem = getItem(position);

        // Type 1 marks the add tile: only the add button shows, and no image is loaded.
        if (imageItem.type == 1) {
            holder.addButton.setVisibility(View.VISIBLE);
            holder.deleteButton.setVisibility(View.GONE);
            holder.image.setVisibility(View.GONE);

            holder.addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first matching fragment in manager order receives the selection; if none
                    // matches, the tap does nothing.
                    List<Fragment> fragments = ((FragmentActivity)getContext()).getSupportFragmentManager().getFragments();
                    for (Fragment fragment : fragments) {
                        if (fragment instanceof SPAnswerQuestionFragment
                                || fragment instanceof SPUploadEditFragment) {
                            // getCount() includes the add tile, hence the +1: with maxCount 9 and
                            // three images plus the tile, 9 - 4 + 1 = 6 images may still be
                            // picked.
                            MultiImageSelectorActivity.start(fragment, maxCount - getCount() + 1,
                                    true, 0, 1002);
                            break;
                        }
                    }
                }
            });
        } else {
            holder.addButton.setVisibility(View.GONE);
            holder.deleteButton.setVisibility(View.VISIBLE);
            holder.image.setVisibility(View.VISIBLE);
            ImageUtils.loadImage(getContext(), imageItem.path, holder.image);

            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<ImageItem> images = new ArrayList<>();
                    // The preview receives a one-item list holding only this image's path.
                    images.add(new ImageItem(imageItem.path, "", 0L));

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("images", images);
                    bundle.putBoolean("onlyPreview", true);

                    // The zoom transition is applied right after the start call so it affects the
                    // activity launch just made.
                    SPCommonActivity.start((FragmentActivity)getContext(),
                            ImagePreviewFragment.class, bundle);
                    ((FragmentActivity)getContext()).overridePendingTransition(
                            R.anim.zoom_in, R.anim.zoom_none);
                }
            });

            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restoring the tile only when the count drops to exactly maxCount - 1 and the
                    // tail is not already a tile prevents duplicates. With maxCount 9 and nine
                    // images, a delete leaves 8, so the tile is appended back to 9. With eight
                    // images plus the tile, a delete leaves 8 but the last item is the tile, so
                    // nothing is added.
                    ImagePickerAdapter.this.remove(imageItem);
                    ImageItem lastItem = getCount() > 0 ? getItem(getCount() - 1) : null;
                    // Restore the "add" tile once there is room for another image
                    if (getCount() == maxCount - 1 && (lastItem == null || lastItem.type != 1)) {
                        ImageItem item = new ImageItem("", "", 0L);
                        item.type = 1;
                        ImagePickerAdapter.this.add(item);
                    }
                    // The refresh comes after the optional append so the grid redraws once with
                    // the final list.
                    ImagePickerAdapter.this.notifyDataSetChanged();
                    if (itemRemovedListener != null) {
                        // Fired after the list and view are updated, so the listener sees the new
                        // count.
                        itemRemovedListener.onItemRemoved();
                    }
                }
            });
        }

        return convertView;
    }

    /**
     * Cached child views stored in the row's tag to avoid repeated findViewById on recycled rows.
     */
    private final class ImagePickerViewHolder {
        ImageView image;
        ImageButton deleteButton;
        ImageButton addButton;
    }

    /**
     * Lets the host react, for example recount images, after each delete tap.
     */
    public interface ItemRemovedListener {
        void onItemRemoved();
    }
}
