package com.solrafen.norranex.ui.view;

import android.view.View;

/**
 * Shows or hides an error state and exposes its view.
 */
public interface InstructionsPresenter {

    void showError();
    void hideError();
    View getView();
}
