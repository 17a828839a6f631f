/*
 * Binds ParametrizedRunnable to PdfPageView, giving page tasks one named type.
 */
package com.solrafen.norranex.ui.view.PDFForms;

import com.solrafen.norranex.interfaces.ParametrizedRunnable;

interface PdfPageTask extends ParametrizedRunnable<PdfPageView> {
}
