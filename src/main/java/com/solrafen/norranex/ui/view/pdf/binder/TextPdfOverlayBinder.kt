/*
 * Connects a text input form view to an editable text PDF overlay both ways: syncing writes the
 * view's text, phone-formatted for PHONE fields, and user edits are written back into the view's
 * value.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import android.os.Build
import android.telephony.PhoneNumberFormattingTextWatcher
import android.telephony.PhoneNumberUtils
import com.norranex.library.pdf.overlay.PdfOverlay
import com.norranex.library.pdf.overlay.TextInputPdfOverlay
import com.solrafen.norranex.config.controls.DataType
import com.solrafen.norranex.ui.view.STextInputView
import org.apache.commons.lang3.StringUtils
import java.util.Locale

class TextPdfOverlayBinder(
    private val formView: STextInputView,
    private val overlay: TextInputPdfOverlay
) : SPdfOverlayBinder<String>(formView.controlId) {

    override fun syncOverlay() {
        val textValue = formView.value.textValue
        if (formView.dataType == DataType.PHONE) {
            val number = formatPhoneNumber(textValue)
            overlay.setValue(number)
        } else {
            overlay.setValue(textValue)
        }
    }

    private fun formatPhoneNumber(input: String): String? {

        var formatted: String? = input
        // Inputs of three characters or fewer, e.g. 123, stay as typed; longer ones are formatted,
        // by locale country from API 21, and may come back null.
        if (input.length > 3) {
            if (Build.VERSION.SDK_INT >= 21) {
                formatted = PhoneNumberUtils.formatNumber(input, Locale.getDefault().country)
            } else {
                formatted = PhoneNumberUtils.formatNumber(input)
            }
        }
        return formatted
    }

    override fun overlayDataUpdated(overlay: PdfOverlay<String>, isUser: Boolean) {
        // Only user edits are written back. Blank text, null or whitespace, marks the value empty
        // and keeps its old text, so the non-null assertion below only runs on non-blank text.
        if (isUser) {
            val value = formView.value
            val overlayValue = overlay.value
            if (StringUtils.isBlank(overlayValue)) {
                value.setEmpty(true)
            } else {
                value.setEmpty(false)
                value.textValue = overlayValue!!
            }
            formView.setValue(value)
        }
    }

    fun afterCreate() {
        if (formView.dataType == DataType.PHONE) {
            overlay.setFormatter(PhoneNumberFormattingTextWatcher())
        }
    }
}
