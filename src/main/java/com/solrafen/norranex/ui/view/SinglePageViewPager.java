/*
 * Stands in for a paging view by showing exactly one page in a plain container. The current page
 * is always 0, and requests to change it are ignored. setAdapter builds page 0 and reports it as
 * selected, so a listener must be registered before setAdapter to hear that call.
 */
package com.solrafen.norranex.ui.view;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.solrafen.norranex.ui.adapters.FormPageAdapter;
import com.solrafen.norranex.ui.view.form.FormLayout;

public class SinglePageViewPager implements IViewPager {

    private final ViewGroup container;
    private PagerAdapter pagerAdapter;
    private ViewGroup pageView;
    ViewPager.OnPageChangeListener onPageChangeListener;

    public SinglePageViewPager(ViewGroup container) {
        this.container = container;
    }

    @Override
    public int getCurrentPage() {
        return 0;
    }

    @Override
    public void setCurrentPage(int n) {}

    @Override
    public void setAdapter(FormPageAdapter adapter) {
        this.pagerAdapter = adapter;

        if (pagerAdapter != null) {
            // Page 0 is the only page ever instantiated. A null adapter clears the stored page
            // view.
            pageView = (ViewGroup) pagerAdapter.instantiateItem(container, 0);
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageSelected(0);
            }
        } else {
            pageView = null;
        }
    }

    @Override
    public FormLayout getPageView(int page) {
        // The lookup searches the container for a view whose tag equals the boxed page number. It
        // returns null when no such tagged view exists.
        return (FormLayout) container.findViewWithTag(page);
    }
    
    /////// --===  Listeners  ===-- ///////


    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        this.onPageChangeListener = onPageChangeListener;
    }


}
