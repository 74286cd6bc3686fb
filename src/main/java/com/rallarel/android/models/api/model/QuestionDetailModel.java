/*
 * Holds one question, which starts null, and its answers in a list that starts empty.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionDetailModel extends BaseResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public QuestionModel question;
    public List<AnswerModel> answerList = new ArrayList<>();
}
