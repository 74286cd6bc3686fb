/*
 * Wraps one user in a response; the user stays null until set.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;

public class UserInfoModel extends BaseResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public UserModel user;
}
