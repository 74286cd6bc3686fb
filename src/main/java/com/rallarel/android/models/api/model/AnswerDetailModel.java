/*
 * Pairs one question with one answer in a serializable response; both references start null until
 * assigned.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;

public class AnswerDetailModel extends BaseResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public QuestionModel question;
    public AnswerModel answer;
}
