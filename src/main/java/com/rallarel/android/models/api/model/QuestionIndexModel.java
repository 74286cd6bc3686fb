/*
 * Holds several question lists and a page count. hotQuestions, zeroQuestions and list start empty,
 * while questions and userAnswers start null and need a null check before use.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionIndexModel extends BaseResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public int totalPages = 0;

    public List<QuestionModel> hotQuestions = new ArrayList<>();
    public List<QuestionModel> zeroQuestions = new ArrayList<>();
    public List<QuestionModel> list = new ArrayList<>();

    public List<QuestionModel> questions;
    public List<AnswerDetailModel> userAnswers;
}
