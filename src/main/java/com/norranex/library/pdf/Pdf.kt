/*
 * Holds the shared colours for form overlays and View extensions that toggle visibility. Hiding
 * uses GONE, so hidden views give up their layout space, and null views are skipped.
 */
package com.norranex.library.pdf

import android.graphics.Color
import android.view.View

object Pdf {
    val LABEL_COLOR = Color.parseColor("#333333")
    val FIELD_TEXT_COLOR = Color.parseColor("#37414C")

}

fun View?.setVisible(visible: Boolean) {
    if (visible) {
        this?.visibility = View.VISIBLE
    } else {
        this?.visibility = View.GONE
    }
}

fun Collection<View?>.setVisible(visible: Boolean) {
    for (view in this) {
        view.setVisible(visible)
    }
}
