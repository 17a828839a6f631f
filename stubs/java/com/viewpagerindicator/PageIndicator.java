/*
 * Stand-in for the ViewPagerIndicator library's PageIndicator (com.viewpagerindicator, not served):
 * only the members that the app calls.
 */
package com.viewpagerindicator;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is on the screen.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * Follows the pages of the pager.
     */
    void setViewPager(ViewPager view);

    /**
     * The listener that gets the pager's page changes through the indicator.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
