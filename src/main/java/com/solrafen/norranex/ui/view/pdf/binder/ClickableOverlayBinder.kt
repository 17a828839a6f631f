/*
 * Binds a form view to a string PDF overlay: syncing pushes its enabled state, visibility and text
 * value across, and an overlay click becomes performClick on the view, or nothing if it is not an
 * Android View.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import android.view.View
import com.norranex.library.pdf.overlay.PdfOverlay
import com.solrafen.norranex.ui.view.SView
import com.solrafen.norranex.values.SValue

open class ClickableOverlayBinder<T : SValue>(
    val formView: SView<T>,
    private val pdfOverlay: PdfOverlay<String>
) : SPdfOverlayBinder<String>(formView.controlId) {

    override fun syncOverlay() {
        pdfOverlay.isEnabled = formView.isViewEnabled
        pdfOverlay.isVisible = formView.isVisible
        pdfOverlay.value = formView.value.textValue
    }

    override fun onClick() {
        (formView as? View)?.performClick()
    }
}
