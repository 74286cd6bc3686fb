/*
 * Holds one question with its counters, the text, author, time and counts of its latest answer,
 * and several id fields for the question and its user. Every field defaults to empty or zero, so a
 * missing value is never null.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;

public class QuestionModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id = 0;
    public String title = "";
    public String content = "";
    public String time = "";
    public int answerCount = 0;
    public int guanzhuCount = 0;
    public int browserTimes = 0;
    public int lastAnswerId = 0;
    public String lastAnswer = "";
    public String lastAnswerTime = "";
    public long lastAnswerUserId = 0;
    public String lastAnswerUserImage = "";
    public String lastAnswerUserName = "";
    public int lastAnswerZan = 0;
    public int lastAnswerImageCount = 0;
    public long questionUserId = 0;
    public long qid = 0;
    public long uid = 0L;
    public long userId = 0L;
    public String userName = "";
    public String userImage = "";
}
