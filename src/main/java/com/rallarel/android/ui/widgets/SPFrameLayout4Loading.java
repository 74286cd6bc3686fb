/*
 * Switches a FrameLayout between overlay views for loading, error, empty, no-network and
 * server-code states. Each state is mapped to a layout resource in stateLayouts. The first time a
 * state is shown its layout is inflated, cached in stateViews and added full size; that view is
 * then made visible and brought to front, while the views of all other registered states are
 * hidden. Error codes are turned into states first, and unknown codes fall back to the generic
 * error state. The empty-state text and icon views exist only after the empty layout has first
 * been inflated, and the refresh click is bound only at inflation, so showEmpty and
 * setRefreshClickListener must run before the matching setters or clicks can work.
 */
package com.rallarel.android.ui.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.rallarel.android.R;
import com.rallarel.android.ui.widgets.pulltorefresh.util.ImageViewDrawables;
import com.rallarel.android.utils.ImageUtils;

/**
 * 使用方法
 * 加载中调用 showLoading ();
 * 正常显示调用 hideLoading ();
 * 空数据调用 showEmpty ();
 * 无网络调用 showNoNetwork ();
 * 加载失败调用 showError ();
 */
public class SPFrameLayout4Loading extends FrameLayout {
    // 逻辑显示状态
    public static final int STATE_EMPTY = -1; // 空
    public static final int STATE_LOADING = 0; // 加载中
    public static final int STATE_ERROR = 1; // 失败
    /**
     * 处理一些 自定义状态, 由对应的错误代码映射而来
     */
    public static final int STATE_CODE_90002 = 2;
    public static final int STATE_CODE_90004 = 3;
    public static final int STATE_CODE_90001 = 4;
    public static final int STATE_CODE_90003 = 5;
    public static final int STATE_NO_NETWORK = 6;
    // 网络错误代码
    public static final int ERROR_CODE_10001 = 10001;
    /**
     * Only 90001 to 90004 get their own states in mapErrorCodeToState; 10001, 90005, 150101 and
     * 91002 all end up as STATE_ERROR.
     */
    public static final int ERROR_CODE_90001 = 90001;
    public static final int ERROR_CODE_90002 = 90002;
    public static final int ERROR_CODE_90003 = 90003;
    public static final int ERROR_CODE_90004 = 90004;
    public static final int ERROR_CODE_90005 = 90005;
    public static final int ERROR_CODE_150101 = 150101;
    public static final int ERROR_CODE_91002 = 91002;
    // 自定义状态布局的id
    private SparseIntArray stateLayouts = new SparseIntArray(7);
    /**
     * Holds the view inflated for each state; an entry appears only after that state has first
     * been shown.
     */
    public SparseArray<View> stateViews = new SparseArray<View>(7);
    private LayoutInflater layoutInflater;
    private ImageView emptyIconView;
    private TextView emptyTipView;
    private TextView emptySubTipView;
    private View.OnClickListener refreshClickListener;

    public SPFrameLayout4Loading(Context context) {
        super(context);
        initAttrs(context, null);
    }

    public SPFrameLayout4Loading(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public SPFrameLayout4Loading(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        if (!isInEditMode()) {
            layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Defaults are registered only when attributes are given, so a view built with the
            // one-argument constructor has no state layouts until setStateLayout is called.
            if (null != attrs) {
                TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FrameLayout4Loading);
                if (null != a) {
                    // The loading and error layouts can be overridden by attributes, but the empty
                    // layout always uses the built-in resource.
                    setStateLayout(STATE_LOADING, a.getResourceId(R.styleable.FrameLayout4Loading_fl4l_b_loading, R.layout.sp_layout_progress_dialog)); // 默认加载布局
                    setStateLayout(STATE_ERROR, a.getResourceId(R.styleable.FrameLayout4Loading_fl4l_c_error, R.layout.sp_common_error_default_style)); // 默认失败布局
                    setStateLayout(STATE_EMPTY, R.layout.sp_common_empty_view); // 默认空数据布局
                    a.recycle();
                }
            }
        }
    }

    // 配置对应的布局文件
    public void setStateLayout(int state, int layoutId) {
        stateLayouts.put(state, layoutId);
    }

    public int getStateLayout(int state) {
        return stateLayouts.get(state);
    }

    /**
     * 显示状态
     */
    public void showState(int state) {
        final int size = stateLayouts.size();
        for (int i = 0; i < size; i++) {
            final int key = stateLayouts.keyAt(i);
            // The loop runs over registered layouts, so a state with no layout shows nothing and
            // only hides the others; for example, STATE_NO_NETWORK does nothing visible unless a
            // layout was set for it.
            if (key == state) showStateView(key);
            else hideState(key);
        }
    }

    private void hideState(int state) {
        final View view = stateViews.get(state);
        if (null != view) view.setVisibility(View.GONE);
    }

    /**
     * 在跟布局添加当前状态下指定的布局后需要对其中的控件进行绑定监听
     */
    private void showStateView(int state) {
        final int layoutId = stateLayouts.get(state);
        if (layoutId > 0) {
            View stateView = stateViews.get(state);
            if (null == stateView) {
                // With a null root the XML root's layout params are not applied, so addView below
                // supplies match-parent size with centered gravity.
                stateView = layoutInflater.inflate(layoutId, null);
                stateViews.put(state, stateView);
                addView(stateView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                bindEmptyViews(stateView, state);
                bindRetryClick(stateView, state);
            }
            stateView.setVisibility(View.VISIBLE);
            // Raises the state view above the content children and above any state view that was
            // added later.
            stateView.bringToFront();
        } else {
            // Reached only when a registered layout id is 0 or negative, such as
            // setStateLayout(state, 0).
            throw new IllegalStateException("layout is not set for " + state);
        }
    }

    /**
     * TODU 公共：应该将这部分事情交由 子类 去处理
     */
    private void bindEmptyViews(View stateView, int state) {
        if (STATE_EMPTY == state) {
            emptyIconView = (ImageView) stateView.findViewById(R.id.empty_icon_iv);
            emptyTipView = (TextView) stateView.findViewById(R.id.empty_tip_tv);
            emptySubTipView = (TextView) stateView.findViewById(R.id.empty_sub_tip_tv);
        }
    }

    /**
     * 绑定 重试点击
     * 空数据, 加载中, 无网络和 STATE_CODE_90001 以外的状态可点击
     */
    private void bindRetryClick(View stateView, int state) {
        // The click is bound only for STATE_ERROR and the 90002, 90003 and 90004 code states. The
        // listener must already be set when such a view is first inflated, because inflation
        // happens once.
        if (STATE_EMPTY != state && STATE_LOADING != state && STATE_NO_NETWORK != state && STATE_CODE_90001 != state) {
            if (null != stateView && null != refreshClickListener) {
                stateView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The field is read at click time, so replacing the listener later still
                        // takes effect for views that are already bound.
                        refreshClickListener.onClick(v);
                    }
                });
            }
        }
    }

    public void showLoading() {
        showState(STATE_LOADING);
    }

    public boolean isLoading() {
        final View stateView = stateViews.get(STATE_LOADING);
        // Returns false before the first showLoading, because no loading view exists yet.
        return null != stateView && stateView.getVisibility() == View.VISIBLE;
    }

    // 目前是显示内容
    public void hideLoading() {
        // Hides only the loading view; any other state view keeps its current visibility.
        hideState(STATE_LOADING);
    }

    public void showNoNetwork() {
        showState(STATE_NO_NETWORK);
    }

    public void showError() {
        // Passes STATE_ERROR (1) as a code; 1 matches no case in the mapping, so it falls back to
        // STATE_ERROR.
        showErrorCode(STATE_ERROR);
    }

    public void showEmpty() {
        showState(STATE_EMPTY);
    }

    /**
     * 显示错误 编码
     */
    public void showErrorCode(int errorCode) {
        showState(mapErrorCodeToState(errorCode));
    }

    public void setExceptionViewIconVisibility(final int visibility) {
    }

    /**
     * 设置空页面的topMargin
     */
    public void setEmptyViewTopMargin(int topMargin) {
        // No empty view before the empty state is first shown.
        if (stateViews.get(STATE_EMPTY) == null) return;
        ((FrameLayout.LayoutParams) (stateViews.get(STATE_EMPTY).getLayoutParams())).setMargins(0, topMargin, 0, 0);
    }

    public <T> SPFrameLayout4Loading setEmptyIcon(T iconIdent) {
        // Returns null rather than this when the argument is null or the empty layout has not been
        // inflated yet.
        if (null == iconIdent || emptyIconView == null) {
            return null;
        }
        if (iconIdent instanceof Integer) {
            // An Integer is treated as a resource id and decoded as an RGB_565 bitmap; any other
            // type is cast to Drawable.
            emptyIconView.setImageBitmap(ImageUtils.loadBitmapRgb565(getContext(), (Integer) iconIdent));
        } else {
            ImageViewDrawables.setImageDrawable(emptyIconView, (Drawable) iconIdent);
        }
        return this;
    }

    public <T> SPFrameLayout4Loading setEmptyText(T emptyTips) {
        if (null == emptyTips || emptyTipView == null) {
            return null;
        }
        if (emptyTips instanceof Integer) {
            // An Integer is treated as a string resource id; any type that is neither Integer nor
            // CharSequence leaves the text unchanged but still returns this.
            emptyTipView.setText(getResources().getString((Integer) emptyTips));
        } else if (emptyTips instanceof CharSequence) {
            emptyTipView.setText((CharSequence) emptyTips);
        }
        return this;
    }

    /**
     * 设置空页面的文案
     *
     * @param emptyTips    主标题
     * @param emptySubTips 子标题
     */
    public <T> SPFrameLayout4Loading setEmptyTitleAndSubtitle(T emptyTips, T emptySubTips) {
        if (null == emptyTips || emptyTipView == null) {
            return null;
        }
        if (emptyTips instanceof Integer) {
            emptyTipView.setText(getResources().getString((Integer) emptyTips));
        } else if (emptyTips instanceof CharSequence) {
            emptyTipView.setText((CharSequence) emptyTips);
        }

        // The title is already applied at this point, so a null subtitle keeps the new title but
        // returns null, and the subtitle stays in its previous visibility.
        if (emptySubTips == null || emptySubTipView == null) {
            return null;
        }
        emptySubTipView.setVisibility(View.VISIBLE);
        if (emptySubTips instanceof Integer) {
            emptySubTipView.setText(getResources().getString((Integer) emptySubTips));
        } else if (emptySubTips instanceof CharSequence) {
            emptySubTipView.setText((CharSequence) emptySubTips);
        }
        return this;
    }

    public void hideAllStates() {
        // Iterates stateViews, so only states that have been inflated at least once are hidden.
        int size = stateViews.size();
        for (int i = 0; i < size; i++) {
            hideState(stateViews.keyAt(i));
        }
    }

    /**
     * 这个方法是把其他的异常都转换为 error
     */
    private static int mapErrorCodeToState(int errorCode) {
        int state;
        // Example: 90002 maps to STATE_CODE_90002 (2), while 10001 takes the default branch and
        // maps to STATE_ERROR (1). STATE_NO_NETWORK is never produced here.
        switch (errorCode) {
            case ERROR_CODE_90001:
                state = STATE_CODE_90001;
                break;
            case ERROR_CODE_90002:
                state = STATE_CODE_90002;
                break;
            case ERROR_CODE_90003:
                state = STATE_CODE_90003;
                break;
            case ERROR_CODE_90004:
                state = STATE_CODE_90004;
                break;
            default:
                state = STATE_ERROR;
        }
        return state;
    }

    public void setRefreshClickListener(View.OnClickListener clickListener) {
        this.refreshClickListener = clickListener;
    }

}
