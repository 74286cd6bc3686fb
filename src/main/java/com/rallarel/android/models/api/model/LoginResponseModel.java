/*
 * Returns a user's uid, name and password as strings, each empty until set.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;

public class LoginResponseModel extends BaseResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String uid = "";
    public String userName = "";
    public String password = "";
}
