package com.solrafen.norranex.ui.view.pdf

import com.norranex.library.pdf.overlay.PdfOverlay

// setFrame places an overlay through x, y, width and height; the overlay keeps them private
// behind setX/setY/setWidth/setHeight and getDefaultRect().

var PdfOverlay<*>.x: Int
    get() = getDefaultRect().left
    set(value) = setX(value)

var PdfOverlay<*>.y: Int
    get() = getDefaultRect().top
    set(value) = setY(value)

var PdfOverlay<*>.width: Int
    get() = getDefaultRect().width()
    set(value) = setWidth(value)

var PdfOverlay<*>.height: Int
    get() = getDefaultRect().height()
    set(value) = setHeight(value)
