package com.solrafen.norranex.calendar;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows a pager adapter as a (practically) endless row of pages. The InfiniteViewPager opens on the middle
 * page; the wrapped adapter is asked for pages by their distance from it (0 for the middle page, -1 for the
 * one before, 1 for the one after...), so a month pager gets the number of months to add.
 */
public class InfinitePagerAdapter extends PagerAdapter {

    // small enough that the pager's page offsets stay exact, large enough to page over centuries
    private static final int PAGE_COUNT = 20000;

    private final PagerAdapter adapter;

    public InfinitePagerAdapter(PagerAdapter adapter) {
        this.adapter = adapter;
    }

    private int toRealPosition(int position) {
        return position - PAGE_COUNT / 2;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        return adapter.instantiateItem(container, toRealPosition(position));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        adapter.destroyItem(container, toRealPosition(position), object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return adapter.isViewFromObject(view, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return adapter.getItemPosition(object);
    }

    @Override
    public void startUpdate(ViewGroup container) {
        adapter.startUpdate(container);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        adapter.finishUpdate(container);
    }
}
