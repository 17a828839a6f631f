package com.solrafen.norranex.ui.view;

import android.view.KeyEvent;

/**
 * Told of a key event before the input method gets it (for example Back while the keyboard is shown),
 * see {@link SEditTextView#setKeyPreImeListener(KeyPreImeListener)}.
 */
public interface KeyPreImeListener {

    void onKeyPreIme(int keyCode, KeyEvent event);
}
