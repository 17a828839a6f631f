/*
 * Draws the text-button overlay first, then adds a filled downward triangle near its right edge.
 * The arrow is sized from 18 dp times the PDF zoom, so it grows with the page.
 */
package com.norranex.library.pdf.overlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.TypedValue
import com.norranex.library.pdf.Pdf
import com.norranex.library.pdf.PdfFormView

class DropdownPdfOverlay : TextButtonPdfOverlay() {
    private val arrowPaint = Paint().apply {
        style = Paint.Style.FILL
        color = Pdf.FIELD_TEXT_COLOR
        isAntiAlias = true
    }

    override fun draw(canvas: Canvas, pdf: PdfFormView) {
        super.draw(canvas, pdf)
        if (initialized && visible) {
            val rect = pdf.getScaledRect(defaultRect)

            canvas.save()

            val displayMetrics = pdf.context.resources.displayMetrics

            // At density 2 and PDF zoom 1.5, 18 dp is 36 px and the offset is 54. The arrow box
            // then starts 54 px left of the right edge and 27 px above the centre.
            val mLeftOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, displayMetrics) * pdf.pdfView.zoom
            canvas.translate(rect.right - mLeftOffset, rect.centerY() - mLeftOffset / 2)
            val arrowScale = mLeftOffset / 100f
            // The triangle's corners sit on a 100-unit grid scaled by offset/100, and filling
            // closes the path back to the first point.
            val arrow = Path().apply {
                moveTo(28f * arrowScale, 36f * arrowScale)
                lineTo(69f * arrowScale, 36f * arrowScale)
                lineTo(48f * arrowScale, 63f * arrowScale)
            }
            canvas.drawPath(arrow, arrowPaint)

            canvas.restore()
        }

    }
}
