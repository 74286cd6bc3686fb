/*
 * Holds one message or comment entry: two user id fields, user and commenter names and images,
 * text and time. Every field defaults to empty or zero.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;

public class MessageModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public long userId = 0;
    public long uid = 0;
    public String username = "";
    public String userImage = "";
    public String content = "";
    public String time = "";
    public int msgId = 0;
    public String commentUserName = "";
    public String commentUserImage = "";
    public String comment = "";
}
