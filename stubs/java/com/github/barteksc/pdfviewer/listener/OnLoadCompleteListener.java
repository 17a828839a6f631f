// Stand-in for AndroidPdfViewer's OnLoadCompleteListener (com.github.barteksc.pdfviewer, not served).
package com.github.barteksc.pdfviewer.listener;

public interface OnLoadCompleteListener {

    void loadComplete(int nbPages);
}
