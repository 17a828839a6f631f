/*
 * Shows a read-only label over a PDF form field using an Android TextView. attachTo creates the
 * hidden view, and each draw resizes, recolours and rescales it from the current zoom while the
 * overlay is initialized and visible. No rectangle is drawn for this overlay.
 */
package com.norranex.library.pdf.overlay

import android.graphics.Canvas
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.norranex.library.pdf.Pdf
import com.norranex.library.pdf.PdfFormView
import com.norranex.library.pdf.PdfOverlayBinder
import com.norranex.library.pdf.setVisible

open class TextPdfOverlay() : PdfOverlay<String>() {

    internal var textView: TextView? = null
        private set

    override fun attachTo(container: PdfFormView, binder: PdfOverlayBinder<String>?) {
        super.attachTo(container, binder)

        // Text that overflows the fitted rectangle is cut with an ellipsis at the end.
        val textView = TextView(container.context).apply {

            visibility = View.GONE
            setPadding(0, 0, 0, 0)
            setTextColor(fontColor)
            background = null
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_VERTICAL
        }

        container.addViewToContainer(textView)
        this.textView = textView
    }


    override fun doOnInitialized(isInitialized: Boolean) {
        textView.setVisible(isInitialized)
    }


    fun updateView(pdf: PdfFormView) {
        textView.setVisible(initialized && visible)

        // Layout, colour and size are refreshed only while the label is shown, and a hidden label
        // keeps its last values.
        if(initialized && visible) {

            textView?.let { textView->
                textView.visibility = View.VISIBLE

                fitTo(textView, pdf.getScaledAndMovedRect(defaultRect))
                textView.setTextColor(fontColor)
                // For example 12 × 2 × 1.5 gives 36 px, with no padding added.
                val fs = fontSize * pdf.zoom * pdf.pdfView.zoom
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fs)
            }
        }
    }

    override fun draw(canvas: Canvas, pdf: PdfFormView) {
        updateView(pdf)
    }

    /**
     * Both are read on every updateView, so changes take effect on the next draw.
     */
    var fontSize = 12f
    var fontColor = Pdf.LABEL_COLOR

    override fun getValue(): String? = textView?.text.toString()

    override fun setValue(value: String?) {
        isUserInput = false
        textView?.run {
            text = value
        }
        isUserInput = true
    }

}
