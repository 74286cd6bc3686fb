/*
 * Holds one answer's fields as public, mutable values. Strings default to empty and numbers to
 * zero, so an unset field reads as "" or 0 rather than null.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;

public class AnswerModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public long answerId = 0;
    public String answerTime = "";
    public long answerUserId = 0;
    public String answerUserImage = "";
    public String answerUserName = "";
    public int answerZan = 0;
    public String content = "";
    public int commentCount = 0;
    public int answerImageCount = 0;
    public String stepImage0 = "";
    public String stepImage1 = "";
    public String stepImage2 = "";
    public String stepImage3 = "";
}
