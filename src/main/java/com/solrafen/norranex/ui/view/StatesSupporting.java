/*
 * Declares the two button states, positive and negative, shared by implementers.
 */
package com.solrafen.norranex.ui.view;

public interface StatesSupporting {
    enum ButtonState {POSITIVE, NEGATIVE}
}
