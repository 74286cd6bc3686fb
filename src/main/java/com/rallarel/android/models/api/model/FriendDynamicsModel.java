/*
 * Holds a page count and a list of recipes; the list starts empty rather than null.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FriendDynamicsModel extends BaseResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public int totalPages = 0;
    public List<RecipeModel> shipu = new ArrayList<>();
}
