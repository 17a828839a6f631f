/*
 * Draws a checkbox as a square border, sized to the shorter side of the scaled field and centred
 * in it, and fills a tick inside it when checked. The tick is defined once in a shared 100-unit
 * template. Each draw scales the template into a reused path, so the shared template is never
 * changed. A null value unchecks the box.
 */
package com.norranex.library.pdf.overlay

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import com.norranex.library.pdf.Pdf
import com.norranex.library.pdf.PdfFormView
import kotlin.math.min

open class CheckboxPdfOverlay : PdfOverlay<Boolean>() {
    var checked: Boolean = false
        private set

    override fun setValue(value: Boolean?) {
        checked = value ?: false
    }

    companion object {
        // Paths ratio is 100
        val arrowPath = Path().apply {
            moveTo(42.7f, 76.6f)
            cubicTo(41.3f, 76.6f, 39.8f, 76f, 38.8f, 74.9f)
            lineTo(20.300001f, 56.600002f)
            cubicTo(18.1f, 54.4f, 18.1f, 50.9f, 20.300001f, 48.7f)
            cubicTo(22.500002f, 46.5f, 26.000002f, 46.5f, 28.2f, 48.7f)
            lineTo(42.600002f, 63.100002f)
            lineTo(76.200005f, 29.5f)
            cubicTo(78.4f, 27.3f, 81.9f, 27.3f, 84.100006f, 29.5f)
            cubicTo(86.30001f, 31.7f, 86.3f, 35.2f, 84.100006f, 37.4f)
            lineTo(46.600002f, 74.9f)
            cubicTo(45.600002f, 75.9f, 44.100002f, 76.6f, 42.7f, 76.6f)
        }


    }

    private val scaleMatrix = Matrix()
    val paint = Paint().apply {
        color = Pdf.FIELD_TEXT_COLOR
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        isAntiAlias = true
    }
    /**
     * Each instance works from its own copy of the shared template.
     */
    private val path = Path(arrowPath)
    private val scaledPath = Path(path)

    override fun draw(canvas: Canvas, pdf: PdfFormView) {
        if (initialized && visible) {
            val rect = pdf.getScaledRect(defaultRect)
            // A 60×40 field gives a 40-pixel square.
            val rectSize = min(rect.width(), rect.height())

            canvas.save()
            // For a field at (0,0,60,40), this translates to (10,0), so the square is centred
            // horizontally.
            canvas.translate(rect.centerX() - rectSize / 2f, rect.centerY() - rectSize / 2f)
            // Draw checkbox border
            val screenRect = RectF(0f, 0f, rectSize.toFloat(), rectSize.toFloat())
            canvas.drawRect(screenRect, overlayRectanglePaint)

            if (checked) {
                scaleMatrix.reset()
                scaledPath.reset()
                // With a 40-pixel square the scale is 0.4, so the tick's start point (42.7,76.6)
                // lands at (17.08,30.64).
                val scale = rectSize / 100f
                scaleMatrix.setScale(scale, scale)
                paint.style = Paint.Style.FILL
                path.transform(scaleMatrix, scaledPath)
                canvas.drawPath(scaledPath, paint)
            }

            // Undoes the translation so the overlays drawn afterwards are not shifted.
            canvas.restore()
        }
    }

}
