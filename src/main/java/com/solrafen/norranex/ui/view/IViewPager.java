/*
 * Paging contract for form pages: adapter, page-change listener, current page index, and lookup of
 * the FormLayout shown for a page.
 */
package com.solrafen.norranex.ui.view;

import android.support.v4.view.ViewPager;

import com.solrafen.norranex.ui.adapters.FormPageAdapter;
import com.solrafen.norranex.ui.view.form.FormLayout;

public interface IViewPager {
    void setAdapter(FormPageAdapter formPageAdapter);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    void setCurrentPage(int currentPage);

    int getCurrentPage();

    FormLayout getPageView(int page);
}
