package com.solrafen.norranex.ui.mvpView;

import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.ui.mvpPresenters.TrackingPresenter;

/**
 * The view side of a start/stop geotracking button. Refreshing it asks the presenter for the tracking state.
 */
public interface TrackingViewContract extends Refreshable {

    void setPresenter(TrackingPresenter presenter);

    boolean isVisible();

    boolean isEnabled();

    void setText(String text);

    void setIcon(String path);

    /**
     * Shows the icon and puts the label into the linked label.
     */
    void setIcon(String path, String label);

    /**
     * @param hidden false hides the button (the presenter passes its visibility)
     */
    void setHidden(boolean hidden);

    /**
     * @param disabled false disables the button (the presenter passes its enabled state)
     */
    void setDisabled(boolean disabled);
}
