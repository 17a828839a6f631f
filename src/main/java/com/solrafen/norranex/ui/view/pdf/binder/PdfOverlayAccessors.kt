package com.solrafen.norranex.ui.view.pdf.binder

import android.text.TextWatcher
import com.norranex.library.pdf.overlay.PdfOverlay
import com.norranex.library.pdf.overlay.TextInputPdfOverlay

// The binders set the overlay state as isEnabled, isVisible, value and setFormatter(...);
// the overlays keep it in enabled, visible, getValue()/setValue() and formatter.

var PdfOverlay<*>.isEnabled: Boolean
    get() = enabled
    set(value) {
        enabled = value
    }

var PdfOverlay<*>.isVisible: Boolean
    get() = visible
    set(value) {
        visible = value
    }

var <T> PdfOverlay<T>.value: T?
    get() = getValue()
    set(value) = setValue(value)

fun TextInputPdfOverlay.setFormatter(formatter: TextWatcher) {
    this.formatter = formatter
}
