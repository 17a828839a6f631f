/*
 * Shows an image on a PDF form, with an optional description text over it. attachTo must run
 * first: it creates the image and text views and adds them to the container. setValue loads the
 * image for a changed path. Each draw pass places both views on the overlay's rectangle, scaled
 * and moved by the form view, or hides them.
 */
package com.norranex.library.pdf.overlay

import android.graphics.Canvas
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.nostra13.universalimageloader.core.ImageLoader
import com.norranex.library.pdf.PdfFormView
import com.norranex.library.pdf.PdfOverlayBinder
import com.norranex.library.pdf.setVisible

open class ImagePdfOverlay : PdfOverlay<String>() {

    private var imageView: ImageView? = null
    private var textView: TextView? = null

    /**
     * A drawable-scheme URI carries a numeric resource id as its host; any other path is passed to
     * ImageLoader.
     */
    private var path: String? = null

    /**
     * Text size in pixels at zoom 1, scaled in updateView.
     */
    private var fontSize = 12f

    var description: String = ""

    override fun getValue(): String? {
        return path
    }

    override fun setValue(value: String?) {
        // A null value only clears path; the old image stays until updateView hides the view for a
        // null path.
        if (value == null) {
            path = null
        } else if (path != value) {
            path = value
            imageView?.apply {
                val uri = Uri.parse(path)
                if (uri?.scheme?.startsWith("drawable") == true) {
                    // A non-numeric host falls back to resource id 0.
                    setImageResource(uri.host.toIntOrNull() ?: 0)
                } else {
                    ImageLoader.getInstance().displayImage(path, this)
                }
            }
        }
    }

    override fun draw(canvas: Canvas, pdf: PdfFormView) {
        if (initialized && visible) {
            drawDefaultRectangle(canvas, pdf)
        }
        // Runs even when not initialized or not visible, so updateView can hide the views.
        updateView(canvas, pdf)
    }

    protected fun updateView(canvas: Canvas, pdf: PdfFormView) {
        if (initialized && visible) {
            val rect = pdf.getScaledAndMovedRect(defaultRect)
            imageView?.apply {
                if (path == null || path!!.isBlank()) {
                    visibility = View.GONE
                } else {
                    // Dims the image to 20% opacity whenever a description is drawn over it.
                    alpha = if (description.isNotBlank()) 0.2f else 1f
                    visibility = View.VISIBLE
                    fitTo(this, rect)
                }
            }
            textView?.apply {
                text = description
                visibility = View.VISIBLE
                // Example: 12 * form zoom 1.5 * page zoom 2 = 36 px.
                setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize * pdf.zoom * pdf.pdfView.zoom)
                fitTo(this, rect)
            }
        } else {
            setOf<View?>(imageView, textView).setVisible(false)
        }
    }

    override fun attachTo(container: PdfFormView, binder: PdfOverlayBinder<String>?) {
        super.attachTo(container, binder)
        imageView = ImageView(container.context).apply {
            // Stays hidden until updateView finds a non-blank path.
            visibility = View.GONE
            addViewToContainer(container, this)
        }

        textView = TextView(container.context).apply {
            gravity = Gravity.CENTER
            addViewToContainer(container, this)
        }
    }

}
