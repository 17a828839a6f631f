package com.solrafen.norranex.interfaces;

import com.solrafen.norranex.ui.view.SView;

/**
 * A view that has a label linked to it (the control's linkedControlId).
 */
public interface HasLinkedLabel {

    void setLinkedLabel(SView linkedLabel);
}
