/*
 * A CheckBox that keeps the drawable passed to setButtonDrawable. When the SDK level reported by
 * DeviceUtils is Jelly Bean or lower, it adds that drawable's intrinsic width to the left compound
 * padding, so the text starts after the button image.
 */
package com.rallarel.android.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.CheckBox;

import com.rallarel.android.utils.DeviceUtils;

/**
 * 自定义 CheckBox, 在 SDK 16 及以下把按钮图片的宽度加到左内边距上
 */
public class CompoundPaddingCheckBox extends CheckBox {
    private Drawable buttonDrawable;

    public CompoundPaddingCheckBox(Context context) {
        super(context);
    }

    public CompoundPaddingCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CompoundPaddingCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** 保存自定义的 btnDrawable */
    @Override
    public void setButtonDrawable(Drawable d) {
        // The field stays null until this overload runs, and while it is null the left padding is
        // left unchanged.
        buttonDrawable = d;
        super.setButtonDrawable(d);
    }

    @Override
    public int getCompoundPaddingLeft() {
        int left = super.getCompoundPaddingLeft();
        // Example: base padding 8 and a 32-pixel-wide drawable give 40 on SDK 16, and 8 on any
        // later SDK.
        if (DeviceUtils.getSdkVersion() <= Build.VERSION_CODES.JELLY_BEAN && null != buttonDrawable) {
            return left + buttonDrawable.getIntrinsicWidth();
        }
        return left;
    }
}
