/*
 * Holds one stored recipe row as plain fields with getters and setters, and does no work of its
 * own. SPDbManager fills it from a RecipeDetailModel and turns it back into one, so its packed
 * text fields must keep that class's formats: stepImages is comma-joined, and each related field
 * holds one recipe packed with "&*&". Every field is a boxed type, so any of them can be null, for
 * instance on an entity made with the no-argument or one-argument constructor.
 */
package com.rallarel.android.models.db;

import java.io.Serializable;

public class SPRecipeEntity implements Serializable {
    /**
     * A separate field from id; the one-argument constructor sets only this.
     */
    private Long localId;
    /**
     * SPDbManager writes this in seconds, not milliseconds.
     */
    private Long updateTime;
    /**
     * 用户名称
     */
    private String userName;
    /**
     * 用户头像
     */
    private String userImage;
    /**
     * 用户id
     */
    private Long userId;
    /**
     * 步骤
     */
    private String steps;
    /**
     * 材料
     */
    private String ingredients;
    /**
     * 评分
     */
    private Float rating;
    /**
     * Main recipe image, copied to and from RecipeModel.shipuImage.
     */
    private String image;
    private String description;
    /**
     * 收藏数
     */
    private Long saved;
    /**
     * Copied from model.shipu.id in SPDbManager and back into RecipeModel.id; not the same field
     * as localId.
     */
    private Long id;
    private Boolean flag;
    private String shipuName;
    /**
     * Step image URLs joined by ","
     */
    private String stepImages;
    private String tip;
    private Integer type;
    private Long browserTimes;
    /**
     * Related recipes, fields joined by "&*&"
     */
    private String related0;
    /**
     * related1 to related5 use the same packed format as related0; an empty string marks an unused
     * slot, and reading stops at the first one.
     */
    private String related1;
    private String related2;
    private String related3;
    private String related4;
    private String related5;

    public SPRecipeEntity() {
    }

    public SPRecipeEntity(Long localId) {
        this.localId = localId;
    }

    /**
     * Arguments follow the field order above, from localId to related5; swapping two String
     * arguments still compiles but stores values in the wrong fields.
     */
    public SPRecipeEntity(Long localId, Long updateTime, String userName, String userImage, Long userId, String steps, String ingredients, Float rating, String image, String description, Long saved, Long id, Boolean flag, String shipuName, String stepImages, String tip, Integer type, Long browserTimes, String related0, String related1, String related2, String related3, String related4, String related5) {
        this.localId = localId;
        this.updateTime = updateTime;
        this.userName = userName;
        this.userImage = userImage;
        this.userId = userId;
        this.steps = steps;
        this.ingredients = ingredients;
        this.rating = rating;
        this.image = image;
        this.description = description;
        this.saved = saved;
        this.id = id;
        this.flag = flag;
        this.shipuName = shipuName;
        this.stepImages = stepImages;
        this.tip = tip;
        this.type = type;
        this.browserTimes = browserTimes;
        this.related0 = related0;
        this.related1 = related1;
        this.related2 = related2;
        this.related3 = related3;
        this.related4 = related4;
        this.related5 = related5;
    }

    public Long getLocalId() {
        return localId;
    }

    public void setLocalId(Long localId) {
        this.localId = localId;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserImage() {
        return userImage;
    }

    public void setUserImage(String userImage) {
        this.userImage = userImage;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getSteps() {
        return steps;
    }

    public void setSteps(String steps) {
        this.steps = steps;
    }

    public String getIngredients() {
        return ingredients;
    }

    public void setIngredients(String ingredients) {
        this.ingredients = ingredients;
    }

    /**
     * Holds pingfen narrowed to float by SPDbManager.
     */
    public Float getRating() {
        return rating;
    }

    public void setRating(Float rating) {
        this.rating = rating;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getSaved() {
        return saved;
    }

    public void setSaved(Long saved) {
        this.saved = saved;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getFlag() {
        return flag;
    }

    public void setFlag(Boolean flag) {
        this.flag = flag;
    }

    public String getShipuName() {
        return shipuName;
    }

    public void setShipuName(String shipuName) {
        this.shipuName = shipuName;
    }

    /**
     * Comma-joined list; SPDbManager splits it and sets ImageCount to the number of pieces.
     */
    public String getStepImages() {
        return stepImages;
    }

    /**
     * Expects the joined form, such as "a.jpg,b.jpg", not a single piece.
     */
    public void setStepImages(String stepImages) {
        this.stepImages = stepImages;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Long getBrowserTimes() {
        return browserTimes;
    }

    public void setBrowserTimes(Long browserTimes) {
        this.browserTimes = browserTimes;
    }

    /**
     * One related recipe as seven "&*&"-separated fields: id, name, image, user name, user image,
     * browser times, saved.
     */
    public String getRelated0() {
        return related0;
    }

    public void setRelated0(String related0) {
        this.related0 = related0;
    }

    public String getRelated1() {
        return related1;
    }

    public void setRelated1(String related1) {
        this.related1 = related1;
    }

    public String getRelated2() {
        return related2;
    }

    public void setRelated2(String related2) {
        this.related2 = related2;
    }

    public String getRelated3() {
        return related3;
    }

    public void setRelated3(String related3) {
        this.related3 = related3;
    }

    public String getRelated4() {
        return related4;
    }

    public void setRelated4(String related4) {
        this.related4 = related4;
    }

    public String getRelated5() {
        return related5;
    }

    /**
     * Last of the six slots; toRecipeEntity sets it to "" when there are fewer than six related
     * recipes.
     */
    public void setRelated5(String related5) {
        this.related5 = related5;
    }
}
