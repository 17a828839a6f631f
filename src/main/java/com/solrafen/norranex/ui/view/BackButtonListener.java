package com.solrafen.norranex.ui.view;

public interface BackButtonListener {
    /**
     *
     * @return if this method return false, then BackButton processed by default way(pop form from stack and go to back), otherwise it`s not processed anything later
     */
    boolean onBackButtonPressed();
}
