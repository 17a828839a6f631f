/*
 * Extends the clickable binder for simple labels: after the base sync pushes enabled state,
 * visibility and text, it sets the overlay font size from the label's control config. Label gives
 * an integer size as float, AdvancedLabel uses its text theme, and other or missing controls leave
 * the size unchanged.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import com.norranex.library.pdf.overlay.TextPdfOverlay
import com.solrafen.norranex.getControlById
import com.solrafen.norranex.config.controls.AdvancedLabel
import com.solrafen.norranex.config.controls.Label
import com.solrafen.norranex.config.controls.NorranexButton
import com.solrafen.norranex.ui.view.SSimpleLabelView
import com.solrafen.norranex.values.SValue

class TextLabelOverlayBinder(
    private val labelView: SSimpleLabelView,
    private val textPdfOverlay: TextPdfOverlay
) : ClickableOverlayBinder<SValue>(labelView, textPdfOverlay) {

    override fun syncOverlay() {
        super.syncOverlay()

        val control = getControlById(labelView) as NorranexButton?
        if (control is Label) {
            textPdfOverlay.fontSize = control.fontSize.toFloat()
        } else if (control is AdvancedLabel) {
            textPdfOverlay.fontSize = control.textLabelTheme.fontSize
        }
    }

}
