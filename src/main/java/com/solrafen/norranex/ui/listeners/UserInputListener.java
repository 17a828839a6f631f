/*
 * Callback fired when the user enters input; it carries no input data.
 */
package com.solrafen.norranex.ui.listeners;

public interface UserInputListener {
    void onUserInput();
}
