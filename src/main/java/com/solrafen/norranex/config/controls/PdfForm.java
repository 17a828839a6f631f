/*
 * Contract for a form exposing a PDF template string and a view-as-PDF flag.
 */
package com.solrafen.norranex.config.controls;

public interface PdfForm {

    String getPdfTemplate();

    boolean isViewAsPdf();

}
