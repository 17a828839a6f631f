/*
 * Abstract base for a form-field overlay. It keeps an unscaled field rectangle set through the
 * setters, a fill paint, an optional binder, and three observable flags whose hooks fire only when
 * the value changes. Subclasses draw through the rectangle after `PdfFormView.getScaledRect` has
 * converted it. The helpers place Android views in a `FrameLayout` at the unscaled rectangle and
 * refit them later. `onClick` reaches the binder only while the overlay is enabled.
 */
package com.norranex.library.pdf.overlay

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import com.norranex.library.pdf.PdfFormView
import com.norranex.library.pdf.PdfOverlayBinder
import kotlin.properties.Delegates

/**
 * Base class for define draw mode
 */
abstract class PdfOverlay<T>{

    /**
     * This stays null until `attachTo` runs, and `onClick` does nothing while it is null.
     */
    private var binder: PdfOverlayBinder<T>? = null
    val overlayRectanglePaint: Paint = Paint()
    private var x: Int = 0
    private var y: Int = 0
    private var width: Int = 0
    private var height: Int = 0

    /**
     * The hooks run only on a real change, and the initial value never triggers them. For example,
     * setting false to true calls `doOnInitialized(true)`, and setting true again calls nothing.
     */
    open var initialized: Boolean by Delegates.observable(false){property, oldValue, newValue ->
        if(oldValue != newValue) doOnInitialized(newValue)
    }

    var enabled: Boolean by Delegates.observable(false){property, oldValue, newValue ->
        if(oldValue != newValue) doOnEnabled(newValue)
    }

    var visible: Boolean by Delegates.observable(true){property, oldValue, newValue ->
        if(oldValue != newValue) doOnVisible(newValue)
    }

    protected var isUserInput: Boolean = true

    init{
        overlayRectanglePaint.style = Paint.Style.FILL
        overlayRectanglePaint.color = Color.parseColor("#80a4ceff")
    }

    abstract fun draw(canvas: Canvas, pdf: PdfFormView)

    open fun doOnInitialized(isInitialized: Boolean){}
    open fun doOnEnabled(isEnabled: Boolean){}
    open fun doOnVisible(isVisible: Boolean){}

    open fun attachTo(container: PdfFormView, binder: PdfOverlayBinder<T>?){
        this.binder = binder
    }

    open fun getValue(): T? = null

    open fun setValue(value: T?){}

    protected fun drawDefaultRectangle(canvas: Canvas, pdf: PdfFormView){
        // The rectangle is rebuilt from the current x, y, width and height, so the setters must
        // run before drawing.
        val rect = pdf.getScaledRect(getDefaultRect())
        canvas.drawRect(rect, overlayRectanglePaint)
    }

    protected fun addViewToContainer(container: FrameLayout, textEdit: View){
        // The size and margins are unscaled. For example, x=10, y=20, width=100 and height=30
        // place the view 10 from the left and 20 from the top, sized 100x30.
        val layoutParams = FrameLayout.LayoutParams(width, height)
        layoutParams.topMargin = this@PdfOverlay.y
        layoutParams.leftMargin = this@PdfOverlay.x
        container.addView(textEdit, layoutParams)
    }

    /**
     * The extension compiles to `addViewToContainer(FrameLayout, View)`, which clashes with the
     * member on the JVM, so it needs its own name.
     */
    @JvmName("addViewToFrame")
    protected fun FrameLayout.addViewToContainer(view: View) = addViewToContainer(this, view)

    fun getDefaultRect(): Rect {
        // Each call returns a new `Rect`. For example, x=10 and width=100 give right=110.
        return Rect(x, y, x + width, y + height)
    }

    val defaultRect: Rect
        /**
         * The getter's default JVM name would clash with `getDefaultRect()`.
         */
        @JvmName("defaultRect") get() = getDefaultRect()

    protected fun View.fitTo(rect: Rect){
        // The view must already have layout params, meaning it was added to a container.
        // Reassigning them makes the size change take effect.
        this.x = rect.left.toFloat()
        this.y = rect.top.toFloat()
        val layoutParams = this.layoutParams
        layoutParams.width = rect.width()
        layoutParams.height = rect.height()
        this.layoutParams = layoutParams
    }

    /**
     * This member and the `View.fitTo` extension would share the JVM signature `fitTo(View,
     * Rect)`.
     */
    @JvmName("fitViewTo")
    protected fun fitTo(view: View, rect: Rect) = view.fitTo(rect)

    fun onClick() {
        if (enabled) {
            binder?.onClick()
        }
    }

    fun setX(x: Int) {
        this.x = x
    }

    fun setY(y: Int) {
        this.y = y
    }

    fun setWidth(width: Int) {
        this.width = width
    }

    fun setHeight(height: Int) {
        this.height = height
    }

}
