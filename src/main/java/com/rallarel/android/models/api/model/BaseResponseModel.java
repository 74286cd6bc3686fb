/*
 * Carries four string fields, each empty by default, that the response models inherit. This class
 * is not Serializable, so Java serialization of a subclass skips these fields and deserialization
 * resets them to empty.
 */
package com.rallarel.android.models.api.model;

public class BaseResponseModel {
    public String code = "";
    public String wrong = "";

    public String words = "";
    public String msg = "";
}
