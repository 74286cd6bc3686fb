/*
 * Holds one user's id, names, image, type, a boolean guanzhu flag and four counters. username and
 * userName are two separate fields.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;

public class UserModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public long id = 0;
    public String username = "";
    public String userImage = "";
    public int userType = 0;
    public boolean guanzhu = false;
    public long browserTimes = 0;
    public long shipuSaves = 0;
    public int shipuSavedByOthers = 0;
    public int userVisited = 0;
    public String userName = "";
}
