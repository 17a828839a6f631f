/*
 * Extends the library PDF view so it passes on only size changes that keep or raise the tallest
 * height seen so far. Once zoomed past 1.1, it claims every touch and stops its parents from
 * intercepting them.
 */
package com.norranex.library.pdf

import android.content.Context
import android.view.MotionEvent
import com.github.barteksc.pdfviewer.PDFView

class CustomPdfView(context: Context) : PDFView(context, null) {
    private var maxHeight = 0
    private var catchAll: Boolean = false

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Shrinking is ignored. For example, a height of 800 followed by 600 leaves the layout at
        // 800, which keeps the page from reflowing when the space around it shrinks.
        if (maxHeight <= h) {
            maxHeight = h
            super.onSizeChanged(w, h, oldw, oldh)
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return super.onTouchEvent(event) || catchAll
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        this.requestDisallowInterceptTouchEvent(catchAll)
        return super.onInterceptTouchEvent(ev) || catchAll
    }

    override fun zoomTo(zoom: Float) {
        // At 1.1 or less, touches fall through to parents as usual. Above it, the view keeps pan
        // gestures for itself.
        catchAll = zoom > 1.1f
        super.zoomTo(zoom)
    }

}
