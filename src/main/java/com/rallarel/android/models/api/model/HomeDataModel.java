/*
 * Holds three recipe lists, banner, rallarel and hotshipu. Each starts as an empty ArrayList, so
 * callers can iterate over them without a null check.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HomeDataModel extends BaseResponseModel implements Serializable{
    private static final long serialVersionUID = 1L;

    public List<RecipeModel> banner = new ArrayList<>();
    public List<RecipeModel> rallarel = new ArrayList<>();
    public List<RecipeModel> hotshipu = new ArrayList<>();
}
