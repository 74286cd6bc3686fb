/*
 * Shows one recipe, identified by the id and cover image passed in by open, and handles rating,
 * favouriting, sharing, searching and going back. loadRecipe serves the recipe from the local
 * database when it is stored there, and otherwise fetches it, stores it and hands it to
 * showRecipe. showRecipe fills every section of the layout inside loadingLayout. It also sets
 * shareTitle and shareDescription, which the share button later reads together with coverUrl and
 * shipuId, so a share carries recipe text only after a recipe has been shown. Rating and
 * favouriting each send their own request behind a blocking dialog and report the outcome as a
 * toast.
 */
package com.rallarel.android.ui.recipes;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.permission.request.PermissionCallback;
import com.permission.request.PermissionRequester;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.utils.SocializeUtils;
import com.rallarel.android.R;
import com.rallarel.android.models.api.ApiCallback;
import com.rallarel.android.models.api.ApiClient;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.RecipeDetailModel;
import com.rallarel.android.models.api.model.RecipeModel;
import com.rallarel.android.models.db.SPDbManager;
import com.rallarel.android.models.db.SPRecipeEntity;
import com.rallarel.android.ui.SPMainActivity;
import com.rallarel.android.ui.adapters.SPImagePageAdapter;
import com.rallarel.android.ui.adapters.RecipeListAdapter;
import com.rallarel.android.ui.base.SPBaseFragment;
import com.rallarel.android.ui.login.LoginGuard;
import com.rallarel.android.ui.searches.SPSearchFragment;
import com.rallarel.android.ui.tabs.SPProfileFragment;
import com.rallarel.android.ui.widgets.SPFrameLayout4Loading;
import com.rallarel.android.ui.widgets.LoadingDialog;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.FragmentUtils;
import com.rallarel.android.utils.ImageUtils;
import com.rallarel.android.utils.RequestCodes;
import com.rallarel.android.utils.StringUtils;
import com.rallarel.android.utils.ToastUtils;

import java.util.ArrayList;

public class SPRecipeDetailFragment extends SPBaseFragment implements View.OnClickListener {

    /**
     * Id of the recipe shown. It stays 0 when the fragment has no arguments, and it is used for
     * the database lookup, the detail, rating and favourite requests, and the share link.
     */
    long shipuId = 0;
    private SPFrameLayout4Loading loadingLayout;
    private LoadingDialog progressDialog;
    private String shareTitle;
    private String shareDescription;
    private String coverUrl = "";

    /**
     * Adds a new detail fragment for the given recipe. The bundle keys written here are the ones
     * onCreateView reads back, so the two must change together.
     */
    public static void open(RecipeModel model, FragmentManager fm) {
        SPRecipeDetailFragment recipeDetailFragment = new SPRecipeDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("shipuId", model.id);
        bundle.putString("coverUrl", model.shipuImage);
        recipeDetailFragment.setArguments(bundle);
        FragmentUtils.addFragment(fm, recipeDetailFragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sp_fragment_recipe_detail, container, false);

        // Arguments are read before loadRecipe runs below, since both the lookup and the request
        // depend on shipuId.
        if (getArguments() != null) {
            shipuId = getArguments().getLong("shipuId");
            coverUrl = getArguments().getString("coverUrl", "");
        }

        // Created here so that shareListener, which shows and closes it, always has a dialog to
        // work with.
        progressDialog = new LoadingDialog(getContext());

        loadingLayout = (SPFrameLayout4Loading) view.findViewById(R.id.loading_layout);
        // The retry control of the error state calls loadRecipe again, which repeats the local
        // lookup before making any request.
        loadingLayout.setRefreshClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadRecipe();
            }
        });

        view.findViewById(R.id.back_btn).setOnClickListener(this);
        view.findViewById(R.id.search_btn).setOnClickListener(this);
        view.findViewById(R.id.fav_btn).setOnClickListener(this);
        view.findViewById(R.id.share_btn).setOnClickListener(this);

        loadRecipe();

        return view;
    }

    private void loadRecipe() {
        // a locally stored recipe is shown without a network request
        SPRecipeEntity recipe = SPDbManager.getInstance().findRecipe(shipuId);
        if (recipe != null) {
            // The stored entity is passed to updateRecipe each time it is shown. It is then
            // converted to the same detail model the network path delivers, so showRecipe handles
            // both paths alike.
            SPDbManager.getInstance().updateRecipe(recipe);
            showRecipe(SPDbManager.toDetailModel(recipe));
        } else {
            // Skips the request while one is already running, so repeated retry taps do not start
            // parallel fetches.
            if (!loadingLayout.isLoading()) {
                loadingLayout.showLoading();
                ApiClient.getInstance().getRecipeDetail(shipuId, new ApiCallback(getActivity()) {
                    @Override
                    protected void onSuccess(Object data) {
                        deliverResult((RecipeDetailModel) data);
                    }

                    protected void deliverResult(RecipeDetailModel data) {
                        loadingLayout.hideLoading();

                        // A response without shipu only hides the spinner: nothing is stored and
                        // the page stays empty. A recipe saved here is found by findRecipe next
                        // time, so later opens of the same id make no request.
                        if (data.shipu != null) {
                            SPDbManager.getInstance().saveRecipe(data);
                            showRecipe(data);
                        }
                    }

                    @Override
                    protected void onFailure(String code, String msg) {
                        loadingLayout.hideLoading();
                        // Shows the error state, whose retry control leads back into loadRecipe.
                        loadingLayout.showError();
                    }
                });
            }
        }

    }

    /**
     * Fills the whole page from a detail model. Every field read here is on model.shipu, except
     * the related list model.leisi, whose size is taken directly, so both must be non-null. All
     * views are looked up inside loadingLayout, so this can run only after onCreateView has set
     * it.
     */
    private void showRecipe(final RecipeDetailModel model) {
        // banner
        if (model.shipu.type == 1 || model.shipu.type == 2) {
            // for these types the steps field holds a page URL shown in a WebView
            loadingLayout.findViewById(R.id.banner_layout).setVisibility(View.GONE);

            WebView webView = (WebView) loadingLayout.findViewById(R.id.web_view);
            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl(model.shipu.buzhou);
            // Links tapped inside the page are loaded into the same WebView. Returning true tells
            // the WebView that this code has handled the URL itself.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    webView.loadUrl(url);
                    return true;
                }});

        } else {
            // The other types show the step images in a pager, with a row of dots that has one dot
            // per image.
            ViewPager viewPager = (ViewPager) loadingLayout.findViewById(R.id.view_pager);
            final ViewGroup viewPageControl = (ViewGroup) loadingLayout.findViewById(R.id.page_control);

            // Keeps exactly one dot highlighted. On each page change, the dot whose index equals
            // the selected page gets the highlight image and all others get the normal one, so
            // selecting page 2 of 4 highlights the third dot.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    int n = viewPageControl.getChildCount();
                    for (int i = 0; i < n; i++) {
                        ImageView imageView = (ImageView) viewPageControl.getChildAt(i);
                        if (i == position) {
                            imageView.setImageResource(R.drawable.bg_dot_highlight);
                        } else {
                            imageView.setImageResource(R.drawable.bg_dot_normal);
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Each dot is 7dp square. The margins of 10 are raw pixels, since LayoutParams margins
            // are not converted from dp.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(DeviceUtils.dpToPx(7), DeviceUtils.dpToPx(7));
            p.leftMargin = 10;
            p.rightMargin = 10;

            // The recipe carries at most 13 step image fields, and ImageCount says how many of
            // them, counting from the first, are used.
            String[] stepImages = {
                    model.shipu.stepImage0,
                    model.shipu.stepImage1,
                    model.shipu.stepImage2,
                    model.shipu.stepImage3,
                    model.shipu.stepImage4,
                    model.shipu.stepImage5,
                    model.shipu.stepImage6,
                    model.shipu.stepImage7,
                    model.shipu.stepImage8,
                    model.shipu.stepImage9,
                    model.shipu.stepImage10,
                    model.shipu.stepImage11,
                    model.shipu.stepImage12
            };

            ArrayList<Object> urlList = new ArrayList<>();
            // Stops at whichever is smaller, ImageCount or 13, so a count of 20 still yields 13
            // pages. Each pass adds one dot and one URL, which keeps the dots and pages equal in
            // number.
            for (int i = 0; i < model.shipu.ImageCount && i < stepImages.length; i++) {
                ImageView imageView = new ImageView(getActivity());
                imageView.setLayoutParams(p);
                imageView.setImageResource(R.drawable.bg_dot_normal);
                viewPageControl.addView(imageView);

                String url = stepImages[i];
                // Values that do not contain http are treated as paths and prefixed with the image
                // host before the large-size URL is built.
                if (!url.contains("http")) {
                    url = "https://img.recipes.example" + url;
                }
                urlList.add(ImageUtils.buildLargeImageUrl(url));
            }

            // Page 0 is shown first but onPageSelected has not fired for it, so the first dot is
            // highlighted by hand.
            if (model.shipu.ImageCount > 0) {
                ((ImageView)viewPageControl.getChildAt(0)).setImageResource(R.drawable.bg_dot_highlight);
            }

            viewPager.setAdapter(new SPImagePageAdapter(getActivity(), urlList));

        }

        // The share description is the steps text cut to its first 40 characters, so 100
        // characters of steps give 40. When the steps are empty, the description falls back to the
        // recipe name.
        shareTitle = model.shipu.shipuName + " " + model.shipu.userName;
        if (TextUtils.isEmpty(model.shipu.buzhou)) {
            shareDescription = model.shipu.shipuName;
        } else {
            if (model.shipu.buzhou.length() > 40) {
                shareDescription = model.shipu.buzhou.substring(0, 40);
            } else {
                shareDescription = model.shipu.buzhou;
            }
        }

        // title
        TextView nameTextView = (TextView) loadingLayout.findViewById(R.id.name_tv);
        nameTextView.setText(model.shipu.shipuName);

        // rating
        RatingBar ratingBar = (RatingBar) loadingLayout.findViewById(R.id.rating_bar);
        // pingfen is cast because RatingBar takes a float rating.
        ratingBar.setRating((float) model.shipu.pingfen);

        // user info
        ImageView avtarImageView = (ImageView) loadingLayout.findViewById(R.id.avatar_iv);
        ((ViewGroup)avtarImageView.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SPProfileFragment.open("" + model.shipu.userId, getFragmentManager());
            }
        });
        String userAvtarUrl = ImageUtils.buildTinyImageUrl(model.shipu.userImage);
        ImageUtils.loadCircleImage(getContext(), userAvtarUrl, avtarImageView);

        TextView userNameTextView = (TextView) loadingLayout.findViewById(R.id.user_name_tv);
        userNameTextView.setText(model.shipu.userName);

        TextView countTextView = (TextView) loadingLayout.findViewById(R.id.count_tv);
        countTextView.setText(model.shipu.browserTimes + "浏览    " + model.shipu.saved + "收藏");

        // desc
        if (!TextUtils.isEmpty(model.shipu.description)){
            TextView descTextView = (TextView) loadingLayout.findViewById(R.id.desc_tv);
            descTextView.setVisibility(View.VISIBLE);
            descTextView.setText(model.shipu.description);
        }

        // Web-page types skip the ingredient and step text, since their steps field was loaded as
        // a URL above.
        if (model.shipu.type != 1 && model.shipu.type != 2) {
            // 材料
            if (!TextUtils.isEmpty(model.shipu.cailiao)) {
                loadingLayout.findViewById(R.id.cailiao_layout).setVisibility(View.VISIBLE);
                TextView cailiaoTextView = (TextView) loadingLayout.findViewById(R.id.cailiao_tv);
                cailiaoTextView.setText(model.shipu.cailiao);
            }

            // 步骤
            if (!TextUtils.isEmpty(model.shipu.buzhou)) {
                loadingLayout.findViewById(R.id.step_layout).setVisibility(View.VISIBLE);
                TextView buzhouTextView = (TextView) loadingLayout.findViewById(R.id.step_tv);
                buzhouTextView.setText(StringUtils.trimSpaces(model.shipu.buzhou));
            }
        }

        // tip
        if (!TextUtils.isEmpty(model.shipu.tip)) {
            loadingLayout.findViewById(R.id.tip_layout).setVisibility(View.VISIBLE);
            TextView tipTextView = (TextView) loadingLayout.findViewById(R.id.tip_tv);
            tipTextView.setText(model.shipu.tip);
        }

        // related recipe
        int n = model.leisi.size();
        // Related recipes are capped at 6. The list height is fixed at 100dp per row, so 6 rows
        // get 600dp and 2 rows get 200dp.
        if (n > 0) {
            loadingLayout.findViewById(R.id.related_layout).setVisibility(View.VISIBLE);

            if (n > 6) {
                // The subList is copied into a new ArrayList, so model.leisi no longer refers to
                // the longer list.
                model.leisi = new ArrayList<>(model.leisi.subList(0, 6));
                n = 6;
            }

            ListView listView = (ListView) loadingLayout.findViewById(R.id.list_view);

            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            layoutParams.height = n * DeviceUtils.dpToPx(100);

            // The adapter starts from a fresh list and receives the related recipes through
            // addAll. A tapped row opens another detail fragment on top of this one.
            RecipeListAdapter adapter = new RecipeListAdapter(getActivity(), new ArrayList<RecipeModel>());
            adapter.addAll(model.leisi);
            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    SPRecipeDetailFragment.open(adapter.getItem(position), getFragmentManager());
                }
            });
        }

        // score
        final Button scoreBtn = (Button) loadingLayout.findViewById(R.id.score_btn);
        final RatingBar bar = (RatingBar) loadingLayout.findViewById(R.id.score_rating_bar);
        // The score button is enabled only while the bar holds a nonzero rating.
        bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rating == 0) {
                    scoreBtn.setEnabled(false);
                } else {
                    scoreBtn.setEnabled(true);
                }
            }
        });

        scoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast truncates the rating, so 3.5 stars are sent as 3.
                int score = (int)bar.getRating();

                // the submitted score is kept between 1 and 5
                if (score == 0) {
                    score = 1;
                } else if (score > 5) {
                    score = 5;
                }

                final LoadingDialog dialog = LoadingDialog.show(getActivity());
                ApiClient.getInstance().rateRecipe(shipuId, score, new ApiCallback(getActivity()) {
                    @Override
                    protected void onSuccess(Object data) {
                        showResult((BaseResponseModel) data);
                    }

                    protected void showResult(BaseResponseModel responseModel) {
                        LoadingDialog.dismiss(dialog);
                        // Only the exact message success counts as a success. The bar is then
                        // reset to 0, which also disables the score button through the listener
                        // above. Any other message is shown as it is, with a generic error text in
                        // its place when it is empty.
                        if ("success".equals(responseModel.msg)) {
                            ToastUtils.show("打分成功");
                            bar.setRating(0);
                        } else {
                            if (TextUtils.isEmpty(responseModel.msg)) responseModel.msg = "网络或者服务器错误";
                            ToastUtils.show(responseModel.msg);
                        }
                    }

                    @Override
                    protected void onFailure(String code, String msg) {
                        LoadingDialog.dismiss(dialog);
                        ToastUtils.show("网络或者服务器错误");
                    }
                });

            }
        });
    }

    @Override
    public void onClick(View view) {
        // The four header buttons registered in onCreateView all arrive here.
        switch (view.getId()) {
            case R.id.back_btn:
                getFragmentManager().popBackStack();
                break;

            case R.id.share_btn:
                // Sharing starts only after the storage permission is granted. If it is denied, a
                // toast is shown and nothing is shared.
                PermissionRequester.getInstance().requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback() {
                    @Override
                    public void onGranted() {
                        UMImage thumbImage = null;
                        // Only an absolute http or https cover becomes the thumbnail, loaded at
                        // small size. Anything else, including the empty default, uses the
                        // launcher icon.
                        if (coverUrl.contains("https://") || coverUrl.contains("http://")) {
                            thumbImage = new UMImage(getContext(), ImageUtils.buildSmallImageUrl(coverUrl));
                        } else {
                            thumbImage = new UMImage(getContext(), R.mipmap.ic_launcher);
                        }

                        // The shared link is built from shipuId. Title and description come from
                        // showRecipe, so they are null if no recipe has been shown yet.
                        UMWeb web = new UMWeb("https://www.recipes.example/zuofa/" + shipuId);
                        web.setTitle(shareTitle);
                        web.setThumb(thumbImage);
                        web.setDescription(shareDescription);

                        // Opens the share panel for four targets, and shareListener reports its
                        // progress and outcome.
                        new ShareAction(getActivity()).withMedia(web)
                                .setDisplayList(SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE)
                                .setCallback(shareListener)
                                .open();
                    }

                    @Override
                    public void onDenied(String permission) {
                        ToastUtils.show(R.string.no_storage_permission);
                    }
                });

                break;

            case R.id.fav_btn:
                // Favouriting runs only once the user is logged in; LoginGuard calls onLoggedIn to
                // continue.
                LoginGuard.requireLogin(getActivity(), new LoginGuard.LoginCallback() {
                    @Override
                    public void onLoggedIn() {
                        addFavorite();
                    }
                });

                break;

            case R.id.search_btn:
                SPSearchFragment searchFragment = new SPSearchFragment();
                FragmentUtils.addFragment(getFragmentManager(), searchFragment);
                break;
        }
    }

    /**
     * Sends the favourite request behind a blocking dialog, which is dismissed on every outcome.
     */
    private void addFavorite() {
        final LoadingDialog dialog = LoadingDialog.show(getActivity());

        ApiClient.getInstance().favRecipe(shipuId, new ApiCallback(getActivity()) {
                    @Override
                    protected void onSuccess(Object data) {
                        deliverResult((BaseResponseModel) data);
                    }

                    protected void deliverResult(BaseResponseModel data) {
                        LoadingDialog.dismiss(dialog);

                        if ("success".equals(data.msg)) {
                            ToastUtils.show("已收藏");

                            // On success, the main activity's static handler gets a
                            // RECIPE_FAVORITED message when it is set. When it is null, the
                            // message is skipped.
                            if (SPMainActivity.handler != null) {
                                SPMainActivity.handler.obtainMessage(RequestCodes.RECIPE_FAVORITED).sendToTarget();
                            }
                        } else {
                            if (TextUtils.isEmpty(data.msg)) {
                                data.msg = "网络或者服务器错误";

                            }

                            ToastUtils.show(data.msg);
                        }
                    }

                    @Override
                    protected void onFailure(String code, String msg) {
                        LoadingDialog.dismiss(dialog);
                        ToastUtils.show("网络或者服务器错误");
                    }
                });
    }

    /**
     * Ties progressDialog to the share lifecycle: it is shown and made cancelable on start, and
     * closed on result, error or cancel. The error toast includes the throwable's message.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {
            SocializeUtils.safeShowDialog(progressDialog);
            progressDialog.setCancelable(true);
        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            ToastUtils.show("分享成功");
            SocializeUtils.safeCloseDialog(progressDialog);
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            SocializeUtils.safeCloseDialog(progressDialog);
            ToastUtils.show("分享失败:" + throwable.getMessage());
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            SocializeUtils.safeCloseDialog(progressDialog);
        }
    };


}
