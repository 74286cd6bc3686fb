/*
 * Static helpers that read device and package facts through the SPApplication singleton: display
 * metrics for dp conversion and screen size, the app's own version name and code, whether a
 * package is installed, and a composite device identifier. Each package lookup catches
 * NameNotFoundException and falls back to a default ("", 0 or false) instead of throwing.
 */
package com.rallarel.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.rallarel.android.SPApplication;

import java.io.InputStreamReader;
import java.io.LineNumberReader;

public class DeviceUtils {

    public static int dpToPx(float dp) {
        return dpToPx(SPApplication.getInstance().getResources().getDisplayMetrics(), dp);
    }

    public static int dpToPx(DisplayMetrics srcDisplayMetrics, float dp) {
        // applyDimension gives a float pixel count, and adding 0.5 before the int cast rounds
        // non-negative values to the nearest integer. For example, 10dp at density 1.5 gives 15.0,
        // so 15, and 3dp at density 1.5 gives 4.5 + 0.5, so 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, srcDisplayMetrics) + 0.5f);
    }

    public static int getScreenWidth() {
        return SPApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return SPApplication.getInstance().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Get build.prop(api) version.
     */
    public static int getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Flag 0 asks for basic info only, because a successful lookup alone proves the package is
     * installed; a null context returns false without any lookup.
     */
    public static boolean isPackageInstalled(Context ctx, String packageName) {
        boolean installed = false;

        if (ctx != null) {
            try {
                ctx.getPackageManager().getPackageInfo(packageName, 0);
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return installed;
    }

    public static String getVersionName() {
        String versionName = "";
        PackageManager pm = SPApplication.getInstance().getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(
                    SPApplication.getInstance().getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static int getVersionCode() {
        int versionCode = 0;
        PackageManager pm = SPApplication.getInstance().getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(
                    SPApplication.getInstance().getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Builds the identifier by joining three parts in order: the Wi-Fi MAC value with colons
     * removed, the telephony device id, and the Serial field from /proc/cpuinfo. The Wi-Fi and
     * cpuinfo parts stay empty when they can't be read.
     */
    public static String getDeviceId() {

        String macAddr = "";
        WifiManager wifiManager = (WifiManager) SPApplication.getInstance()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo != null) {
                if (wifiInfo.getMacAddress() != null) {
                    macAddr = wifiInfo.getMacAddress().replace(":", "");
                }
            }
        }

        TelephonyManager tm = (TelephonyManager) SPApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);

        macAddr += tm.getDeviceId();

        String serial = "";
        try {
            String[] cmd = {"/system/bin/cat", "/proc/cpuinfo"};
            ProcessBuilder builder = new ProcessBuilder(cmd);
            Process process = builder.start();
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            // Scans at most 99 lines and stops at end of stream or at the first line containing
            // Serial. The value is whatever follows the first colon, trimmed, so "Serial : 00ab"
            // gives "00ab".
            for (int i = 1; i < 100; i++) {

                String line = input.readLine();
                if (line == null)
                    break;
                if (line.indexOf("Serial") > -1) {
                    serial = line.substring(line.indexOf(":") + 1, line.length()).trim();
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        String deviceId = macAddr + serial;

        // The joined value is cut to its first 64 characters, so an 80-character result keeps only
        // 64.
        if (deviceId != null && deviceId.length() > 64) {
            // 长度不超过64
            deviceId = deviceId.substring(0, 64);
        }

        return deviceId;
    }
}
