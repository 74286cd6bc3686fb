/*
 * Lets a fragment veto the back key: true allows leaving, false keeps the screen.
 */
package com.rallarel.android.ui.base;

public interface BackPressHandler {
    boolean handleBack();
}
