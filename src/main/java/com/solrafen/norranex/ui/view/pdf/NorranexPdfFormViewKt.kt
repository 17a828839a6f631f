/*
 * Copies frame bounds onto PDF overlays and checks whether a control can be shown as a PDF form.
 */
@file:JvmName("NorranexPdfFormViewKt")

package com.solrafen.norranex.ui.view.pdf

import com.norranex.library.pdf.overlay.PdfOverlay
import com.solrafen.norranex.config.controls.Control
import com.solrafen.norranex.config.controls.PdfForm
import com.solrafen.norranex.config.controls.NorranexFrame

import org.apache.commons.lang3.StringUtils

/**
 * The frame's left and top become the overlay's x and y, and each value is converted with toInt.
 */
fun PdfOverlay<*>.setFrame(frame: NorranexFrame) {
    this.x = frame.left.toInt()
    this.y = frame.top.toInt()
    this.width = frame.width.toInt()
    this.height = frame.height.toInt()
}

/**
 * The smart cast lets isViewAsPdf and pdfTemplate be read, and a whitespace-only template fails
 * the check.
 */
fun Control.canDisplayAsPdfForm() = this is PdfForm && isViewAsPdf && StringUtils.isNotBlank(pdfTemplate)
