/*
 * String helpers: trimming that also strips full-width spaces, uppercase hex MD5 digests, and
 * lenient long parsing.
 */
package com.rallarel.android.utils;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 封装对string的一些操作
 */
public class StringUtils {
    public static String trimSpaces(String src) {
        // Strips from both ends any run of full-width spaces and whitespace.
        // Null or empty input gives "".
        String leading = "^[　\\s]*", trailing = "[　\\s]*$";
        return (src != null && !"".equals(src)) ? src.replaceAll(leading, "").replaceAll(trailing, "") : "";
    }

    /**
     * Hashes the bytes in the platform default charset; null or empty input gives "" rather than a
     * digest.
     */
    public static String md5(String src) {
        return !TextUtils.isEmpty(src) ? md5Hex(src.getBytes()) : "";
    }

    public static String md5Hex(byte[] src) {
        MessageDigest algorithm = null;
        StringBuilder stringBuilder = new StringBuilder();
        try {
            algorithm = MessageDigest.getInstance("MD5");
            algorithm.update(src);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (algorithm != null) {
            byte[] messageDigest = algorithm.digest();
            int len = messageDigest.length;
            for (int i = 0; i < len; i++) {
                // Each byte becomes two zero-padded uppercase hex digits, so byte 0x0A gives "0A"
                // and the 16-byte digest gives 32 characters; if MD5 is unavailable the result is
                // "".
                stringBuilder.append(String.format("%02X", messageDigest[i]));
            }
        }
        return stringBuilder.toString();
    }

    public static long toLongSafe(String strValue) {
        long longValue = 0;
        try {
            // Input that can't be parsed, including null or "1.5", returns 0, the same as a parsed
            // zero.
            longValue = Long.valueOf(strValue);
        } catch (Exception ignore) {
        }
        return longValue;
    }
}
