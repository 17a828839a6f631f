/*
 * Draws a filled rectangle, black unless recoloured, over the overlay's scaled area once the page
 * has loaded and the overlay is visible. It holds no value, so its type argument is Unit.
 */
package com.norranex.library.pdf.overlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.norranex.library.pdf.PdfFormView

class BreakerPdfOverlay : PdfOverlay<Unit>() {

    private val paint = Paint().apply {
        style = Paint.Style.FILL
        color = Color.BLACK
    }

    fun setColor(value: Int) {
        paint.color = value
    }

    var color: Int
        /**
         * The accessors get different JVM names because a generated setColor(Int) would clash with
         * the function above.
         */
        @JvmName("getPaintColor") get() = paint.color
        @JvmName("setPaintColor") set(value) = setColor(value)

    override fun draw(canvas: Canvas, pdf: PdfFormView) {
        if (initialized && visible) {
            val rect = pdf.getScaledRect(defaultRect)
            canvas.drawRect(rect, paint)
        }
    }

}
