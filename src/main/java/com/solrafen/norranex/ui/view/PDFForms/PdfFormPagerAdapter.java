/*
 * Supplies ViewPager pages for a PDF form: each position gets one PdfPageView, built the first
 * time it is requested and then kept in a sparse cache for the adapter's lifetime. Each new page
 * receives the shared URL, field mapping and values maps, and the listener hears about it once, at
 * creation. destroyItem only detaches the view, so a later request reuses the cached page.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.config.controls.PdfFormDataMapping;

import java.util.Map;

class PdfFormPagerAdapter extends PagerAdapter {
    private static final String TAG = PdfFormPagerAdapter.class.getSimpleName();

    private final Map<String, String> values;
    private String pdfUrl;
    private int pagesCount;
    private SparseArray<PdfPageView> viewsCache;
    private Listener pageListener;
    private Map<String, PdfFormDataMapping> mapping;

    public PdfFormPagerAdapter(String pdfUrl, int pagesCount, Listener listener, Map<String, PdfFormDataMapping> mapping, Map<String, String> values) {
        this.values = values;
        this.mapping = mapping;
        this.pagesCount = pagesCount;
        viewsCache = new SparseArray<>();
        this.pdfUrl = pdfUrl;
        this.pageListener = listener;
    }

    @Override
    public int getCount() {
        return pagesCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the page's View itself as the key, so a page matches only its
        // own view.
        return view.equals(o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A cache hit means the page was built earlier and only its view needs reattaching, so the
        // listener is not called again.
        PdfPageView pdfPageView = viewsCache.get(position);
        if (pdfPageView == null) {
            // Positions start at zero while page numbers start at one, so position 0 shows page 1.
            int pageNumber = position + 1;
            pdfPageView = new PdfPageView(container, pdfUrl, pageNumber, mapping, values);
            pageListener.onPageCreated(pdfPageView);
        }
        View view = pdfPageView.getPageView();
        container.addView(view);
        viewsCache.put(position, pdfPageView);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
        Log.d(TAG, "Page destroyed: " + String.valueOf(position));
    }

    /**
     * Returns null for any position that has not been instantiated yet.
     */
    public PdfPageView getPageView(int position){
        return viewsCache != null ? viewsCache.get(position) : null;
    }

    public interface Listener {
        public void onPageCreated(PdfPageView page);
    }
}
