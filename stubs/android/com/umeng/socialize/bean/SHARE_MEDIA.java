/* Stand-in for Umeng U-Share's SHARE_MEDIA, which can't be had here: the platforms the app names. */
package com.umeng.socialize.bean;

/**
 * The real enum has many more platforms, such as QZONE.
 */
public enum SHARE_MEDIA {
    QQ, SINA, WEIXIN, WEIXIN_CIRCLE
}
