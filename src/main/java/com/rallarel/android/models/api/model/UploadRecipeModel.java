/*
 * Response to a draft save, whose shipuid the editor keeps as the recipe's id.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;

public class UploadRecipeModel extends BaseResponseModel implements Serializable {
	private static final long serialVersionUID = 1L;
	public int shipuid = 0;
}
