/*
 * Builds one shared Retrofit proxy for the SPIApi interface and wraps each of its endpoints in a
 * method that turns typed arguments into a request parameter map. The proxy is built once, when
 * the singleton is created. It uses a Gson converter, an interceptor that adds stored credentials
 * to every request, logging whose level depends on AppConfig.DEBUG_MODE, and an OkHttp client with
 * 30-second timeouts. Every wrapper builds a fresh map, wraps the caller's ApiCallback in a
 * CallbackAdapter and returns at once, so results arrive asynchronously. The only state the
 * wrappers share is what PreferenceHelper stores under "password" and "uid", read at request or
 * call time.
 */
package com.rallarel.android.models.api;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.rallarel.android.models.api.model.AnswerDetailModel;
import com.rallarel.android.models.api.model.BaseResponseModel;
import com.rallarel.android.models.api.model.CommonListModel;
import com.rallarel.android.models.api.model.FriendDynamicsModel;
import com.rallarel.android.models.api.model.HomeDataModel;
import com.rallarel.android.models.api.model.LeaderboardModel;
import com.rallarel.android.models.api.model.LoginResponseModel;
import com.rallarel.android.models.api.model.QuestionDetailModel;
import com.rallarel.android.models.api.model.QuestionIndexModel;
import com.rallarel.android.models.api.model.RecipeDetailModel;
import com.rallarel.android.models.api.model.RecipeListModel;
import com.rallarel.android.models.api.model.UploadImageModel;
import com.rallarel.android.models.api.model.UploadRecipeModel;
import com.rallarel.android.models.api.model.UserInfoModel;
import com.rallarel.android.utils.AppConfig;
import com.rallarel.android.utils.DeviceUtils;
import com.rallarel.android.utils.PreferenceHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.client.OkClient;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedFile;

/**
 * Holds a single instance reachable through getInstance, and its api field is public, so callers
 * may also use SPIApi directly and skip these wrappers.
 */
public class ApiClient {
    /**
     * Created when the class loads, so the rallarel.api system property must be set before
     * ApiClient is first touched; later changes to it have no effect.
     */
    private static ApiClient instance = new ApiClient();

    public static ApiClient getInstance() {
        return instance;
    }

    // The host can be set with -Drallarel.api=<base url> (e.g. the local server in stubs/server)
    public SPIApi api = createApi(System.getProperty("rallarel.api", "https://www.recipes.example/api/app/"));

    /**
     * Called once per ApiClient instance from the api field initializer; the returned proxy serves
     * every request for the life of the process.
     */
    private SPIApi createApi(String host) {

        // A default Gson with no custom adapters, so response models are filled by matching JSON
        // keys to field names.
        Gson gson = new GsonBuilder()
                .create();

        // The user id header is only sent together with a stored password
        RequestInterceptor requestInterceptor = new RequestInterceptor() {
            // Retrofit calls this for each request, so credentials saved after login are picked up
            // on the next call without rebuilding the proxy.
            @Override
            public void intercept(RequestFacade facade) {
                String password = PreferenceHelper.getInstance().getString("password");
                if (!TextUtils.isEmpty(password)) {
                    facade.addHeader("password", password);
                    String userId = PreferenceHelper.getInstance().getString("uid");
                    if (!TextUtils.isEmpty(userId)) {
                        facade.addHeader("userId", userId);
                    }
                }
            }
        };

        // Requests are resolved relative to the host; with the default base URL ending in a slash,
        // relative endpoint paths are appended to it.
        RestAdapter.Builder builder = new RestAdapter.Builder();
        builder.setEndpoint(host)
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(requestInterceptor);

        // Both branches attach the same AndroidLog tag; only the level differs, FULL logging
        // headers and bodies in debug builds and NONE logging nothing otherwise.
        if (AppConfig.DEBUG_MODE) {
            builder.setLog(new AndroidLog(ApiClient.class.getCanonicalName())).setLogLevel(RestAdapter.LogLevel.FULL);
        } else {
            builder.setLog(new AndroidLog(ApiClient.class.getCanonicalName())).setLogLevel(RestAdapter.LogLevel.NONE);
        }

        // Both branches build an OkHttpClient with 30-second connect and read timeouts wrapped in
        // an OkClient, so a request fails through failure() when either limit is exceeded.
        if (host.contains("https")) {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(30, TimeUnit.SECONDS);
            client.setReadTimeout(30, TimeUnit.SECONDS);
            builder.setClient(new OkClient(client));
        } else {
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(30, TimeUnit.SECONDS);
            client.setReadTimeout(30, TimeUnit.SECONDS);
            builder.setClient(new OkClient(client));
        }

        // Retrofit 1 runs interface methods that take a Callback on a background executor and, on
        // Android, delivers the callback on the main thread, which is how every wrapper below can
        // return immediately.
        return builder.build().create(SPIApi.class);
    }

    /**
     * Sends only the device token and device description, with no user credentials, and the second
     * SPIApi argument is always an empty map here.
     */
    public void registerDevice(ApiCallback<LoginResponseModel> apiCallback) {

        // For example, model "Pixel 6" on release "13" gives "Pixel 6 android 13"; the same format
        // is rebuilt in every login and registration method.
        String deviceInfo = Build.MODEL + " " + "android" + " " + Build.VERSION.RELEASE;

        Map<String,Object> map = new HashMap<>();
        map.put("devicetoken", DeviceUtils.getDeviceId());
        map.put("fromdevice", deviceInfo);
        api.registerDevice(map, new HashMap<String, Object>(), new CallbackAdapter<LoginResponseModel>(apiCallback));
    }

    /**
     * The password is sent in the request body here; the interceptor's password header comes from
     * preferences and may differ or be absent on this first call.
     */
    public void login(String email, String password, ApiCallback<LoginResponseModel> apiCallback) {

        String deviceInfo = Build.MODEL + " " + "android" + " " + Build.VERSION.RELEASE;

        Map<String, Object> map = new HashMap<>();
        map.put("email", email);
        map.put("password", password);
        map.put("devicetoken", DeviceUtils.getDeviceId());
        map.put("fromdevice", deviceInfo);
        api.login(map, new CallbackAdapter<LoginResponseModel>(apiCallback));
    }

    /**
     * The access token goes under "accessToken" and openid under "openID", alongside the same
     * device fields as the other logins.
     */
    public void qqLogin(String token, String openid, ApiCallback<LoginResponseModel> apiCallback) {

        String deviceInfo = Build.MODEL + " " + "android" + " " + Build.VERSION.RELEASE;

        Map<String, Object> map = new HashMap<>();
        map.put("accessToken", token);
        map.put("openID", openid);
        map.put("devicetoken", DeviceUtils.getDeviceId());
        map.put("fromdevice", deviceInfo);
        api.qqLogin(map, new CallbackAdapter<LoginResponseModel>(apiCallback));
    }

    /**
     * unionid is sent under the key "openID", the same key qqLogin uses for openid.
     */
    public void weixinLogin(String token, String unionid, ApiCallback<LoginResponseModel> apiCallback) {

        String deviceInfo = Build.MODEL + " " + "android" + " " + Build.VERSION.RELEASE;

        Map<String, Object> map = new HashMap<>();
        map.put("accessToken", token);
        map.put("openID", unionid);
        map.put("devicetoken", DeviceUtils.getDeviceId());
        map.put("fromdevice", deviceInfo);
        api.weixinLogin(map, new CallbackAdapter<LoginResponseModel>(apiCallback));
    }

    /**
     * Unlike the QQ and Weixin logins, the account id is sent under "uid".
     */
    public void weiboLogin(String token, String uid, ApiCallback<LoginResponseModel> apiCallback) {

        String deviceInfo = Build.MODEL + " " + "android" + " " + Build.VERSION.RELEASE;

        Map<String, Object> map = new HashMap<>();
        map.put("accessToken", token);
        map.put("uid", uid);
        map.put("devicetoken", DeviceUtils.getDeviceId());
        map.put("fromdevice", deviceInfo);
        api.weiboLogin(map, new CallbackAdapter<LoginResponseModel>(apiCallback));
    }

    /**
     * Same device fields as the logins, and the response is parsed as a LoginResponseModel too.
     */
    public void registerUser(String email, String username, String password, ApiCallback<LoginResponseModel> apiCallback) {

        String deviceInfo = Build.MODEL + " " + "android" + " " + Build.VERSION.RELEASE;

        Map<String, Object> map = new HashMap<>();
        map.put("email", email);
        map.put("username", username);
        map.put("password", password);
        map.put("devicetoken", DeviceUtils.getDeviceId());
        map.put("fromdevice", deviceInfo);

        api.registerUser(map, new CallbackAdapter<LoginResponseModel>(apiCallback));
    }

    /**
     * An empty map means the request carries no parameters beyond the interceptor headers;
     * getHotSearchWords, getQuestionIndex and getNotificationList work the same way.
     */
    public void getHomeData(ApiCallback<HomeDataModel> apiCallback) {
        HashMap<String, Object> map = new HashMap<>();
        api.getHomeData(map, new CallbackAdapter<HomeDataModel>(apiCallback));
    }

    /**
     * The uid comes from stored preferences at call time, not from an argument, and "s" is the
     * page size supplied by the caller rather than AppConfig.PAGE_SIZE.
     */
    public void getFriendDynamics(int pageIndex, int pageSize, ApiCallback<FriendDynamicsModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", PreferenceHelper.getInstance().getString("uid"));
        map.put("s", pageSize);
        map.put("page", pageIndex);

        api.getFriendDynamics(map, new CallbackAdapter<FriendDynamicsModel>(apiCallback));
    }

    /**
     * Same uid and paging scheme as getFriendDynamics, with the caller choosing the page size.
     */
    public void getLeaderboard(int pageIndex, int pageSize, ApiCallback<LeaderboardModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", PreferenceHelper.getInstance().getString("uid"));
        map.put("s", pageSize);
        map.put("page", pageIndex);

        api.getLeaderboard(map, new CallbackAdapter<LeaderboardModel>(apiCallback));
    }

    /**
     * Paged list calls from here on always send AppConfig.PAGE_SIZE as "s"; callers advance only
     * pageIndex, which is passed through unchanged.
     */
    public void getLatestRecipes(int pageIndex, ApiCallback<RecipeListModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("s", AppConfig.PAGE_SIZE);
        map.put("page", pageIndex);

        api.getLatestRecipes(map, new CallbackAdapter<RecipeListModel>(apiCallback));
    }

    public void getHotRecipes(int pageIndex, ApiCallback<RecipeListModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("s", AppConfig.PAGE_SIZE);
        map.put("page", pageIndex);

        api.getHotRecipes(map, new CallbackAdapter<RecipeListModel>(apiCallback));
    }

    /**
     * keywords are passed through unchanged under "q"; no trimming or empty check happens here.
     */
    public void searchRecipe(String keywords, int pageIndex, ApiCallback<RecipeListModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("s", AppConfig.PAGE_SIZE);
        map.put("page", pageIndex);
        map.put("q", keywords);

        api.searchRecipe(map, new CallbackAdapter<RecipeListModel>(apiCallback));
    }

    /**
     * Same query and paging keys as searchRecipe, parsed as a QuestionIndexModel.
     */
    public void searchQuestion(String keywords, int pageIndex, ApiCallback<QuestionIndexModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("s", AppConfig.PAGE_SIZE);
        map.put("page", pageIndex);
        map.put("q", keywords);

        api.searchQuestion(map, new CallbackAdapter<QuestionIndexModel>(apiCallback));
    }

    public void getHotSearchWords(ApiCallback<BaseResponseModel> apiCallback) {
        HashMap<String, Object> map = new HashMap<>();
        api.getHotSearchWords(map, new CallbackAdapter<BaseResponseModel>(apiCallback));
    }

    public void getQuestionIndex(ApiCallback<QuestionIndexModel> apiCallback) {
        HashMap<String, Object> map = new HashMap<>();
        api.getQuestionIndex(map, new CallbackAdapter<QuestionIndexModel>(apiCallback));
    }

    public void getZeroQuestions(int pageIndex, ApiCallback<QuestionIndexModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("s", AppConfig.PAGE_SIZE);
        map.put("page", pageIndex);

        api.getZeroQuestions(map, new CallbackAdapter<QuestionIndexModel>(apiCallback));
    }

    public void getHotQuestions(int pageIndex, ApiCallback<QuestionIndexModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("s", AppConfig.PAGE_SIZE);
        map.put("page", pageIndex);

        api.getHotQuestions(map, new CallbackAdapter<QuestionIndexModel>(apiCallback));
    }

    /**
     * Recipe ids are sent under the key "shipuid" here and in rateRecipe, favRecipe and
     * deleteDraft.
     */
    public void getRecipeDetail(long recipeId, ApiCallback<RecipeDetailModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("shipuid", recipeId);

        api.getRecipeDetail(map, new CallbackAdapter<RecipeDetailModel>(apiCallback));
    }

    /**
     * score is passed through unchanged; no range check happens here.
     */
    public void rateRecipe(long recipeId, int score, ApiCallback<BaseResponseModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("shipuid", recipeId);
        map.put("score", score);

        api.ratingRecipe(map, new CallbackAdapter<BaseResponseModel>(apiCallback));
    }

    public void getQuestionDetail(long questionId, ApiCallback<QuestionDetailModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("qid", questionId);

        api.getQuestionDetail(map, new CallbackAdapter<QuestionDetailModel>(apiCallback));
    }

    /**
     * Both ids are sent together under "qid" and "aid".
     */
    public void getAnswersOfQuestion(long questionId, long answerId, ApiCallback<AnswerDetailModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("qid", questionId);
        map.put("aid", answerId);

        api.getAnswersOfQuestion(map, new CallbackAdapter<AnswerDetailModel>(apiCallback));
    }

    public void sendFeedback(String content, ApiCallback<BaseResponseModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("content", content);

        api.sendFeedback(map, new CallbackAdapter<BaseResponseModel>(apiCallback));
    }

    /**
     * Only non-empty arguments are sent, so a null or "" field is left out of the request; a call
     * with all three empty sends an empty map.
     */
    public void updateProfile(String userName, String userimage, String signature, ApiCallback<BaseResponseModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        if (!TextUtils.isEmpty(userName))
            map.put("username", userName);
        if (!TextUtils.isEmpty(userimage))
            map.put("userimage", userimage);
        if (!TextUtils.isEmpty(signature))
            map.put("signature", signature);

        api.updateProfile(map, new CallbackAdapter<BaseResponseModel>(apiCallback));
    }

    /**
     * uid is the caller's argument here, so this can fetch any user's info, not only the one
     * stored in preferences.
     */
    public void getUserInfo(String uid, ApiCallback<UserInfoModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", uid);

        api.getUserInfo(map, new CallbackAdapter<UserInfoModel>(apiCallback));
    }

    /**
     * This and the next four methods take the uid as an argument and share the same paging keys,
     * differing only in endpoint and result type.
     */
    public void getMyRecipes(String uid, int pageIndex, ApiCallback<RecipeListModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("s", AppConfig.PAGE_SIZE);
        map.put("page", pageIndex);
        map.put("uid", uid);

        api.getMyRecipes(map, new CallbackAdapter<RecipeListModel>(apiCallback));
    }

    public void getMyFavs(String uid, int pageIndex, ApiCallback<RecipeListModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("s", AppConfig.PAGE_SIZE);
        map.put("page", pageIndex);
        map.put("uid", uid);

        api.getMyFavs(map, new CallbackAdapter<RecipeListModel>(apiCallback));
    }

    public void getMyDraftbox(String uid, int pageIndex, ApiCallback<RecipeListModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("s", AppConfig.PAGE_SIZE);
        map.put("page", pageIndex);
        map.put("uid", uid);

        api.getMyDraftbox(map, new CallbackAdapter<RecipeListModel>(apiCallback));
    }

    public void getMyQuestions(String uid, int pageIndex, ApiCallback<QuestionIndexModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("s", AppConfig.PAGE_SIZE);
        map.put("page", pageIndex);
        map.put("uid", uid);

        api.getMyQuestions(map, new CallbackAdapter<QuestionIndexModel>(apiCallback));
    }

    public void getMyAnswers(String uid, int pageIndex, ApiCallback<QuestionIndexModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("s", AppConfig.PAGE_SIZE);
        map.put("page", pageIndex);
        map.put("uid", uid);

        api.getMyAnswers(map, new CallbackAdapter<QuestionIndexModel>(apiCallback));
    }

    /**
     * The target user's uid goes in the body; the follower is identified only by the interceptor's
     * headers.
     */
    public void followUser(String uid, ApiCallback<BaseResponseModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("uid", uid);

        api.followUser(map, new CallbackAdapter<BaseResponseModel>(apiCallback));
    }

    /**
     * type is passed through unchanged alongside the paging keys.
     */
    public void getMessageList(int type, int pageIndex, ApiCallback<CommonListModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("s", AppConfig.PAGE_SIZE);
        map.put("page", pageIndex);
        map.put("type", type);

        api.getMessageList(map, new CallbackAdapter<CommonListModel>(apiCallback));
    }

    public void getNotificationList(ApiCallback<CommonListModel> apiCallback) {
        HashMap<String, Object> map = new HashMap<>();
        api.getNotificationList(map, new CallbackAdapter<CommonListModel>(apiCallback));
    }

    /**
     * senduid names the recipient; the sender is identified only by the interceptor's headers.
     */
    public void sendNote(String senduid, String content, ApiCallback<BaseResponseModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("senduid", senduid);
        map.put("content", content);

        api.sendNote(map, new CallbackAdapter<BaseResponseModel>(apiCallback));
    }

    public void followQuestion(long qid, ApiCallback<BaseResponseModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("qid", qid);

        api.followQuestion(map, new CallbackAdapter<BaseResponseModel>(apiCallback));
    }

    /**
     * Besides the question and answer ids, the stored uid is added to the body, so it is sent both
     * here and as the userId header when a password is stored.
     */
    public void zanAnswer(long qid, long aid, ApiCallback<BaseResponseModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("qid", qid);
        map.put("aid", aid);
        map.put("uid", PreferenceHelper.getInstance().getString("uid"));

        api.zanAnswer(map, new CallbackAdapter<BaseResponseModel>(apiCallback));
    }

    public void getCommentsOfAnswer(long aid, ApiCallback<CommonListModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("aid", aid);

        api.getCommentsOfAnswer(map, new CallbackAdapter<CommonListModel>(apiCallback));
    }

    /**
     * The comment text travels under the key "answerComment".
     */
    public void postComment(long qid, long aid, String comment, ApiCallback<BaseResponseModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("qid", qid);
        map.put("aid", aid);
        map.put("answerComment", comment);

        api.postComment(map, new CallbackAdapter<BaseResponseModel>(apiCallback));
    }

    public void askQuestion(String title, String content, ApiCallback<BaseResponseModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("title", title);
        map.put("content", content);

        api.askQuestion(map, new CallbackAdapter<BaseResponseModel>(apiCallback));
    }

    public void uploadImage(String imagePath, ApiCallback<UploadImageModel> apiCallback) {
        File file = new File(imagePath);
        TypedFile typedFile = new TypedFile("image/*", file);
        api.uploadImage(typedFile, new CallbackAdapter<UploadImageModel>(apiCallback));
    }

    public void favRecipe(long recipeId, ApiCallback<BaseResponseModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("shipuid", recipeId);

        api.favRecipe(map, new CallbackAdapter<BaseResponseModel>(apiCallback));
    }

    /**
     * images must not be null, since the for-each loop dereferences it.
     */
    public void answerQuestion(long qid, String answer, ArrayList<String> images, ApiCallback<BaseResponseModel> apiCallback) {
        // A raw Map is used, so the long qid and the String values share one map without generic
        // checks.
        Map map = new HashMap<>();
        map.put("qid", qid);
        map.put("answer", answer);
        // Keys are numbered from 1, so images become "image1", "image2", and so on.
        int imgIdx = 1;
        for (String imageUrl : images) {
            // Stops at the first empty entry, so ["a", "", "b"] sends only image1=a and drops "b".
            if (TextUtils.isEmpty(imageUrl))
                break;
            map.put("image" + imgIdx++, imageUrl);
        }
        api.answerQuestion(map, new CallbackAdapter<BaseResponseModel>(apiCallback));
    }

    /**
     * The caller builds the whole parameter map, and it is passed to SPIApi as is with no keys
     * added here.
     */
    public void saveDraft(Map<String, Object> params, ApiCallback<UploadRecipeModel> apiCallback) {
        api.saveDraft(params, new CallbackAdapter<UploadRecipeModel>(apiCallback));
    }

    /**
     * Sends only the recipe id under "shipuid"; the owner is identified by the interceptor
     * headers.
     */
    public void deleteDraft(long recipeId, ApiCallback<BaseResponseModel> apiCallback) {
        Map<String, Object> map = new HashMap<>();
        map.put("shipuid", recipeId);
        api.deleteDraft(map, new CallbackAdapter<BaseResponseModel>(apiCallback));
    }

    /**
     * Like saveDraft, the caller's map is forwarded as is, but the response is parsed only as a
     * BaseResponseModel.
     */
    public void createRecipe(Map<String, Object> params, ApiCallback<BaseResponseModel> apiCallback) {
        api.createRecipe(params, new CallbackAdapter<BaseResponseModel>(apiCallback));
    }

}
