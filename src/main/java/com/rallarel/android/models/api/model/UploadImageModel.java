/*
 * Returns the URL string of an uploaded image, which is empty until set.
 */
package com.rallarel.android.models.api.model;

import java.io.Serializable;

public class UploadImageModel extends BaseResponseModel implements Serializable {
    private static final long serialVersionUID = 1L;

    public String imgURL = "";
}
