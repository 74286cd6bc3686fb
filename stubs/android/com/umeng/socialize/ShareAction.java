/*
 * Stand-in for Umeng U-Share's ShareAction, which can't be had here. Sharing is not rebuilt: no
 * QQ, WeChat or Weibo client is installed, so open() answers onStart then onError, synchronously,
 * for the first platform of the display list.
 */
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private final Activity activity;
    private UMWeb media;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction withMedia(UMWeb media) {
        this.media = media;
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        this.displayList = platforms;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void open() {
        // Without a callback nothing happens, and the media is never sent; the real open() shows
        // its share panel regardless.
        if (callback == null) return;
        SHARE_MEDIA platform = displayList.length > 0 ? displayList[0] : null;
        callback.onStart(platform);
        callback.onError(platform, UMShareAPI.noClient(platform));
    }
}
