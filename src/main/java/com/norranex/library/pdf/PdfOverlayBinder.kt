/*
 * Callbacks an overlay uses to stay in step with its data owner. Only syncOverlay must be
 * implemented, and the other two default to doing nothing.
 */
package com.norranex.library.pdf

import com.norranex.library.pdf.overlay.PdfOverlay

interface PdfOverlayBinder<T> {
    fun syncOverlay()

    fun overlayDataUpdated(overlay: PdfOverlay<T>, isUser: Boolean) {

    }

    fun onClick() {

    }

}
