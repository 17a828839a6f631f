/*
 * Binds a radio form view to a radio PDF overlay, pushing its checked flag, enabled state and
 * visibility on sync and forwarding overlay clicks to the view as clicks.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import com.norranex.library.pdf.overlay.RadioPdfOverlay
import com.solrafen.norranex.ui.view.SRadioInputView

class SRadioInputViewPdfOverlayBinder(
    private val formView: SRadioInputView,
    private val pdfOverlay: RadioPdfOverlay
) : SPdfOverlayBinder<Boolean>(formView.controlId) {

    override fun onClick() {
        formView.performClick()
    }

    override fun syncOverlay() {
        pdfOverlay.value = formView.value.isChecked
        pdfOverlay.isEnabled = formView.isViewEnabled
        pdfOverlay.isVisible = formView.isVisible
    }
}
