/*
 * Helpers for the soft keyboard and input fields, all going through InputMethodManager or touch
 * dispatch. showKeyboardDelayed waits 400 ms on a Timer thread, while the click simulators post a
 * synthetic down and up touch pair after 250 ms on a Handler tied to the calling thread.
 * addLengthLimitWatcher attaches a TextWatcher that trims input and caps its length.
 */
package com.rallarel.android.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 键盘输入的提示
 */
@SuppressLint("Recycle")
public class KeyboardUtils {
    /**
     * Hides the keyboard using the focused view's window token; when nothing has focus, it does
     * nothing.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void toggleKeyboard(Activity activity) {
        if (activity == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED flips between shown and hidden, and a forced show stays open until it is
        // hidden explicitly.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public static void hideKeyboardForViews(Activity activity, View... views) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skips every view when no input method is active.
        if (imm.isActive()) {
            for (View v : views) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }

    /**
     * Opens the keyboard when focusing on a specific text field
     *
     * @param activity Calling activity
     * @param v        View to focus on
     */
    public static void showKeyboard(Activity activity, View v) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(v, 0);
    }

    /**
     * Opens the keyboard when focusing on a specific text field (with slight delay)
     *
     * @param activity Calling activity
     * @param view     View to focus on
     */
    public static void showKeyboardDelayed(final Activity activity, final View view) {
        // The task runs on the Timer's own background thread, not the UI thread.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                showKeyboard(activity, view);
                // Ends the timer's thread, which has nothing more to run.
                timer.cancel();
            }
        }, 400);
    }

    public static void simulateClick(final View view) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Both events hit the view's local point (0,0) and use the current uptime as both
                // down time and event time.
                final MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
                view.dispatchTouchEvent(downEvent);
                final MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
                view.dispatchTouchEvent(upEvent);
            }

        }, 250);
    }

    public static void simulateClickIfVisible(final Fragment fragment, final View view) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Visibility is checked when the delay ends, not when the task is posted, so a
                // fragment hidden in the meantime gets no click.
                if (fragment.isVisible()) {
                    final MotionEvent downEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0);
                    view.dispatchTouchEvent(downEvent);
                    final MotionEvent upEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0);
                    view.dispatchTouchEvent(upEvent);
                }
            }
        }, 250);
    }

    public static void addLengthLimitWatcher(final EditText editText, final int maxLen, final Runnable action) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including the ones caused by setText below.
                if (action != null) action.run();
            }

            @Override
            public void afterTextChanged(Editable s) {

                String text = s.toString();
                String trimmed = s.toString().trim();
                // Over the limit, the text is trimmed at both ends and then cut to maxLen, so
                // maxLen 5 with " hello!" gives "hello". setText triggers this watcher again, and
                // the second pass finds the text within limits.
                if (text.length() > maxLen) {
                    if (trimmed.length() > maxLen)
                        trimmed = trimmed.substring(0, maxLen);
                    editText.setText(trimmed);
                    editText.setSelection(trimmed.length());
                } else if (text.startsWith(" ")) { // 不允许以空格开头
                    editText.setText(trimmed);
                    editText.setSelection(trimmed.length());
                }
            }
        });
    }
}
