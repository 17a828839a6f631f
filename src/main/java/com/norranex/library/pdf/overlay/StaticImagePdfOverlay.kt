/*
 * Draws a placeholder rectangle only while there is no image value. Then it calls `updateView` on
 * every draw, whatever the flags are.
 */
package com.norranex.library.pdf.overlay

import android.graphics.Canvas
import com.norranex.library.pdf.PdfFormView

class StaticImagePdfOverlay : ImagePdfOverlay(){

    override fun draw(canvas: Canvas, pdf: PdfFormView) {
        if(initialized && visible) {
            if(getValue() == null) {
                drawDefaultRectangle(canvas, pdf)
            }
        }
        updateView(canvas, pdf)
    }

}
