/*
 * Backs an editable PDF form field with an Android EditText laid over the page. attachTo creates
 * the hidden field and registers a change listener plus the replaceable formatter. The formatter,
 * inputType and gravity properties push later changes onto that view. Each draw repositions and
 * rescales the field from the current zoom, and each text change is reported to the binder as user
 * or programmatic input.
 */
package com.norranex.library.pdf.overlay

import android.graphics.Canvas
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.norranex.library.pdf.PdfFormView
import com.norranex.library.pdf.PdfOverlayBinder
import com.norranex.library.pdf.setVisible
import kotlin.properties.Delegates

class TextInputPdfOverlay : PdfOverlay<String>() {

    /**
     * Null until attachTo runs, so setting a property before attaching only stores the value.
     */
    var textEditView: EditText? = null
        private set

    override fun attachTo(container: PdfFormView, binder: PdfOverlayBinder<String>?) {
        super.attachTo(container, binder)

        val textEditView = EditText(container.context).apply {

            setPadding(0, 0, 0, 0)
            visibility = View.GONE
            background = null
            inputType = this@TextInputPdfOverlay.inputType
            gravity = this@TextInputPdfOverlay.gravity
        }

        container.addViewToContainer(textEditView)
        // Fires for typed text and for setValue alike; isUserInput tells the binder which one it
        // was.
        textEditView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                binder?.overlayDataUpdated(this@TextInputPdfOverlay, isUserInput)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Added after the binder listener, so the binder listener is called before the formatter
        // on each edit.
        textEditView.addTextChangedListener(formatter)

        this.textEditView = textEditView
    }

    /**
     * Starts as the no-op emptyWatcher, so there is always a listener to remove; assigning the
     * same instance again does nothing.
     */
    var formatter: TextWatcher by Delegates.observable(emptyWatcher) { _, old, new ->
        if (old != new) {
            textEditView?.removeTextChangedListener(old)
            textEditView?.addTextChangedListener(new)
        }
    }

    var inputType by Delegates.observable(EditorInfo.TYPE_CLASS_TEXT) { _, old, new ->
        if (old != new) textEditView?.inputType = new
    }


    var gravity: Int by Delegates.observable(Gravity.START or Gravity.CENTER_VERTICAL) { _, old, new ->
        if (old != new) textEditView?.gravity = new
    }

    override fun doOnInitialized(isInitialized: Boolean) {
        super.doOnInitialized(isInitialized)
        textEditView.setVisible(initialized)

    }

    private var fontSize: Float = 12f

    fun updateView(pdf: PdfFormView) {
        textEditView.setVisible(initialized && visible)
        textEditView?.let { textEditView ->
            fitTo(textEditView, pdf.getScaledAndMovedRect(defaultRect))

            // For example 12 × form zoom 2 × view zoom 1.5 gives 36 px text and 10 px side padding
            // (10.8 truncated), while top and bottom padding are kept.
            val fs = fontSize * pdf.zoom * pdf.pdfView.zoom
            val padding = (fs * 0.3).toInt()
            textEditView.setPadding(padding, textEditView.paddingTop, padding, textEditView.paddingBottom)
            textEditView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fs)
        }
    }

    override fun draw(canvas: Canvas, pdf: PdfFormView) {
        if (initialized && visible) {
            drawDefaultRectangle(canvas, pdf)
        }
        updateView(pdf)
    }

    override fun getValue() = textEditView?.text.toString()

    override fun setValue(value: String?) {
        // Cleared while setText runs so the change listener reports this update as programmatic,
        // then set to true again rather than to its earlier value.
        isUserInput = false
        textEditView?.run {
            setText(value)
            if(hasFocus()) {
                // Posted so the caret moves to the end after the text change is handled, and only
                // when the field has focus.
                post {
                    setSelection(length())
                }
            }
        }
        isUserInput = true
    }

    companion object {
        val emptyWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        }
    }
}
