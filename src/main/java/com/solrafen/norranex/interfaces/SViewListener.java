package com.solrafen.norranex.interfaces;

import com.solrafen.norranex.ui.view.SView;

/**
 * Told when the value of a view changes.
 */
public interface SViewListener {

    /**
     * Listener of a view that has no one to tell.
     */
    SViewListener DUMMY = new SViewListener() {
        @Override
        public boolean wantReceive() {
            return false;
        }

        @Override
        public void onValueChanged(SView view) {
        }
    };

    /**
     * @return true when the listener wants to be told of changes now
     */
    boolean wantReceive();

    void onValueChanged(SView view);
}
