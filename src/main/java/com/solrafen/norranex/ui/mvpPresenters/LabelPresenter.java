/*
 * Contract for label presenters: holding and showing a value, exposing control id and frame.
 */
package com.solrafen.norranex.ui.mvpPresenters;

import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.values.SValue;

public interface LabelPresenter extends NorranexPresenter{

    void setValue(SValue value);
    SValue getValue();
    String getControlId();
    NorranexFrame getFrame();
}
