/*
 * Five distinct int codes, numbered 1700 to 1704, for callers to match on.
 */
package com.rallarel.android.utils;

public class RequestCodes {
    public static final int RECIPE_FAVORITED = 1700;
    public static final int QUESTION_ASKED = 1701;
    public static final int QUESTION_ANSWERED = 1702;
    public static final int DRAFTS_CHANGED = 1703;
    public static final int ANSWERS_CHANGED = 1704;
}
