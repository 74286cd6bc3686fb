package com.rallarel.android.utils;

/**
 * The codes are consecutive from 1700. Any new code needs an unused value so the existing ones
 * stay distinguishable.
 */
public class RequestCodes {
    public static final int EVENT_CODE_1700 = 1700;
    public static final int EVENT_CODE_1701 = 1701;
    public static final int EVENT_CODE_1702 = 1702;
    public static final int EVENT_CODE_1703 = 1703;
    public static final int EVENT_CODE_1704 = 1704;
}
