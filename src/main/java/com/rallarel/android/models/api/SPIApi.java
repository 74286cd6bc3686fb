/*
 * Retrofit builds the implementation of this interface, so the annotations alone define each
 * request. Every method returns void and is asynchronous: it returns at once, and the Callback
 * later receives either the reply body or a RetrofitError. The reply body is converted into the
 * Callback's type argument. The maps carry the parameters exactly as the caller filled them, and
 * nothing here checks their names or values. Several endpoints share a reply type, so changing one
 * model class changes how all of those replies are read.
 */
package com.rallarel.android.models.api;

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

import java.util.Map;

import retrofit.Callback;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

/**
 * The server's API as ApiClient calls it: every call is a form-encoded POST to <base>/<method name>
 * with the parameters as fields (an empty map sends an empty form), except the image upload,
 * which is a multipart POST with the file in part "file".
 */
public interface SPIApi {

    /**
     * BaseResponseModel is the reply type here and for askQuestion, createRecipe, deleteDraft,
     * favRecipe, followQuestion, followUser, getHotSearchWords, postComment, ratingRecipe,
     * sendFeedback, sendNote, updateProfile and zanAnswer.
     */
    @FormUrlEncoded
    @POST("/answerQuestion")
    void answerQuestion(@FieldMap Map<String, Object> params, Callback<BaseResponseModel> callback);

    /**
     * Each map value is sent as text; Retrofit converts values that are not Strings with toString.
     */
    @FormUrlEncoded
    @POST("/askQuestion")
    void askQuestion(@FieldMap Map<String, Object> params, Callback<BaseResponseModel> callback);

    @FormUrlEncoded
    @POST("/createRecipe")
    void createRecipe(@FieldMap Map<String, Object> params, Callback<BaseResponseModel> callback);

    @FormUrlEncoded
    @POST("/deleteDraft")
    void deleteDraft(@FieldMap Map<String, Object> params, Callback<BaseResponseModel> callback);

    @FormUrlEncoded
    @POST("/favRecipe")
    void favRecipe(@FieldMap Map<String, Object> params, Callback<BaseResponseModel> callback);

    @FormUrlEncoded
    @POST("/followQuestion")
    void followQuestion(@FieldMap Map<String, Object> params, Callback<BaseResponseModel> callback);

    @FormUrlEncoded
    @POST("/followUser")
    void followUser(@FieldMap Map<String, Object> params, Callback<BaseResponseModel> callback);

    /**
     * getAnswersOfQuestion has a reply type of its own, AnswerDetailModel, unlike the other
     * question calls.
     */
    @FormUrlEncoded
    @POST("/getAnswersOfQuestion")
    void getAnswersOfQuestion(@FieldMap Map<String, Object> params, Callback<AnswerDetailModel> callback);

    /**
     * Comments, messages and notifications all parse into CommonListModel.
     */
    @FormUrlEncoded
    @POST("/getCommentsOfAnswer")
    void getCommentsOfAnswer(@FieldMap Map<String, Object> params, Callback<CommonListModel> callback);

    /**
     * getFriendDynamics, getLeaderboard, getQuestionDetail, getRecipeDetail and getUserInfo each
     * have a reply type that no other call here uses.
     */
    @FormUrlEncoded
    @POST("/getFriendDynamics")
    void getFriendDynamics(@FieldMap Map<String, Object> params, Callback<FriendDynamicsModel> callback);

    /**
     * RecommendLoader calls this and stores the reply's banner list as the recommended recipes.
     */
    @FormUrlEncoded
    @POST("/getHomeData")
    void getHomeData(@FieldMap Map<String, Object> params, Callback<HomeDataModel> callback);

    /**
     * getHotQuestions, getMyAnswers, getMyQuestions, getQuestionIndex, getZeroQuestions and
     * searchQuestion all read their reply as QuestionIndexModel.
     */
    @FormUrlEncoded
    @POST("/getHotQuestions")
    void getHotQuestions(@FieldMap Map<String, Object> params, Callback<QuestionIndexModel> callback);

    /**
     * getHotRecipes, getLatestRecipes, getMyDraftbox, getMyFavs, getMyRecipes and searchRecipe all
     * read their reply as RecipeListModel.
     */
    @FormUrlEncoded
    @POST("/getHotRecipes")
    void getHotRecipes(@FieldMap Map<String, Object> params, Callback<RecipeListModel> callback);

    /**
     * Unlike the other list calls, this one reads its reply only as BaseResponseModel.
     */
    @FormUrlEncoded
    @POST("/getHotSearchWords")
    void getHotSearchWords(@FieldMap Map<String, Object> params, Callback<BaseResponseModel> callback);

    @FormUrlEncoded
    @POST("/getLatestRecipes")
    void getLatestRecipes(@FieldMap Map<String, Object> params, Callback<RecipeListModel> callback);

    @FormUrlEncoded
    @POST("/getLeaderboard")
    void getLeaderboard(@FieldMap Map<String, Object> params, Callback<LeaderboardModel> callback);

    @FormUrlEncoded
    @POST("/getMessageList")
    void getMessageList(@FieldMap Map<String, Object> params, Callback<CommonListModel> callback);

    @FormUrlEncoded
    @POST("/getMyAnswers")
    void getMyAnswers(@FieldMap Map<String, Object> params, Callback<QuestionIndexModel> callback);

    @FormUrlEncoded
    @POST("/getMyDraftbox")
    void getMyDraftbox(@FieldMap Map<String, Object> params, Callback<RecipeListModel> callback);

    /**
     * These are the favourites on the server; RecipeDao's favourites come from the local database
     * instead.
     */
    @FormUrlEncoded
    @POST("/getMyFavs")
    void getMyFavs(@FieldMap Map<String, Object> params, Callback<RecipeListModel> callback);

    @FormUrlEncoded
    @POST("/getMyQuestions")
    void getMyQuestions(@FieldMap Map<String, Object> params, Callback<QuestionIndexModel> callback);

    @FormUrlEncoded
    @POST("/getMyRecipes")
    void getMyRecipes(@FieldMap Map<String, Object> params, Callback<RecipeListModel> callback);

    @FormUrlEncoded
    @POST("/getNotificationList")
    void getNotificationList(@FieldMap Map<String, Object> params, Callback<CommonListModel> callback);

    @FormUrlEncoded
    @POST("/getQuestionDetail")
    void getQuestionDetail(@FieldMap Map<String, Object> params, Callback<QuestionDetailModel> callback);

    @FormUrlEncoded
    @POST("/getQuestionIndex")
    void getQuestionIndex(@FieldMap Map<String, Object> params, Callback<QuestionIndexModel> callback);

    @FormUrlEncoded
    @POST("/getRecipeDetail")
    void getRecipeDetail(@FieldMap Map<String, Object> params, Callback<RecipeDetailModel> callback);

    @FormUrlEncoded
    @POST("/getUserInfo")
    void getUserInfo(@FieldMap Map<String, Object> params, Callback<UserInfoModel> callback);

    @FormUrlEncoded
    @POST("/getZeroQuestions")
    void getZeroQuestions(@FieldMap Map<String, Object> params, Callback<QuestionIndexModel> callback);

    /**
     * login, qqLogin, weiboLogin, weixinLogin, registerUser and registerDevice all reply with
     * LoginResponseModel.
     */
    @FormUrlEncoded
    @POST("/login")
    void login(@FieldMap Map<String, Object> params, Callback<LoginResponseModel> callback);

    @FormUrlEncoded
    @POST("/postComment")
    void postComment(@FieldMap Map<String, Object> params, Callback<BaseResponseModel> callback);

    @FormUrlEncoded
    @POST("/qqLogin")
    void qqLogin(@FieldMap Map<String, Object> params, Callback<LoginResponseModel> callback);

    @FormUrlEncoded
    @POST("/ratingRecipe")
    void ratingRecipe(@FieldMap Map<String, Object> params, Callback<BaseResponseModel> callback);

    /** The second map goes into the query string. */
    @FormUrlEncoded
    @POST("/registerDevice")
    void registerDevice(@FieldMap Map<String, Object> params, @QueryMap Map<String, Object> query, Callback<LoginResponseModel> callback);

    @FormUrlEncoded
    @POST("/registerUser")
    void registerUser(@FieldMap Map<String, Object> params, Callback<LoginResponseModel> callback);

    /**
     * Unlike createRecipe, which replies with BaseResponseModel, saving a draft replies with
     * UploadRecipeModel.
     */
    @FormUrlEncoded
    @POST("/saveDraft")
    void saveDraft(@FieldMap Map<String, Object> params, Callback<UploadRecipeModel> callback);

    @FormUrlEncoded
    @POST("/searchQuestion")
    void searchQuestion(@FieldMap Map<String, Object> params, Callback<QuestionIndexModel> callback);

    @FormUrlEncoded
    @POST("/searchRecipe")
    void searchRecipe(@FieldMap Map<String, Object> params, Callback<RecipeListModel> callback);

    @FormUrlEncoded
    @POST("/sendFeedback")
    void sendFeedback(@FieldMap Map<String, Object> params, Callback<BaseResponseModel> callback);

    @FormUrlEncoded
    @POST("/sendNote")
    void sendNote(@FieldMap Map<String, Object> params, Callback<BaseResponseModel> callback);

    @FormUrlEncoded
    @POST("/updateProfile")
    void updateProfile(@FieldMap Map<String, Object> params, Callback<BaseResponseModel> callback);

    @FormUrlEncoded
    @POST("/weiboLogin")
    void weiboLogin(@FieldMap Map<String, Object> params, Callback<LoginResponseModel> callback);

    @FormUrlEncoded
    @POST("/weixinLogin")
    void weixinLogin(@FieldMap Map<String, Object> params, Callback<LoginResponseModel> callback);

    @FormUrlEncoded
    @POST("/zanAnswer")
    void zanAnswer(@FieldMap Map<String, Object> params, Callback<BaseResponseModel> callback);

    /**
     * Takes no parameter map, so only the file is sent; its content type is the one the TypedFile
     * was given, and the reply is read as UploadImageModel.
     */
    @Multipart
    @POST("/uploadImage")
    void uploadImage(@Part("file") TypedFile file, Callback<UploadImageModel> callback);
}
