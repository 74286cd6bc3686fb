/*
 * Groups five optional lists of messages and questions in one response. None of them is
 * initialized, so an unset list stays null and needs a check before use.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;
import java.util.List;

public class CommonListModel extends BaseResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public List<MessageModel> message;
    public List<MessageModel> tips;
    public List<MessageModel> comments;
    public List<MessageModel> fans;
    public List<QuestionModel> question;
}
