/*
 * Replacement for the StickyNavLayout library's SimpleViewPagerIndicator, which can't be had here:
 * a row of titles, built in code, with a mark under the current one; a tap on a title calls the
 * ViewPagerListener's selectPage with its index.
 */
package com.stickynavlistview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.stickynavlistview.listener.ViewPagerListener;

public class SimpleViewPagerIndicator extends LinearLayout {

    private static final int MARK_COLOR = 0xFFFF7F00;

    private final Paint markPaint = new Paint();
    private ViewPagerListener viewPagerListener;
    private int current;
    private float offset;

    public SimpleViewPagerIndicator(Context context) {
        this(context, null);
    }

    public SimpleViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        markPaint.setColor(MARK_COLOR);
    }

    public void setTitles(String[] titles) {
        removeAllViews();
        for (int i = 0; i < titles.length; i++) {
            final int index = i;
            TextView title = new TextView(getContext());
            title.setText(titles[i]);
            title.setGravity(Gravity.CENTER);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            title.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (viewPagerListener != null) {
                        viewPagerListener.selectPage(index);
                    }
                }
            });
            addView(title, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        scroll(current, offset);
    }

    public void setViewPagerListener(ViewPagerListener listener) {
        this.viewPagerListener = listener;
    }

    /** Moves the mark to the title at position, plus offset (0..1) of the way to the next. */
    public void scroll(int position, float offset) {
        this.current = position;
        this.offset = offset;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == position ? MARK_COLOR : Color.GRAY);
        }
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (getChildCount() == 0) return;
        float width = (float) getWidth() / getChildCount();
        float left = (current + offset) * width;
        float height = 2 * getResources().getDisplayMetrics().density;
        canvas.drawRect(left, getHeight() - height, left + width, getHeight(), markPaint);
    }
}
