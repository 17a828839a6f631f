// Stand-in for AndroidPdfViewer's OnDrawListener (com.github.barteksc.pdfviewer, not served).
package com.github.barteksc.pdfviewer.listener;

import android.graphics.Canvas;

/**
 * Draws over the current page; the canvas is moved to the page's top left corner.
 */
public interface OnDrawListener {

    void onLayerDrawn(Canvas canvas, float pageWidth, float pageHeight, int displayedPage);
}
