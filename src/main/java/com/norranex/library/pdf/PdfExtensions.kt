/*
 * Scales a Rect by a factor, truncating each value to Int. The width and height are scaled rather
 * than the right and bottom, so (10,20,30,40) at 1.5 gives (15,30,45,60).
 */
package com.norranex.library.pdf

import android.graphics.Rect

fun Rect.zoom(zoom: Float) : Rect {
    val left = (left * zoom).toInt()
    val top = (top * zoom).toInt()
    val width = (width() * zoom).toInt()
    val height = (height() * zoom).toInt()
    return Rect(left, top, left + width, top + height)
}
