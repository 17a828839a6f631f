/*
 * Contract for a control that can supply a NorranexFrame through getPdfFrame.
 */
package com.solrafen.norranex.config.controls;

public interface PdfControl {

    NorranexFrame getPdfFrame();

}
