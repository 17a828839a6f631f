/*
 * A text overlay using the field text color. It draws the default rectangle after the parent's
 * drawing and sets horizontal padding to 30% of the zoomed font size.
 */
package com.norranex.library.pdf.overlay

import android.graphics.Canvas
import com.norranex.library.pdf.Pdf
import com.norranex.library.pdf.PdfFormView

open class TextButtonPdfOverlay: TextPdfOverlay(){

    init {
        fontColor = Pdf.FIELD_TEXT_COLOR
    }
    override fun draw(canvas: Canvas, pdf: PdfFormView) {
        super.draw(canvas, pdf)
        if(initialized && visible){
            drawDefaultRectangle(canvas, pdf)
            val textViewF = textView
            if (textViewF != null) {
                // For example, font size 10 with zooms of 2 and 1.5 gives 30, so the padding is 9.
                // Top and bottom padding are kept as they are.
                val fontSpacing = fontSize * pdf.zoom * pdf.pdfView.zoom
                val padding = (0.3 * (fontSpacing.toInt())).toInt()
                textViewF.setPadding(padding, textViewF.paddingTop, padding, textViewF.paddingBottom)
            }
        }
    }
}
