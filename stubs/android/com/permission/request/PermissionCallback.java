/* Replacement for the runtime-permission helper's PermissionCallback, which can't be had here. */
package com.permission.request;

public interface PermissionCallback {
    void onGranted();

    void onDenied(String permission);
}
