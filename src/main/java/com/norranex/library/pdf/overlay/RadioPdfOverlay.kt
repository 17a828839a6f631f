/*
 * Draws a radio button as a circle inside a square centred in the scaled field rectangle, adding
 * an inner dot when `checked` is set. It uses the `paint` and `checked` inherited from
 * `CheckboxPdfOverlay`.
 */
package com.norranex.library.pdf.overlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.norranex.library.pdf.PdfFormView

class RadioPdfOverlay: CheckboxPdfOverlay(){

    override fun draw(canvas: Canvas, pdf: PdfFormView) {
        if(initialized && visible) {
            val rect = pdf.getScaledRect(getDefaultRect())

            // The save and restore pair undoes the translate below.
            canvas.save()

            // The square's side is the shorter edge. For example, a 200x100 rectangle gives a side
            // of 100.
            val scale = Math.min(rect.width(), rect.height())

            canvas.translate(rect.centerX() - scale / 2f, rect.centerY() - scale / 2f)

            //Scale 0..100
            val s = scale / 100f

            val srcRect = RectF(0f, 0f, scale.toFloat(), scale.toFloat())
            val rectD = RectF(srcRect)

            //Draw circle
            rectD.inset(4 * s, 4 * s)

            canvas.drawCircle(rectD.centerX(), rectD.centerY(), rectD.width() / 2f, overlayRectanglePaint)

            if(checked) {
                paint.style = Paint.Style.FILL
                canvas.drawCircle(rectD.centerX(), rectD.centerY(), 31 * s, paint)
            }

            canvas.restore()
        }
    }
}
