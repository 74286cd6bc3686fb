/*
 * Holds one page of recipes with its page counters; the list stays null until it is assigned.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;
import java.util.List;

public class RecipeListModel extends BaseResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public int totalPages = 0;
    public int current = 0;

    public List<RecipeModel> list;
}
