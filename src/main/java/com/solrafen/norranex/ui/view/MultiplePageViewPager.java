/*
 * Adapts a ViewPager to the IViewPager interface, mapping pages to pager items.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.solrafen.norranex.ui.adapters.FormPageAdapter;
import com.solrafen.norranex.ui.view.form.FormLayout;

public class MultiplePageViewPager extends ViewPager implements IViewPager {

	public MultiplePageViewPager(Context context) {
		super(context);
	}

	public MultiplePageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int getCurrentPage() {
		return getCurrentItem();
	}

	@Override
	public void setCurrentPage(int page) {
		setCurrentItem(page);
	}

	@Override
	public void setAdapter(FormPageAdapter adapter) {
		super.setAdapter(adapter);
	}

	/**
	 * This finds the page whose tag is the boxed page index, cast to FormLayout. It returns null
	 * if no child carries that tag.
	 */
	@Override
	public FormLayout getPageView(int page) {
		return (FormLayout) findViewWithTag(page);
	}

	@Override
	public void setOnPageChangeListener(OnPageChangeListener listener) {
		super.setOnPageChangeListener(listener);
	}

}
