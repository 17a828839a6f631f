/*
 * Declares a view that accepts an SButtonListener through one setter method.
 */
package com.solrafen.norranex.ui.view;

public interface SClickable {
    void setSButtonClickListener(SButtonListener listener);
}
