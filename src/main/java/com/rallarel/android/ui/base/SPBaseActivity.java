/*
 * Base activity that logs which screen becomes visible whenever the fragment back stack changes,
 * and routes the hardware back key through BackPressHandler fragments before popping the stack or
 * finishing. The back-stack listener logs either the activity plus every attached SPBaseFragment
 * (empty stack) or only the fragment whose tag matches the top entry's name. onKeyDown consumes
 * every back press itself: a handler fragment can veto it; otherwise the top entry is popped or,
 * with an empty stack, the activity finishes. Permission results are forwarded to the shared
 * PermissionRequester.
 */
package com.rallarel.android.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;

import com.permission.request.PermissionRequester;
import com.rallarel.android.utils.FragmentUtils;
import com.rallarel.android.utils.KeyboardUtils;

import java.util.List;

public class SPBaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate, so subclasses that call super get logging for every later push
        // and pop.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {

                    @Override
                    public void onBackStackChanged() {
                        // A set FragmentUtils.ignoreBackStackChange suppresses exactly one
                        // notification: it is cleared here, so the next change logs normally.
                        if (FragmentUtils.ignoreBackStackChange) {
                            FragmentUtils.ignoreBackStackChange = false;
                        } else {
                            FragmentManager fm = getSupportFragmentManager();
                            // With nothing stacked the activity itself is visible again, so it
                            // logs, and so does every attached SPBaseFragment, since getFragments
                            // names no single top fragment.
                            if (fm == null || fm.getBackStackEntryCount() == 0) {
                                logViewAppeared();
                                List<Fragment> lfragment = getSupportFragmentManager()
                                        .getFragments();
                                for (Fragment fragment : lfragment) {
                                    if (fragment instanceof SPBaseFragment) {
                                        ((SPBaseFragment) fragment).logViewAppeared();
                                    }
                                }
                            } else {
                                // The top entry is looked up by a tag equal to its back-stack
                                // name, so only a fragment added with the same string for both is
                                // found; otherwise topFragment is null and nothing is logged.
                                Fragment topFragment = fm.findFragmentByTag(fm
                                        .getBackStackEntryAt(fm.getBackStackEntryCount() - 1)
                                        .getName());
                                if (topFragment instanceof SPBaseFragment) {
                                    ((SPBaseFragment) topFragment).logViewAppeared();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Overridable hook; by default it writes the concrete class's simple name under the
     * viewDidAppear tag, e.g. SPLoginActivity.
     */
    protected void logViewAppeared() {
        Log.d("viewDidAppear", getClass().getSimpleName());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            // Stops any animation still running on the window's root view before the screen is
            // changed or left.
            this.getWindow().getDecorView().clearAnimation();
            final List<Fragment> fragments = getSupportFragmentManager().getFragments();// 获取页面上所有的Fragment
            if (fragments != null && fragments.size() > 0) {
                // Only the first fragment implementing BackPressHandler is asked: true finishes
                // the activity, false keeps it open, and the press is consumed either way.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {// 当前的Fragment是非回退栈
                    for (Fragment f : fragments) {
                        if (f instanceof BackPressHandler) {
                            // handleBack()返回true时才执行回退
                            if (((BackPressHandler) f).handleBack()) { // currentFragment处理Back事件
                                try {
                                    KeyboardUtils.hideKeyboard(this);
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return true;
                        }
                    }
                } else {
                    // The last element of getFragments is taken as the visible fragment; when it
                    // is not a BackPressHandler, control falls through to the generic pop below.
                    Fragment currentFragment = fragments.get(fragments.size() - 1); // 当前的Fragment是回退栈的
                    if (currentFragment instanceof BackPressHandler) {
                        if (((BackPressHandler) currentFragment).handleBack()) { // currentFragment处理Back事件
                            try {
                                KeyboardUtils.hideKeyboard(this);
                                getSupportFragmentManager().popBackStackImmediate();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }
                }
            }
            // Reached when there are no fragments or none handles back: pop one entry if any
            // exist, else finish, hiding the soft keyboard first in both cases.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                KeyboardUtils.hideKeyboard(this);
                finish(); // 关闭当前页面
            } else {
                try {
                    KeyboardUtils.hideKeyboard(this);
                    getSupportFragmentManager().popBackStackImmediate();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returning true marks the key as consumed, so the superclass's back handling does not
            // also run.
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /** Hands Android's answer to a PermissionRequester request (e.g. the recipe share) on to it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionRequester.getInstance().notifyResult(permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
