/*
 * Stacks a form view and a PDF form view at full size in one frame, and scrolls or re-lays out the
 * form view. Smooth scrolling, the scroll position and relayout apply only when the form view is a
 * NestedScrollView.
 */
package com.solrafen.norranex.ui.view.form

import android.content.Context
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.widget.FrameLayout
import com.solrafen.norranex.ui.view.pdf.NorranexPdfFormView

class FormLayout(context: Context) : FrameLayout(context) {


    var formView: View? = null
        set(value) {
            field = value
            addView(value, 0, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }

    var pdfView: NorranexPdfFormView? = null
        set(value) {
            field = value
            // Index 1 needs a child already present, so formView must be set first, and the PDF
            // view then draws above it.
            addView(value, 1, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }

    fun refreshFormLayout() {
        val nestedScrollView = formView as? NestedScrollView
        nestedScrollView?.let {
            if (it.childCount > 0) {
                it.getChildAt(0).requestLayout()
            }
        }
    }

    fun getFormScrollY(): Int {
        val nestedScrollView = formView as? NestedScrollView
        return nestedScrollView?.scrollY ?: 0
    }

    fun scrollFormToY(y: Int) {
        val nestedScrollView = formView as? NestedScrollView
        nestedScrollView?.let {
            it.smoothScrollTo(0, y)
            return
        }
        // A form view that is not a NestedScrollView jumps to the position without animation.
        formView?.scrollTo(0, y)
    }
}
