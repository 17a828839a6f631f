/*
 * Declares a view that takes a UserInputListener through one setter.
 */
package com.solrafen.norranex.ui.view;

import com.solrafen.norranex.ui.listeners.UserInputListener;

public interface SCanBeChanged {

    void setUserInputListener(UserInputListener userInputListener);

}
