/*
 * Declares the contract for a control view: a typed SValue it displays, the NorranexFrame it
 * occupies, its control id, enabled and visibility state, and a listener hook.
 */
package com.solrafen.norranex.ui.view;

import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.values.SValue;

public interface SView<T extends SValue> {
    NorranexFrame getFrame();

    void setFrame(NorranexFrame frame);

    boolean isVisible();

    T getValue();

    void setValue(T value);

    String getControlId();

    void setControlId(String controlId);

    void setSViewListener(SViewListener sViewListener);

    boolean isViewEnabled();

    void setViewEnabled(boolean isEnabled);

    void setVisible(boolean isVisible);
}
