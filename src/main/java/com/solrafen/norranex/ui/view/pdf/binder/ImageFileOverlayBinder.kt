/*
 * Picks an image and caption for a file-based form view's PDF overlay, then pushes them with
 * enabled state and visibility. The view's concrete type chooses the branch. Empty values get a
 * placeholder drawable reference, and filled values get the file path, thumbnail or preview.
 * Audio, video and document inputs also get a caption, and unrecognized view types fall back to
 * the configured button image.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import android.util.Log
import com.norranex.library.pdf.overlay.ImagePdfOverlay
import com.norranex_corp.time_reporting.R
import com.solrafen.norranex.NorranexApplication
import com.solrafen.norranex.getControlById
import com.solrafen.norranex.config.controls.CodeInput
import com.solrafen.norranex.config.controls.NorranexButton
import com.solrafen.norranex.ui.view.SAudioInputView
import com.solrafen.norranex.ui.view.SCodeInputView
import com.solrafen.norranex.ui.view.SDocumentInputView
import com.solrafen.norranex.ui.view.SImageInputView
import com.solrafen.norranex.ui.view.SLocationInputView
import com.solrafen.norranex.ui.view.SVideoInputView
import com.solrafen.norranex.ui.view.SView
import com.solrafen.norranex.values.SDocumentValue
import com.solrafen.norranex.values.SFileValue
import com.solrafen.norranex.values.SVideoValue

class ImageFileOverlayBinder(
    formView: SView<SFileValue>,
    private val imagePdfOverlay: ImagePdfOverlay
) : ClickableOverlayBinder<SFileValue>(formView, imagePdfOverlay) {

    override fun syncOverlay() {
        // Null when no branch finds a path, for example an empty value of an unrecognized view
        // type; the overlay then receives null.
        var imagePath: String? = null
        // Defaults to empty so that code, image and location inputs, and every empty value, get no
        // caption.
        var description = ""
        val value = formView.value
        if (formView is SAudioInputView) {
            if (value.isEmpty) {
                imagePath = "drawable://${R.drawable.ic_mic_black_72dp}"
            } else {
                imagePath = "drawable://${R.drawable.ic_play_circle_outline_black_72dp}"
                // Local recordings get a localized linked-file caption with the word audio filled
                // in, while a path starting with http, which also covers https, is shown as is; a
                // null path counts as local.
                description = if (!isHttpUrl(value.path)) formView.context.resources.getString(R.string.pdfLinkedFile, "audio") else value.path
            }
        } else if (formView is SVideoInputView) {
            if (value.isEmpty) {
                imagePath = "drawable://${R.drawable.ic_videocam_black_72dp}"
            } else {
                // Uses the video thumbnail when the value is an SVideoValue that has one,
                // otherwise the camera placeholder even though a video is present.
                imagePath = (value as? SVideoValue)?.thumbnail ?: "drawable://${R.drawable.ic_videocam_black_72dp}"
                description = if (!isHttpUrl(value.path)) formView.context.resources.getString(R.string.pdfLinkedFile, "video") else value.path
            }
        } else if (formView is SCodeInputView) {
            // The control config decides between the QR and barcode placeholder; a missing config
            // entry means barcode.
            val codeInput = getControlById(formView) as CodeInput?
            val qrCode = codeInput?.isQRCode ?: false
            if (value.isEmpty) {
                imagePath = if (qrCode) {
                    "drawable://${R.drawable.ic_qrcode_scan_black_72dp}"
                } else {
                    "drawable://${R.drawable.ic_barcode_scan_black_72dp}"
                }
            } else {
                imagePath = value.path
            }
        } else if (formView is SImageInputView) {
            if (value.isEmpty) {
                // Type 2 selects the drawing placeholder; 0, 1 and any other type use the photo
                // placeholder.
                when (formView.type) {
                    0 -> imagePath = "drawable://${R.drawable.ic_input_photo}"
                    1 -> imagePath = "drawable://${R.drawable.ic_input_photo}"
                    2 -> imagePath = "drawable://${R.drawable.ic_input_drawing}"
                    else -> imagePath = "drawable://${R.drawable.ic_input_photo}"

                }
            } else {
                imagePath = value.path
            }
        } else if (formView is SLocationInputView) {
            if (value.isEmpty) {
                imagePath = "drawable://${R.drawable.ic_location_black_72dp}"
            } else {
                imagePath = value.path
            }
        } else if (formView is SDocumentInputView) {
            if (value.isEmpty) {
                imagePath = "drawable://${formView.emptyDrawableRes}"
            } else {
                // Prefers the document preview image and falls back to the view's own empty
                // drawable when there is none.
                imagePath = (value as? SDocumentValue)?.previewPath ?: "drawable://${formView.emptyDrawableRes}"
                description = if (!isHttpUrl(value.path)) formView.context.resources.getString(R.string.pdfLinkedFile, "document") else value.path
            }
        } else {
            if (value.isEmpty) {
                imagePath = null
            } else {
                var controlImagePath = value.path
                // A non-empty value without a path takes its image from the control's configured
                // button image URL, looked up by controlId in the application config; without a
                // config the result stays null.
                if (controlImagePath == null) {
                    val norranexButton = NorranexApplication.getConfig()?.getControlById(controlId) as NorranexButton?
                    controlImagePath = norranexButton?.imageUrl
                }
                imagePath = controlImagePath
            }
        }

        Log.d("PDF", "$imagePath $description")

        imagePdfOverlay.isEnabled = formView.isViewEnabled
        imagePdfOverlay.isVisible = formView.isVisible
        imagePdfOverlay.description = description
        imagePdfOverlay.value = imagePath
    }

    private fun isHttpUrl(s: String?): Boolean {
        return s?.startsWith("http") ?: false
    }
}
