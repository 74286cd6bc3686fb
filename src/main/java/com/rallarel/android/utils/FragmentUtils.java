/*
 * Static helpers that run fragment transactions on a FragmentManager, plus process-wide flags that
 * other screens set and read. Every transaction adds to android.R.id.content and commits with
 * commitAllowingStateLoss.
 */
package com.rallarel.android.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Screens are fragments added over the whole activity content (android.R.id.content), so a
 * pushed screen covers the tabs below it. A screen on the back stack is tagged with the same name
 * as its back-stack entry, which is how SPBaseActivity finds the top fragment.
 */
public class FragmentUtils {

    /** Set to skip the next back-stack change in SPBaseActivity's listener (it clears it). */
    public static boolean ignoreBackStackChange = false;
    /** Asks SPMainActivity to reload the home leaderboard on its next resume. */
    public static boolean homeNeedsRefresh = false;
    public static boolean loggedIn = false;

    /**
     * Pushes a screen onto the back stack, so Back (or popBackStack) returns to the screen before.
     */
    public static void addFragment(FragmentManager fm, Fragment fragment) {
        // The class name serves as both the tag and the back-stack name, which lets the top screen
        // be found from the last back-stack entry.
        String name = fragment.getClass().getName();
        // commitAllowingStateLoss does not throw after the activity has saved its state, but such
        // a change is not kept if that state is later restored.
        fm.beginTransaction()
                .add(android.R.id.content, fragment, name)
                .addToBackStack(name)
                .commitAllowingStateLoss();
    }

    /**
     * Shows a screen. The first screen of an activity (SPCommonActivity's root) is its base and is
     * not put on the back stack, so Back finishes the activity; over any other screen it is pushed
     * like addFragment, so Back returns to that screen.
     */
    public static void showFragment(FragmentManager fm, Fragment fragment) {
        // No fragment yet means this is the activity's first screen.
        if (fm.getFragments().isEmpty()) {
            fm.beginTransaction()
                    .add(android.R.id.content, fragment, fragment.getClass().getName())
                    .commitAllowingStateLoss();
        } else {
            addFragment(fm, fragment);
        }
    }

    public static void removeFragment(FragmentManager fm, Fragment fragment) {
        // The removal is not added to the back stack, so Back cannot bring the fragment back.
        fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
    }

    /** Added to a live activity and not on its way out. */
    public static boolean isActive(Fragment fragment) {
        // isRemoving turns true once a remove or back-stack pop of the fragment has begun.
        return fragment != null && fragment.isAdded() && !fragment.isRemoving();
    }

    /** Added and with its view built, so its lists can be reloaded. */
    public static boolean isValid(Fragment fragment) {
        return fragment != null && fragment.isAdded() && fragment.getView() != null;
    }
}
