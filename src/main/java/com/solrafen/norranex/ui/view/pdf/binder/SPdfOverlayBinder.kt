/*
 * Gives every binder the controlId of the form control it mirrors.
 */
package com.solrafen.norranex.ui.view.pdf.binder

import com.norranex.library.pdf.PdfOverlayBinder

abstract class SPdfOverlayBinder<T>(val controlId: String) : PdfOverlayBinder<T>
