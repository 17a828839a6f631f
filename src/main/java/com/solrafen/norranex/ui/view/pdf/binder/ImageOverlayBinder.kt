/*
 * Shows a static image control in an image PDF overlay: an empty value clears the overlay to null,
 * a filled value supplies its path, and a filled value without a path falls back to the configured
 * button image URL for the same controlId.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import com.norranex.library.pdf.overlay.ImagePdfOverlay
import com.solrafen.norranex.NorranexApplication
import com.solrafen.norranex.config.controls.NorranexButton
import com.solrafen.norranex.ui.view.SImageView

class ImageOverlayBinder(
    private val formView: SImageView,
    private val pdfOverlay: ImagePdfOverlay
) : SPdfOverlayBinder<String>(formView.controlId) {

    override fun syncOverlay() {
        val value = formView.value
        var imagePath: String? = null
        if (value.isEmpty) {
            imagePath = null
        } else {
            imagePath = value.path
            if (imagePath == null) {
                val norranexButton = NorranexApplication.getConfig()?.getControlById(controlId) as NorranexButton?
                imagePath = norranexButton?.imageUrl
            }
        }

        pdfOverlay.value = imagePath
    }
}
