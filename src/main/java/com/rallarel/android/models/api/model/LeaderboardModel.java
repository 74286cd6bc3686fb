/*
 * Holds one page of users together with the total page count and the current page, both zero until
 * set.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LeaderboardModel extends BaseResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public int totalPages = 0;
    public int current = 0;

    public List<UserModel> list = new ArrayList<>();
}
