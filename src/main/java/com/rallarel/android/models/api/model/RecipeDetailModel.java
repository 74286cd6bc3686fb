/*
 * Holds one recipe, which is null until set, and a second recipe list, leisi, which starts empty.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RecipeDetailModel extends BaseResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public RecipeModel shipu;
    public List<RecipeModel> leisi = new ArrayList<>();
}
