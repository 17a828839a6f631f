package com.solrafen.norranex.ui.view;

import android.view.View;

/**
 * The click listener the views of this package implement (SCustomButtonView): the view's own
 * {@link View.OnClickListener}, so that such a view can be its own click listener.
 */
public interface OnClickListener extends View.OnClickListener {
}
