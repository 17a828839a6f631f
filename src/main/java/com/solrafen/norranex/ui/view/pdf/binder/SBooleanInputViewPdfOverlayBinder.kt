/*
 * Binds a boolean form view to a checkbox PDF overlay: syncing pushes enabled state, visibility
 * and the checked flag, and a click on the overlay becomes a click on the view.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import com.norranex.library.pdf.overlay.CheckboxPdfOverlay
import com.solrafen.norranex.ui.view.SBooleanInputView

class SBooleanInputViewPdfOverlayBinder(
    private val formView: SBooleanInputView,
    private val pdfOverlay: CheckboxPdfOverlay
) : SPdfOverlayBinder<Boolean>(formView.controlId) {

    override fun onClick() {
        formView.performClick()
    }

    override fun syncOverlay() {
        pdfOverlay.isEnabled = formView.isViewEnabled
        pdfOverlay.isVisible = formView.isVisible
        pdfOverlay.value = formView.value.isChecked
    }
}
