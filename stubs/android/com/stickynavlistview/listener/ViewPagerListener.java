/* Replacement for the StickyNavLayout library's ViewPagerListener, which can't be had here: told of a tapped indicator title. */
package com.stickynavlistview.listener;

public interface ViewPagerListener {
    void selectPage(int position);
}
