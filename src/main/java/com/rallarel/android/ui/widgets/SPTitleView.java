/*
 * Builds a title bar in code as a RelativeLayout of three TextViews: a bold title centred and
 * capped at three fifths of the screen width, and text buttons pinned left and right. The texts
 * come from styled attributes when the view is constructed. A null attribute hides its button.
 * Clicks go to the listener set for each button. The left button otherwise calls onBackPressed on
 * the view's context, so that context must then be an Activity.
 */
package com.rallarel.android.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rallarel.android.R;

/**
 * The title bar of a screen: a left text button, a centred title and a right text button, set
 * from the app:titleText, app:leftButtonText and app:rightButtonText attributes. A button shows
 * only when its text is set. The left button goes back unless a LeftBtnClickListener is set.
 */
public class SPTitleView extends RelativeLayout {

    public interface OnRightBtnClickListener {
        void onRightBtnClick(View v);
    }

    public interface LeftBtnClickListener {
        void onLeftBtnClick(View v);
    }

    private TextView titleTv, leftBtn, rightBtn;
    private OnRightBtnClickListener rightListener;
    private LeftBtnClickListener leftListener;

    public SPTitleView(Context context) {
        this(context, null);
    }

    public SPTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinimumHeight(dp(48));

        // With attrs null, as from the one-argument constructor, every getString returns null, so
        // both buttons start hidden.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SPTitleView);
        String title = a.getString(R.styleable.SPTitleView_titleText);
        String left = a.getString(R.styleable.SPTitleView_leftButtonText);
        String right = a.getString(R.styleable.SPTitleView_rightButtonText);
        a.recycle();

        titleTv = addText(title, RelativeLayout.CENTER_IN_PARENT, 18);
        titleTv.setTypeface(Typeface.DEFAULT_BOLD);
        titleTv.setSingleLine(true);
        titleTv.setEllipsize(TextUtils.TruncateAt.END);
        // A long title ends in an ellipsis instead of reaching under the buttons. For example, a
        // 1080-pixel-wide screen caps it at 648.
        titleTv.setMaxWidth(getResources().getDisplayMetrics().widthPixels * 3 / 5);
        leftBtn = addText(left, RelativeLayout.ALIGN_PARENT_LEFT, 16);
        rightBtn = addText(right, RelativeLayout.ALIGN_PARENT_RIGHT, 16);
        // Only a missing attribute hides a button; an empty text still shows it.
        leftBtn.setVisibility(left == null ? View.GONE : View.VISIBLE);
        rightBtn.setVisibility(right == null ? View.GONE : View.VISIBLE);

        leftBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (leftListener != null) {
                    leftListener.onLeftBtnClick(v);
                } else {
                    ((Activity) getContext()).onBackPressed();
                }
            }
        });
        rightBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, the right button does nothing.
                if (rightListener != null) rightListener.onRightBtnClick(v);
            }
        });
    }

    /**
     * The rule pins the view in the parent. The 15dp side padding widens the touch area, and the
     * full height comes from MATCH_PARENT.
     */
    private TextView addText(String text, int rule, int sp) {
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(Color.DKGRAY);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(dp(15), 0, dp(15), 0);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.addRule(rule);
        addView(tv, lp);
        return tv;
    }

    /**
     * Truncates toward zero. For example, 48dp at density 2.75 gives 132 pixels.
     */
    private int dp(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    public void setTitleText(String text) {
        titleTv.setText(text);
    }

    /**
     * Can show the right button even when no text was set.
     */
    public void setRightButtonVisible(boolean visible) {
        rightBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setOnRightBtnClickListener(OnRightBtnClickListener listener) {
        rightListener = listener;
    }

    public void setOnLeftBtnClickListener(LeftBtnClickListener listener) {
        leftListener = listener;
    }
}
