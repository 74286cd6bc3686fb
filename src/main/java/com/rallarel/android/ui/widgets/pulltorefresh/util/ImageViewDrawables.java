/*
 * Static helper that forwards a drawable to ImageView.setImageDrawable and does nothing else.
 */
package com.rallarel.android.ui.widgets.pulltorefresh.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ImageViewDrawables {

    /**
     * Shows drawable in imageView. A null drawable clears the image.
     */
    public static void setImageDrawable(ImageView imageView, Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }
}
