/*
 * Edits a recipe draft held in a RecipeModel. It fills text fields and a photo grid from the
 * model, lets the user change texts on a separate input screen and add photos through a
 * multi-image picker, and then saves, publishes or deletes through ApiClient. Save and publish
 * share one path: they reset uploadIndex, upload each local photo in grid order through
 * uploadImages, and only after that call buildRequestParams, which reads the fields and the stored
 * photo paths. Photos live in imageAdapter, which ends with a type 1 item while it holds fewer
 * than 12. The camera button hides once photos are added and returns when the grid empties, and
 * loadingDialog is shared by every request flow.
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
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.ApiCallback;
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

public class SPUploadEditOldFragment extends SPBaseFragment implements View.OnClickListener {

    private Button cameraButton;
    private SPTitleView titleView;
    private GridView gridView;
    /**
     * Grid contents are photo items first, then at most one type 1 item at the end. An item's path
     * is its local file or display URL, and its name is the server path once that is known.
     */
    private ImagePickerAdapter imageAdapter;
    private EditText nameEdit, descEdit, materialEdit, stepsEdit, tipEdit;
    private LoadingDialog loadingDialog;
    /**
     * Draft being edited; its id decides whether the delete button shows and whether requests
     * carry shipuid, and a successful save replaces it.
     */
    private RecipeModel recipe;
    /**
     * Position in imageAdapter of the next item uploadImages looks at; reset to 0 before each save
     * or publish.
     */
    private int uploadIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.sp_fragment_upload_edit_old, container, false);

        if (getArguments() != null) {
            recipe = (RecipeModel) getArguments().getSerializable("recipe");
        } else {
            recipe = new RecipeModel();
        }

        // A count above 1 is lowered by one before the stored photos are read, so a count of 4
        // loads stepImage1 to stepImage3; a count of 0 or 1 is left as it is.
        if(recipe.ImageCount >1)
        recipe.ImageCount = recipe.ImageCount - 1;

        // 标头
        titleView = (SPTitleView) view.findViewById(R.id.title_view);
        // The title's right button is the delete action, and it asks for confirmation before any
        // request.
        titleView.setOnRightBtnClickListener(new SPTitleView.OnRightBtnClickListener() {
            @Override
            public void onRightBtnClick(View v) {
                SPUploadEditOldFragment.this.confirmDelete();
            }
        });
        if (recipe.id == 0) {
            // 新建草稿,不能删除,需要隐藏按钮;
            titleView.setRightButtonVisible(false);
        }

        // 照片
        cameraButton = (Button) view.findViewById(R.id.camera_btn);

        // 输入框
        nameEdit = (EditText) view.findViewById(R.id.et_name);
        descEdit = (EditText) view.findViewById(R.id.et_desc);
        materialEdit = (EditText) view.findViewById(R.id.et_cailiao);
        stepsEdit = (EditText) view.findViewById(R.id.et_buzhou);
        tipEdit = (EditText) view.findViewById(R.id.et_tip);

        // 设置原有内容
        nameEdit.setText(recipe.shipuName);
        descEdit.setText(recipe.description);
        materialEdit.setText(recipe.cailiao);
        stepsEdit.setText(recipe.buzhou);
        tipEdit.setText(recipe.tip);

        // 按钮
        view.findViewById(R.id.save_btn).setOnClickListener(this);
        view.findViewById(R.id.publish_btn).setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        // A tap on a text field opens the text input screen through onClick, and the edited text
        // comes back in onActivityResult.
        nameEdit.setOnClickListener(this);
        descEdit.setOnClickListener(this);
        materialEdit.setOnClickListener(this);
        stepsEdit.setOnClickListener(this);
        tipEdit.setOnClickListener(this);

        // setCompoundDrawables needs the drawable's bounds set first, so the icon takes its own
        // minimum size; it is tinted with the top bar colour and shown at the end of the name
        // field only.
        Drawable icon = getContext().getResources().getDrawable(R.mipmap.ic_edit);
        icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
        icon.setColorFilter(getContext().getResources().getColor(R.color.top_bar), PorterDuff.Mode.SRC_ATOP);
        nameEdit.setCompoundDrawables(null, null, icon, null);
        nameEdit.setCompoundDrawablePadding(10);

        // 图片列表
        gridView = (GridView) view.findViewById(R.id.grid_view);

        final RelativeLayout gridLayout = (RelativeLayout) view.findViewById(R.id.image_grid);
        // Four columns share the screen width after 30 dp of margins and five 10 dp gaps. At 3 px
        // per dp on a 1080 px screen, (1080 - 90 - 150) / 4 = 210 px per item, and the grid box
        // gets 210 * 3 + 30 * 4 = 750 px, room for three rows.
        int gridItemWidth = (DeviceUtils.getScreenWidth() - DeviceUtils.dpToPx(30.0F) - DeviceUtils.dpToPx(10.0F) * 5) / 4;
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) gridLayout.getLayoutParams();
        lp.height = gridItemWidth*3 + DeviceUtils.dpToPx(10.0F)*4;

        imageAdapter = new ImagePickerAdapter(getActivity(), new ArrayList<ImageItem>());
        imageAdapter.setItemHeight(gridItemWidth);
        // Matches the 12 slots used by the picker count, the limit in onActivityResult and the
        // twelve stepImage fields.
        imageAdapter.setMaxCount(12);
        imageAdapter.setOnItemRemovedListener(new ImagePickerAdapter.ItemRemovedListener() {
            @Override
            public void onItemRemoved() {
                // A removal that leaves one item leaves only the type 1 item, so that item is
                // dropped too and the camera button returns for the empty grid.
                if (imageAdapter.getCount() == 1) {
                    imageAdapter.remove(imageAdapter.getItem(0));
                    imageAdapter.notifyDataSetChanged();
                    cameraButton.setVisibility(View.VISIBLE);
                }
            }
        });
        gridView.setAdapter(imageAdapter);
        gridView.setNumColumns(4);

        // 插入原有照片
        if (recipe.ImageCount > 0) {
            cameraButton.setVisibility(View.GONE);

            ImageItem item;
            // The twelve stepImage fields in grid order; only the first ImageCount of them are
            // read.
            String[] array = new String[]{recipe.stepImage1, recipe.stepImage2, recipe.stepImage3,
                    recipe.stepImage4, recipe.stepImage5, recipe.stepImage6, recipe.stepImage7,
                    recipe.stepImage8, recipe.stepImage9, recipe.stepImage10, recipe.stepImage11,
                    recipe.stepImage12};

            for (int i = 0; i < recipe.ImageCount; ++i) {
                // Only the display URL gets the host. The raw stored path goes into item.name, so
                // uploadImages skips the item and buildRequestParams resends the path, adding
                // /pictures only if it is absent.
                String url = array[i].replace("/pictures", "https://img.cookbook.example");
                if (!url.contains("http")) {
                    url = "https://img.cookbook.example"+url;
                }
                item = new ImageItem(ImageUtils.buildSmallImageUrl(url), "", 0);
                item.name = array[i];
                imageAdapter.add(item);
            }

            // A trailing item with type 1 follows the photos only while there is room. New picks
            // are inserted before it.
            if (recipe.ImageCount < 12) {
                item = new ImageItem("", "", 0);
                item.type = 1;
                imageAdapter.add(item);
            }

            imageAdapter.notifyDataSetChanged();
        }

        return view;
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // The picker uses request code 1002, which onActivityResult checks.
        if (id == R.id.camera_btn) {

            // Assumes the grid ends with one type 1 item, so free slots = 12 - (photos + 1) + 1.
            // For example, 5 photos give a count of 6 and 7 selectable.
            int selectedCount = 12 - imageAdapter.getCount() + 1;

            // An empty grid has no type 1 item, so the formula would give 13; all 12 slots are
            // offered instead.
            if (imageAdapter.getCount() == 0)
                selectedCount = 12;

            MultiImageSelectorActivity.start(this, selectedCount, true, 0, 1002);
        } else if (id == R.id.et_name) {
            // Each field opens the input screen with a title, its current trimmed text and its own
            // request code from 1301 to 1305, and that code routes the returned text.
            SPUploadTextInputFragment.startForResult(this, "菜谱名称",
                    nameEdit.getText().toString().trim(), 1301);
        } else if (id == R.id.et_desc) {
            SPUploadTextInputFragment.startForResult(this, "菜谱描述",
                    descEdit.getText().toString().trim(), 1302);
        } else if (id == R.id.et_cailiao) {
            SPUploadTextInputFragment.startForResult(this, "材料",
                    materialEdit.getText().toString().trim(), 1303);
        } else if (id == R.id.et_buzhou) {
            SPUploadTextInputFragment.startForResult(this, "详细步骤",
                    stepsEdit.getText().toString().trim(), 1304);
        } else if (id == R.id.et_tip) {
            SPUploadTextInputFragment.startForResult(this, "温馨提示",
                    tipEdit.getText().toString().trim(), 1305);
        } else if (id == R.id.save_btn) {
            saveDraft();
        } else if (id == R.id.publish_btn) {
            publish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker or input screen, or one that returns no data, leaves everything
        // unchanged.
        if (resultCode != Activity.RESULT_OK || data == null)
            return;

        if (requestCode == 1002) {
            ArrayList<String> list = data.getStringArrayListExtra("select_result");
            // An empty selection returns before the camera button is hidden, so an empty grid
            // keeps the button.
            if (list == null || list.size() == 0)
                return;

            cameraButton.setVisibility(View.GONE);

            ImageItem item;
            // The first pick into an empty grid adds the type 1 item. Each path is then inserted
            // just before it, so it stays last.
            if (imageAdapter.getCount() == 0) {
                item = new ImageItem("", "", 0);
                item.type = 1;
                imageAdapter.add(item);
            }
            for (String path : list) {
                item = new ImageItem(path, "", 0);
                // Inserting at count - 1 places each pick just ahead of the type 1 item and keeps
                // the selection order. Picks A and B after two photos give photo, photo, A, B,
                // type 1.
                imageAdapter.insert(item, imageAdapter.getCount() - 1);
            }
            // 最多12张
            if (imageAdapter.getCount() > 12) {
                imageAdapter.remove(imageAdapter.getItem(imageAdapter.getCount() - 1));
            }
            imageAdapter.notifyDataSetChanged();

        } else {
            // Input results carry the edited text under "result", and a code outside 1301 to 1305
            // is ignored.
            String text = data.getStringExtra("result");
            if (requestCode == 1301) {
                nameEdit.setText(text);
            } else if (requestCode == 1302) {
                descEdit.setText(text);
            } else if (requestCode == 1303) {
                materialEdit.setText(text);
            } else if (requestCode == 1304) {
                stepsEdit.setText(text);
            } else if (requestCode == 1305) {
                tipEdit.setText(text);
            }
        }
    }

    /**
     * Saving runs no field checks; whatever is filled is sent once the local photos are uploaded.
     */
    private void saveDraft() {

        loadingDialog = LoadingDialog.show(getActivity());
        uploadIndex = 0;
        uploadImages(new Callback() {
            @Override
            public void onReady() {
                submitRecipe();
            }
        });
    }

    private void submitRecipe() {

        // The same call creates and updates, because buildRequestParams adds shipuid only once
        // recipe.id is positive.
        ApiClient.getInstance().saveDraft(buildRequestParams(), new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object data) {
                handleRecipeResult((UploadRecipeModel) data);
            }

            protected void handleRecipeResult(UploadRecipeModel result) {
                LoadingDialog.dismiss(loadingDialog);
                if ("success".equals(result.msg)) {
                    ToastUtils.showToast("已保存");
                    // Keeping the returned id makes the next save send shipuid and gives the
                    // delete button this draft's id.
                    recipe.id = result.shipuid;
                    titleView.setRightButtonVisible(true); // 已保存,显示删除按钮
                    // When the main activity's static handler exists, it is told that the draft
                    // list changed.
                    if(SPMainActivity.handler != null){
                        SPMainActivity.handler.obtainMessage(RequestCodes.DRAFTS_CHANGED).sendToTarget();
                    }
                } else {
                    // An empty server message falls back to the generic network error text.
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

    private void publish() {

        // Checks run in this order and stop at the first failure: photos, name, materials, steps.
        // Description and tip are optional, and a grid that loses its last photo also loses its
        // type 1 item, so a nonzero count means at least one photo.
        if (imageAdapter.getCount() == 0) {
            ToastUtils.showToast("请先上传菜谱照片");
            return;
        }

        String text = nameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            ToastUtils.showToast("请先输入菜谱名称");
            return;
        }

        text = materialEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            ToastUtils.showToast("请先输入菜谱材料");
            return;
        }

        text = stepsEdit.getText().toString().trim();
        if (TextUtils.isEmpty(text)) {
            ToastUtils.showToast("请先输入菜谱步骤");
            return;
        }

        loadingDialog = LoadingDialog.show(getActivity());
        uploadIndex = 0;
        uploadImages(new Callback() {
            @Override
            public void onReady() {
                publishRecipe();
            }
        });
    }

    private void publishRecipe() {

        // Publishing sends the same parameters as saving, including shipuid for a draft that
        // already has an id.
        ApiClient.getInstance().createRecipe(buildRequestParams(), new ApiCallback(getActivity()) {
            @Override
            protected void onSuccess(Object data) {
                handleResult((BaseResponseModel) data);
            }

            protected void handleResult(BaseResponseModel result) {
                LoadingDialog.dismiss(loadingDialog);
                // On success the activity finishes with RESULT_OK 1500 ms later, once the toast
                // has had time to show. A refused publish keeps the editor open.
                if ("success".equals(result.msg)) {
                    ToastUtils.showToast("菜谱发表成功");
                } else {
                    if (TextUtils.isEmpty(result.msg)) result.msg = "网络或者服务器错误";
                    ToastUtils.showToast(result.msg);
                    return;
                }

                // 延迟退出
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The exit is skipped if the fragment was detached during the delay,
                        // because getActivity would then return null.
                        if (!isAdded()) return;
                        SPUploadEditOldFragment.this.getActivity().setResult(Activity.RESULT_OK);
                        SPUploadEditOldFragment.this.getActivity().finish();
                    }
                }, 1500);
            }

            @Override
            protected void onFailure(String code, String msg) {
                LoadingDialog.dismiss(loadingDialog);
                ToastUtils.showToast("网络或者服务器错误");
            }
        });
    }

    private void confirmDelete() {
        // The delete request runs only after the user confirms; it is sent with the draft's
        // current id.
        ToastUtils.showConfirmDialog(getActivity(), "提示", "您确定要删除此草稿吗?", "确定", "取消", new Runnable() {
            @Override
            public void run() {
                loadingDialog = LoadingDialog.show(getActivity());
                ApiClient.getInstance().deleteDraft(recipe.id, new ApiCallback(getActivity()) {
                    @Override
                    protected void onSuccess(Object data) {
                        handleResult((BaseResponseModel) data);
                    }

                    protected void handleResult(BaseResponseModel result) {
                        LoadingDialog.dismiss(loadingDialog);
                        if ("success".equals(result.msg)) {
                            ToastUtils.showToast("已删除");

                            // 延迟退出
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isAdded()) {
                                        // The editor was left already: nothing to close.
                                    } else if (SPUploadEditOldFragment.this.getFragmentManager().getBackStackEntryCount() == 0) {
                                        SPUploadEditOldFragment.this.getActivity().finish();
                                    } else {
                                        SPUploadEditOldFragment.this.getFragmentManager().popBackStack();
                                    }
                                    // The draft list is notified even when the fragment is no
                                    // longer added.
                                    if(SPMainActivity.handler != null){
                                        SPMainActivity.handler.obtainMessage(RequestCodes.DRAFTS_CHANGED).sendToTarget();
                                    }
                                }
                            }, 1500);
                        } else {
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

    // 参数
    private Map<String, Object> buildRequestParams() {

        // Parameters are rebuilt from the current fields on each call, and blank fields are left
        // out instead of being sent empty.
        Map<String, Object> params = new HashMap<>();

        String text;
        // shipuid is sent only for a positive id, so the first save of a new draft carries none.
        if (recipe.id > 0) {
            params.put("shipuid", recipe.id);
        }

        text = nameEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            params.put("name", text);
        }

        text = descEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            params.put("description", text);
        }

        text = materialEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            params.put("material", text);
        }

        text = stepsEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            params.put("steps", text);
        }

        text = tipEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            params.put("tip", text);
        }

        ImageItem picture;
        // Keys follow grid positions, so the item at index 0 becomes step1_img. Items with no
        // name, such as the type 1 item or a photo not yet uploaded, are skipped, and no key is
        // sent for their positions.
        for (int i = 0; i < imageAdapter.getCount(); ++i) {
            picture = imageAdapter.getItem(i);
            if (!TextUtils.isEmpty(picture.name)){

                // The prefix is written back into the item, so a later call finds it and does not
                // add it twice: "/a.jpg" becomes "/pictures/a.jpg" and stays that way.
                if (!picture.name.contains("/pictures")) {
                    picture.name = "/pictures"+picture.name;
                }

                params.put("step" + (i + 1) + "_img", picture.name);
            }
        }

        // 返回参数
        return params;
    }

    // 依次上传尚未上传的本地图片,全部完成后回调
    private void uploadImages(Callback callback) {

        // Recurses once per item in grid order. It stops at the end of the grid, at a type 1 item,
        // or at one with an empty path, and fires callback only then.
        boolean needUpload = true;
        // An index past the last item ends the chain, and this also covers an empty grid.
        if (this.uploadIndex >= imageAdapter.getCount()) {
            needUpload = false;
        } else {
            ImageItem item = imageAdapter.getItem(uploadIndex);
            if (item.type == 1 || TextUtils.isEmpty(item.path)) {
                needUpload = false;
            }
        }

        // callback is invoked only here, so a failed upload never reaches submit or publish.
        if (!needUpload) {
            if (callback != null)
                callback.onReady();
            return;
        }

        // Items that already hold a name are passed over without a request.
        ImageItem image = imageAdapter.getItem(uploadIndex);
        if (!TextUtils.isEmpty(image.name)) {
            // 已有远程图片
            uploadIndex++;
            uploadImages(callback);
        } else {
            // 需要等待上传
            String path = FileCacheUtils.saveTempImage(ImageUtils.decodeScaledBitmap(image.path, 2000, 2000));
            // The next item is handled only from this reply, so uploads run one at a time in grid
            // order.
            ApiClient.getInstance().uploadImage(path, new ApiCallback(getActivity()) {
                @Override
                protected void onSuccess(Object data) {
                    handleUploadResult((UploadImageModel) data);
                }

                protected void handleUploadResult(UploadImageModel result) {
                    // An empty imgURL stops the chain: the dialog closes, callback never runs, and
                    // uploadIndex stays on this item.
                    if (TextUtils.isEmpty(result.imgURL)) {
                        LoadingDialog.dismiss(loadingDialog);
                        ToastUtils.showToast("网络或者服务器错误");
                        return;
                    }

                    ImageItem image = imageAdapter.getItem(uploadIndex);
                    // Storing the returned URL in name makes later runs skip this item and lets
                    // buildRequestParams send it.
                    image.name = result.imgURL;
                    uploadIndex++;
                    uploadImages(callback);
                }

                @Override
                protected void onFailure(String code, String msg) {
                    // A failed request ends the chain the same way. Photos uploaded before it keep
                    // their names, so the next save or publish resets uploadIndex and skips them.
                    LoadingDialog.dismiss(loadingDialog);
                    ToastUtils.showToast("网络或者服务器错误");
                }
            });
        }
    }

    /**
     * Continuation run once uploadImages has passed every photo, used to submit or publish the
     * recipe.
     */
    private interface Callback {
        public void onReady();
    }
}
