/*
 * Hosts a full-size CustomPdfView that loads one page from a stream and draws every registered
 * overlay on the page layer each time the PDF view renders. The load callback marks only the
 * overlays registered at that moment as initialized, so overlays must be added before loading
 * completes or they stay undrawn. Touches are inspected before children see them: a DOWN and an UP
 * on the same visible, enabled overlay less than 200 ms apart calls its onClick, and the event
 * still goes on to the PDF view. An overlay's defaultRect is mapped to the screen by scaling it
 * with both the PDF zoom and this view's zoom, then shifting it by the PDF scroll offsets.
 */
package com.norranex.library.pdf

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.widget.FrameLayout
import com.github.barteksc.pdfviewer.listener.OnDrawListener
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener
import com.norranex.library.pdf.overlay.PdfOverlay
import java.io.InputStream

/**
 * PdfFormView centralizes interaction with overlays and pdf document
 */
open class PdfFormView(context: Context) : FrameLayout(context) {

    val pdfView: CustomPdfView = CustomPdfView(context)

    /**
     * Set on a DOWN that hits an overlay and cleared only when a click fires, so a stale target
     * can linger until the next DOWN on an overlay.
     */
    private var clickedOverlay: PdfOverlay<*>? = null
    private var clickTime: Long = 0

    private val overlays = mutableListOf<PdfOverlay<*>>()

    /**
     * Reference page width for overlay coordinates. Only width affects zoom, but both must be set
     * or zoom stays at 1.
     */
    var width: Int? = null
    var height: Int? = null

    init {
        addView(pdfView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun redraw() {
        pdfView.invalidate()
    }

    /**
     * The overlay is attached to this view and its binder before being listed for drawing and hit
     * testing.
     */
    fun <C, T : PdfOverlay<C>, D: PdfOverlayBinder<C>> addOverlay(overlay: T, binder: D) {
        overlay.attachTo(this, binder)
        overlays.add(overlay)
    }

    fun loadPage(stream: InputStream, page: Int) {
        pdfView.fromStream(stream)
            .onDraw(object : OnDrawListener {
                override fun onLayerDrawn(canvas: Canvas, pageWidth: Float, pageHeight: Float, displayedPage: Int) {
                    drawPdfOverlays(canvas, pageWidth, pageHeight)
                }
            })
            .pages(page)
            .defaultPage(page)
            .onLoad(object : OnLoadCompleteListener {
                override fun loadComplete(nbPages: Int) {
                    for (overlay in overlays) {
                        overlay.initialized = true
                    }
                }
            })
            .load()

    }

    private fun drawPdfOverlays(
        canvas: Canvas,
        pageWidth: Float,
        pageHeight: Float
    ) {
        // A default Paint strokes in black, so this outlines the page bounds.
        val paint = Paint()
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        val documentBorderRect = RectF(0f, 0f, pageWidth, pageHeight)
        canvas.drawRect(documentBorderRect, paint)

        for (overlay in overlays) {
            overlay.draw(canvas, this)
        }
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val targetOverlay = getTargetOverlay(event)
                if (targetOverlay != null) {
                    // Keeps parents such as scroll containers from taking over a gesture that may
                    // become an overlay click.
                    requestDisallowInterceptTouchEvent(true)
                    clickTime = System.currentTimeMillis()
                    clickedOverlay = targetOverlay
                }
            }
            MotionEvent.ACTION_UP -> {
                val targetOverlay = getTargetOverlay(event)
                // For example, a DOWN at 1000 ms and an UP at 1150 ms fires the click, while an UP
                // at 1250 ms does not.
                if (clickedOverlay != null && clickedOverlay == targetOverlay && System.currentTimeMillis() - clickTime < 200) {
                    clickedOverlay!!.onClick()
                    clickTime = 0
                    clickedOverlay = null
                }

                // Released on every UP, whether or not a click fired.
                requestDisallowInterceptTouchEvent(false)
            }
        }

        return super.dispatchTouchEvent(event)
    }

    private fun getTargetOverlay(event: MotionEvent): PdfOverlay<*>? {
        // Overlays are checked in the order they were added, so where overlays overlap, the
        // earliest one wins.
        val dest = overlays.filter { it.visible && it.enabled }
        for (i in dest) {
            val rect = getScaledRect(i.defaultRect)
            rect.offset(pdfView.currentXOffset.toInt(), pdfView.currentYOffset.toInt())
            if (rect.contains(event.x.toInt(), event.y.toInt())) {
                return i
            }
        }
        return null
    }

    fun getScaledRect(rect: Rect): Rect {
        // zoom factor that shrinks or stretches pdf into view port
        val zoom = this.zoom

        // Scales by the PDF zoom first and then by this view's zoom, truncating after each step.
        return rect.zoom(pdfView.zoom).zoom(zoom)
    }

    val zoom: Float
        get() {
            var zoom = 1f

            if (width != null && height != null) {
                // For example, an optimal page width of 1080 with width 540 gives a zoom of 2.
                zoom = pdfView.optimalPageWidth / width!!.toFloat()
            }
            return zoom
        }

    fun getScaledAndMovedRect(rect: Rect): Rect {
        return getScaledRect(rect).apply {
            offset(pdfView.currentXOffset.toInt(), pdfView.currentYOffset.toInt())
        }
    }

}
