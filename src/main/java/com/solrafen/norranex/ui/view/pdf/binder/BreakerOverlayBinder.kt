/*
 * Mirrors the colour of a section breaker form view onto its breaker PDF overlay each time the
 * overlay is synced.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import com.norranex.library.pdf.overlay.BreakerPdfOverlay
import com.solrafen.norranex.ui.view.SSectionBreakerView

class BreakerOverlayBinder(
    private val formView: SSectionBreakerView,
    private val pdfOverlay: BreakerPdfOverlay
) : SPdfOverlayBinder<Unit>(formView.controlId) {

    override fun syncOverlay() {
        pdfOverlay.color = formView.color
    }
}
