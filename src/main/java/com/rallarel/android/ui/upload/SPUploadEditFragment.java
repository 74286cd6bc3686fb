/*
 * Edits one recipe, either an empty new one or the model passed in under "recipe". It has five
 * text fields, each edited on a separate text-input screen, and a grid of up to 12 step photos.
 * The grid keeps an item with type = 1 after the chosen images, and onCreateView, onActivityResult
 * and the removal listener all keep that order and the 12-image limit. Save and publish both run
 * uploadImages, which uploads new photos one at a time, stores each returned URL in the item's
 * name and tracks its place in uploadIndex. They then send buildParams, and a successful save
 * keeps the returned id in recipe for later requests.
 */
package com.rallarel.android.ui.upload;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.external.imagepicker.MultiImageSelectorActivity;
import com.external.imagepicker.model.ImageItem;
import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.models.api.model.UploadImageModel;
import com.rallarel.android.models.api.model.UploadRecipeModel;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.adapters.ImagePickerAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.widgets.LoadingDialog;
import com.rallarel.android.ui.widgets.SPTitleView;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.FileCacheUtils;
import com.rallarel.android.utils.ImageUtils;
import com.rallarel.android.utils.RequestCodes;
import com.rallarel.android.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 上传菜谱-编辑
 */
public class SPUploadEditFragment extends SPBaseFragment
        implements View.OnClickListener {

    /**
     * Visible while the photo grid is empty and hidden once images are added. The removal listener
     * shows it again when the grid empties.
     */
    private Button cameraButton;
    private EditText nameInput;
    private EditText descInput;
    private EditText materialInput;
    private EditText stepsInput;
    private EditText tipInput;
    private GridView imageGrid;
    private ImagePickerAdapter imageAdapter;
    /**
     * Shared by save, publish and delete. Each network path dismisses it when it finishes or
     * fails.
     */
    private LoadingDialog loadingDialog;

    /**
     * The recipe being edited. A positive id at view creation shows the delete button, and
     * buildParams sends any positive id as shipuid.
     */
    private RecipeModel recipe;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.sp_fragment_upload_edit, container, false);

        // The "recipe" argument carries either a draft or a name-only model from the start screen.
        // Without arguments, an empty model is used.
        if (getArguments() != null) {
            recipe = (RecipeModel) getArguments().getSerializable("recipe");
        } else {
            recipe = new RecipeModel();
        }

        SPTitleView titleView = (SPTitleView) contentView.findViewById(R.id.title_view);
        // The right title button deletes the draft on the server, so it is wired only when the
        // recipe already has a positive id. Otherwise it is hidden.
        if (recipe.id > 0) {
            titleView.setOnRightBtnClickListener(new SPTitleView.OnRightBtnClickListener() {
                @Override
                public void onRightBtnClick(View v) {
                    confirmDelete();
                }
            });
        } else {
            titleView.setRightButtonVisible(false);
        }

        cameraButton = (Button) contentView.findViewById(R.id.camera_btn);
        nameInput = (EditText) contentView.findViewById(R.id.et_name);
        descInput = (EditText) contentView.findViewById(R.id.et_desc);
        materialInput = (EditText) contentView.findViewById(R.id.et_cailiao);
        stepsInput = (EditText) contentView.findViewById(R.id.et_buzhou);
        tipInput = (EditText) contentView.findViewById(R.id.et_tip);

        // Fields are filled from the model only once, when the view is created.
        nameInput.setText(recipe.shipuName);
        descInput.setText(recipe.description);
        materialInput.setText(recipe.cailiao);
        stepsInput.setText(recipe.buzhou);
        tipInput.setText(recipe.tip);

        contentView.findViewById(R.id.save_btn).setOnClickListener(this);
        contentView.findViewById(R.id.publish_btn).setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        // The text fields act as clickable entries rather than in-place editors. onClick opens a
        // text-input screen for each one.
        nameInput.setOnClickListener(this);
        descInput.setOnClickListener(this);
        materialInput.setOnClickListener(this);
        stepsInput.setOnClickListener(this);
        tipInput.setOnClickListener(this);

        // The edit icon is tinted with the top bar color and placed at the right of the name
        // field. setBounds is required because setCompoundDrawables draws a drawable at the bounds
        // it already has.
        Drawable drawable = getContext().getResources().getDrawable(R.mipmap.ic_edit);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        drawable.setColorFilter(getContext().getResources().getColor(R.color.top_bar), PorterDuff.Mode.SRC_ATOP);
        nameInput.setCompoundDrawables(null, null, drawable, null);
        nameInput.setCompoundDrawablePadding(10);

        imageGrid = (GridView) contentView.findViewById(R.id.grid_view);
        RelativeLayout imageGridLayout = (RelativeLayout) contentView.findViewById(R.id.image_grid);
        // Cell side for four columns: the screen width minus 30dp and five 10dp gaps, divided by
        // 4. On a 1080px screen at 3x density, (1080 - 90 - 150) / 4 = 210px.
        int imageSize = (DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(30.0F)-DeviceUtils.dpToPx(10.0F)*5)/4;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageGridLayout.getLayoutParams();
        // Height for three rows of four cells, which holds 12 images. In the same example this is
        // 210 * 3 + 30 * 4 = 750px.
        lp.height = imageSize*3+DeviceUtils.dpToPx(10.0F)*4;
        imageAdapter = new ImagePickerAdapter(getActivity(), new ArrayList<ImageItem>());
        imageAdapter.setItemHeight(imageSize);
        // 12 matches maxImageCount in onClick and the trimming in onActivityResult.
        imageAdapter.setMaxCount(12);
        imageAdapter.setOnItemRemovedListener(new ImagePickerAdapter.ItemRemovedListener() {
            @Override
            public void onItemRemoved() {
                // If one item is left after a removal, it is the item with type = 1 that is kept
                // last. It is removed as well, leaving the grid empty and the camera button
                // visible again.
                if (imageAdapter.getCount() == 1) {
                    imageAdapter.remove(imageAdapter.getItem(0));
                    imageAdapter.notifyDataSetChanged();
                    cameraButton.setVisibility(View.VISIBLE);
                }
            }
        });
        imageGrid.setAdapter(imageAdapter);
        imageGrid.setNumColumns(4);
        // Only a loaded draft with images hides the camera button and fills the grid. images has
        // 12 entries, so this loop relies on ImageCount being at most 12.
        if (recipe.ImageCount > 0) {
            cameraButton.setVisibility(View.GONE);
            String[] images = {recipe.stepImage1,recipe.stepImage2,recipe.stepImage3,recipe.stepImage4,recipe.stepImage5,recipe.stepImage6
                    ,recipe.stepImage7,recipe.stepImage8,recipe.stepImage9,recipe.stepImage10,recipe.stepImage11,recipe.stepImage12};
            for (int i = 0; i < recipe.ImageCount; i++) {
                // Only the display URL is rewritten to an absolute address. The stored path goes
                // into name unchanged, so uploadImages skips these items and buildParams sends the
                // path back.
                String src = images[i].replace("/pictures", "https://img.example");
                if (!src.contains("http")) {
                    src = "https://img.example" + src;
                }
                ImageItem item = new ImageItem(ImageUtils.buildSmallImageUrl(src), "", 0);
                item.name = images[i];
                imageAdapter.add(item);
            }
            // Below 12 images, an item with type = 1 is added last. At 12 there is none, matching
            // what onActivityResult leaves after trimming.
            if (recipe.ImageCount < 12) {
                ImageItem item = new ImageItem("", "", 0);
                item.type = 1;
                imageAdapter.add(item);
            }
            imageAdapter.notifyDataSetChanged();
        }

        return contentView;
    }

    @Override
    public void onClick(View v) {
        // Request codes 1301 to 1305 link each text field to its branch in onActivityResult, and
        // 1002 is used for the image picker.
        switch (v.getId()) {
            case R.id.camera_btn:
                int maxImageCount = 12;
                // The count includes the trailing type = 1 item, so the number still allowed is 12 -
                // (count - 1). For example, 5 images plus that item gives 6, so 7 more may be
                // picked. An empty grid allows all 12.
                int remainingCount = maxImageCount-imageAdapter.getCount()+1;
                // The picker's selection comes back to this fragment's onActivityResult under
                // request code 1002.
                MultiImageSelectorActivity.start(SPUploadEditFragment.this, imageAdapter.getCount() == 0 ? maxImageCount : remainingCount, true, 0, 1002);
                break;

            case R.id.et_name:
                // The input screen receives a title, the current trimmed text and the request
                // code. Its "result" extra then replaces the field's text.
                SPUploadTextInputFragment.startForResult(SPUploadEditFragment.this, "菜谱名称", nameInput.getText().toString().trim(), 1301);
                break;

            case R.id.et_desc:
                SPUploadTextInputFragment.startForResult(SPUploadEditFragment.this, "菜谱描述", descInput.getText().toString().trim(), 1302);
                break;

            case R.id.et_cailiao:
                SPUploadTextInputFragment.startForResult(SPUploadEditFragment.this, "材料", materialInput.getText().toString().trim(), 1303);
                break;

            case R.id.et_buzhou:
                SPUploadTextInputFragment.startForResult(SPUploadEditFragment.this, "详细步骤", stepsInput.getText().toString().trim(), 1304);
                break;

            case R.id.et_tip:
                SPUploadTextInputFragment.startForResult(SPUploadEditFragment.this, "温馨提示", tipInput.getText().toString().trim(), 1305);
                break;

            case R.id.save_btn:
                save();
                break;

            case R.id.publish_btn:
                publish();
                break;
        }
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result, or one without data, changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null) return;

        if (requestCode == 1002) {
            ArrayList<String> selected = data.getStringArrayListExtra("select_result");
            // An empty selection leaves the grid and the camera button as they were.
            if (selected == null || selected.size() == 0) return;

            cameraButton.setVisibility(View.GONE);

            // On the first pick, the type = 1 item is added first, so every chosen image is inserted
            // just before it and it stays last.
            if (imageAdapter.getCount() == 0) {
                ImageItem imageItem = new ImageItem("", "", 0);
                imageItem.type = 1;
                imageAdapter.add(imageItem);
            }
            for (String imgPath : selected ) {
                ImageItem imageItem = new ImageItem(imgPath, "", 0);
                // Each pick is inserted at count - 1, so the new images keep the picker's order
                // among themselves.
                imageAdapter.insert(imageItem, imageAdapter.getCount()-1);
            }
            // Going past 12 only happens by one item, and that item is the trailing type = 1 one. For
            // example, 5 images plus it, plus 7 picked, gives 13, and the trailing item is
            // dropped.
            if (imageAdapter.getCount() > 12) {
                imageAdapter.remove(imageAdapter.getItem(imageAdapter.getCount() - 1));
            }
            imageAdapter.notifyDataSetChanged();
        } else {
            // Every other code belongs to one of the five text fields. An unknown code reads the
            // extra but changes nothing.
            String result = data.getStringExtra("result");
            if (requestCode == 1301) {
                nameInput.setText(result);
            } else if (requestCode == 1302) {
                descInput.setText(result);
            } else if (requestCode == 1303) {
                materialInput.setText(result);
            } else if (requestCode == 1304) {
                stepsInput.setText(result);
            } else if (requestCode == 1305) {
                tipInput.setText(result);
            }
        }
    }

    /**
     * 保存草稿
     */
    private void save() {
        // The dialog stays up through all uploads and the save request. uploadIndex restarts at 0,
        // so each save scans the whole grid.
        loadingDialog = LoadingDialog.show(getActivity());
        uploadIndex = 0;
        uploadImages(new UploadCallback() {
            @Override
            public void onReady() {
                // Runs only when the upload pass reaches its end. A failed upload returns earlier
                // and never calls it.
                saveRecipe();
            }
        });
    }

    private void saveRecipe() {
        // Sends whatever fields are filled as a draft. Unlike publish, nothing is required here.
        ApiClient.getInstance().saveDraft(buildParams(), new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object obj) {
                handleSaveResponse((UploadRecipeModel) obj);
            }

            @Override
            protected void onFailure(String code, String msg) {
                LoadingDialog.dismiss(loadingDialog);
                ToastUtils.showToast("网络或者服务器错误");
            }

            protected void handleSaveResponse(UploadRecipeModel response) {
                LoadingDialog.dismiss(loadingDialog);
                // Success means msg equals "success". Any other msg is shown as the error, or a
                // generic text if msg is empty.
                if ("success".equals(response.msg)) {
                    ToastUtils.showToast("已保存");
                    // Later saves and the publish send this id as shipuid.
                    recipe.id = response.shipuid;
                    // If the main activity's static handler is set, it is told that the draft list
                    // changed.
                    if (SPMainActivity.handler != null)
                        SPMainActivity.handler.obtainMessage(RequestCodes.DRAFTS_CHANGED).sendToTarget();
                } else {
                    if (TextUtils.isEmpty(response.msg)) response.msg = "网络或者服务器错误";
                    ToastUtils.showToast(response.msg);
                }
            }
        });
    }

    /**
     * 发表菜谱
     */
    private void publish() {
        // Checks run in order: photos, name, material, steps. Only the first missing item is
        // reported, and description and tip are optional.
        if (imageAdapter.getCount() == 0) {
            ToastUtils.showToast("请先上传菜谱照片");
        } else if (TextUtils.isEmpty(nameInput.getText().toString().trim())) {
            ToastUtils.showToast("请先输入菜谱名称");
        } else if (TextUtils.isEmpty(materialInput.getText().toString().trim())) {
            ToastUtils.showToast("请先输入菜谱材料");
        } else if (TextUtils.isEmpty(stepsInput.getText().toString().trim())) {
            ToastUtils.showToast("请先输入菜谱步骤");
        } else {
            loadingDialog = LoadingDialog.show(getActivity());
            uploadIndex = 0;
            uploadImages(new UploadCallback() {
                @Override
                public void onReady() {
                    publishRecipe();
                }
            });
        }
    }

    private void publishRecipe() {
        // Unlike save, the response is read as a BaseResponseModel and no id is kept from it.
        ApiClient.getInstance().createRecipe(buildParams(), new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object obj) {
                handlePublishResponse((BaseResponseModel) obj);
            }

            @Override
            protected void onFailure(String code, String msg) {
                LoadingDialog.dismiss(loadingDialog);
                ToastUtils.showToast("网络或者服务器错误");
            }

            protected void handlePublishResponse(BaseResponseModel response) {
                LoadingDialog.dismiss(loadingDialog);
                if ("success".equals(response.msg)) {
                    ToastUtils.showToast("菜谱发表成功");
                } else {
                    // A refused publish keeps the editor open with the recipe in it.
                    if (TextUtils.isEmpty(response.msg)) response.msg = "网络或者服务器错误";
                    ToastUtils.showToast(response.msg);
                    return;
                }

                // On success, the activity closes with RESULT_OK 1500 ms after the toast.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Nothing to close once the editor was left.
                        if (!isAdded()) return;
                        getActivity().setResult(Activity.RESULT_OK);
                        getActivity().finish();
                    }
                }, 1500);
            }
        });
    }

    private void confirmDelete() {
        // The deletion request is sent only after the user confirms in the dialog.
        ToastUtils.showConfirmDialog(getActivity(), "提示", "您确定要删除此草稿吗?", "确定", "取消", new Runnable() {
            @Override
            public void run() {
                loadingDialog = LoadingDialog.show(getActivity());
                // Uses the id that made the delete button visible when the view was created.
                ApiClient.getInstance().deleteDraft(recipe.id, new ApiCallback(getActivity()) {
                    @Override
                    protected void onSuccess(Object obj) {
                        handleDeleteResponse((BaseResponseModel) obj);
                    }

                    @Override
                    protected void onFailure(String code, String msg) {
                        LoadingDialog.dismiss(loadingDialog);
                        ToastUtils.showToast("网络或者服务器错误");
                    }

                    protected void handleDeleteResponse(BaseResponseModel response) {
                        LoadingDialog.dismiss(loadingDialog);
                        if ("success".equals(response.msg)) {
                            ToastUtils.showToast("已删除");
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // If the editor is on the back stack, popping it returns to
                                    // the previous screen. With no back stack entries, the hosting
                                    // activity is finished.
                                    if (!isAdded()) {
                                        // The editor was left already: nothing to close.
                                    } else if (getFragmentManager().getBackStackEntryCount() == 0) {
                                        getActivity().finish();
                                    } else {
                                        getFragmentManager().popBackStack();
                                    }

                                    // Sent after the delay even when the editor had already been
                                    // left.
                                    if (SPMainActivity.handler != null)
                                        SPMainActivity.handler.obtainMessage(RequestCodes.DRAFTS_CHANGED).sendToTarget();
                                }
                            }, 1500);
                        } else {
                            if (TextUtils.isEmpty(response.msg)) response.msg = "网络或者服务器错误";
                            ToastUtils.showToast(response.msg);
                        }
                    }
                });
            }
        });
    }

    private Map<String, Object> buildParams() {
        Map<String, Object> map = new HashMap<>();
        // Only a recipe that already has a positive id sends shipuid.
        if (recipe.id > 0) map.put("shipuid", recipe.id);
        String str = nameInput.getText().toString().trim();
        // Empty fields are left out of the map, not sent as empty strings.
        if (!TextUtils.isEmpty(str)) {
            map.put("name", str);
        }

        str = descInput.getText().toString().trim();
        if (!TextUtils.isEmpty(str)) {
            map.put("description", str);
        }

        str = materialInput.getText().toString().trim();
        if (!TextUtils.isEmpty(str)) {
            map.put("material", str);
        }

        str = stepsInput.getText().toString().trim();
        if (!TextUtils.isEmpty(str)) {
            map.put("steps", str);
        }

        str = tipInput.getText().toString().trim();
        if (!TextUtils.isEmpty(str)) {
            map.put("tip", str);
        }

        // Keys follow grid position, so the item at index 0 sends step1_img. Items whose name is
        // null or empty add no key.
        for (int i = 0; i < imageAdapter.getCount(); i++) {
            ImageItem item = imageAdapter.getItem(i);
            if (!TextUtils.isEmpty(item.name)) {
                if (!item.name.contains("/pictures")) {
                    // This changes the item itself, so the prefix is added only once. For example,
                    // a name of /x/a.jpg is stored and sent as /pictures/x/a.jpg.
                    item.name = "/pictures" + item.name;
                }
                map.put("step" + (i + 1) + "_img", item.name);
            }
        }
        return map;
    }

    /**
     * Grid position of the next item to check. save and publish set it to 0, and uploadImages
     * advances it as items are skipped or uploaded.
     */
    private int uploadIndex;
    /**
     * Called once the upload pass reaches its end with no failure.
     */
    private interface UploadCallback {
        public void onReady();
    }

    /**
     * 上传照片
     */
    private void uploadImages(final UploadCallback callback) {
        boolean needUpload = true;
        // The chain ends at the end of the grid or at an item with type = 1 or an empty path. Since
        // the type = 1 item is kept last, reaching it ends the pass.
        if (uploadIndex >= imageAdapter.getCount()) {
            needUpload = false;
        } else {
            ImageItem item = imageAdapter.getItem(uploadIndex);
            if (item.type == 1 || TextUtils.isEmpty(item.path)) {
                needUpload = false;
            }
        }

        if (needUpload){
            ImageItem item = imageAdapter.getItem(uploadIndex);
            // An item that already has a name, from an earlier upload or a loaded draft, is skipped
            // without a request.
            if (!TextUtils.isEmpty(item.name)) {
                uploadIndex++;
                uploadImages(callback);
                return;
            }

            int maxSize = 2000;
            // The photo is decoded and scaled with 2000 as both limits, written to a temp file,
            // and that file is uploaded.
            String path = FileCacheUtils.saveTempImage(ImageUtils.decodeScaledBitmap(item.path, maxSize, maxSize));
            ApiClient.getInstance().uploadImage(path, new ApiCallback(getActivity()) {
                @Override
                protected void onSuccess(Object obj) {
                    handleUploadResponse((UploadImageModel) obj);
                }

                @Override
                protected void onFailure(String code, String msg) {
                    // A failed upload stops the chain. A later save or publish starts again at the
                    // first item and skips the uploaded ones.
                    LoadingDialog.dismiss(loadingDialog);
                    ToastUtils.showToast("网络或者服务器错误");
                }

                protected void handleUploadResponse(UploadImageModel response) {
                    // An empty imgURL is treated as a failure and ends the chain the same way
                    // onFailure does.
                    if (TextUtils.isEmpty(response.imgURL)) {
                        LoadingDialog.dismiss(loadingDialog);
                        ToastUtils.showToast("网络或者服务器错误");
                    } else {
                        ImageItem item = imageAdapter.getItem(uploadIndex);
                        item.name = response.imgURL;
                        uploadIndex++;
                        // Each success moves on to the next index, so uploads run one after
                        // another, never in parallel.
                        uploadImages(callback);
                    }
                }
            });
        } else {
            // Reached when the scan ends. A null callback just ends the pass with nothing sent.
            if (callback != null) callback.onReady();
        }
    }
}
