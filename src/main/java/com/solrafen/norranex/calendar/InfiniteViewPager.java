/*
 * ViewPager that starts in the middle of its adapter's pages and turns each page selection into
 * one step of a signed counter, which it reports through a month change event. Its height is set
 * to the natural height of one child, chosen by a flag that is updated on each selection.
 */
package com.solrafen.norranex.calendar;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class InfiniteViewPager extends ViewPager {
    private boolean directionChanged = true;
    /**
     * Index 0 holds the page selected two selections ago and index 1 the previous one; both 0
     * means nothing has been selected yet.
     */
    private int[] lastPositions = new int[2];
    /**
     * Offset from the starting page: +1 for each forward selection and -1 for each backward one.
     */
    private int lastRealPosition = 0;
    private CalendarEvents.OnMonthChangeEvent monthChangeEvt = new CalendarEvents.OnMonthChangeEvent();

    public InfiniteViewPager(Context context) {
        super(context);
    }

    public InfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        // Starting at count/2 leaves room to swipe either way: with 1000 pages it starts at 500.
        // The listener is added after this jump, so the jump is not counted.
        setCurrentItem(getAdapter().getCount() / 2);
        this.addOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A set flag is cleared; a cleared flag becomes true when the new page equals the
                // one selected two selections ago, as in 500 → 501 → 500.
                directionChanged = directionChanged ? false : position == lastPositions[0];
                boolean forward;
                if (lastPositions[0] == 0 && lastPositions[1] == 0) {
                    // First selection is compared with the middle page: with 1000 pages, selecting
                    // 501 gives 501 - 500 = 1 > 0, so it counts as forward.
                    forward = position - adapter.getCount() / 2 > 0;
                } else {
                    forward = position > lastPositions[1];
                }
                // Each selection moves the counter by exactly one, whatever distance the pager
                // jumped.
                lastRealPosition = forward ? lastRealPosition + 1 : lastRealPosition - 1;
                monthChangeEvt.doEvent(lastRealPosition);
                lastPositions[0] = lastPositions[1];
                lastPositions[1] = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void setMonthChangeListener(CalendarListeners.OnMonthChangeListener listener) {
        monthChangeEvt.setOnMonthChangeListener(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View child;
        // The child at index 0 is measured while directionChanged is set, otherwise the child at
        // index 1.
        if (directionChanged) {
            child = getChildAt(0);
        } else {
            child = getChildAt(1);
        }

        int height = 0;
        if (child != null) {
            // An unspecified height gives the child's natural height, which becomes the pager's
            // exact height; with no child the height is 0.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height = child.getMeasuredHeight();
        }

        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

}
