/*
 * A tracking button view that passes visibility, enablement, refresh and window attach and detach
 * events to a TrackingPresenter. External setVisible and setEnabled calls are first recorded in
 * the presenter, and then the presenter's resulting state is applied. setPresenter must run before
 * any of these calls, because the presenter field is used without a null check.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;

import com.solrafen.norranex.config.controls.StopTrackingButton;
import com.solrafen.norranex.ui.mvpPresenters.TrackingPresenter;
import com.solrafen.norranex.ui.mvpView.TrackingViewContract;
import com.solrafen.norranex.values.SImageValue;
import com.solrafen.norranex.values.SValue;

public class STrackingButtonViewContract extends SCustomButtonView<SImageValue, StopTrackingButton> implements TrackingViewContract {
    private TrackingPresenter trackingPresenter;

    public STrackingButtonViewContract(Context context, StopTrackingButton frame) {
        super(context, frame);
    }

    public void setPresenter(TrackingPresenter presenter) {
        trackingPresenter = presenter;
    }

    @Override
    public void setText(String text) {
        super.setText(text);
    }

    @Override
    public void setIcon(String path) {
        super.setIcon(path);
    }

    @Override
    public void setIcon(String path, String label) {
        // Writes the label into the linked label's current value and re-applies it; nothing
        // happens when there is no linked label.
        super.setIcon(path);
        SView linkedLabel = getLinkedLabel();

        if (linkedLabel != null) {
            SValue labelVal = linkedLabel.getValue();
            labelVal.setTextValue(label);
            linkedLabel.setValue(labelVal);
        }

    }

    @Override
    public void refresh() {
        trackingPresenter.updateState();
    }

    @Override
    public void setVisible(boolean isVisible) {
        // Records the requested visibility, then shows the presenter's combined answer, so the
        // presenter can keep the button hidden; setEnabled below works the same way.
        trackingPresenter.setExternalVisible(isVisible);
        isVisible = trackingPresenter.isVisible();
        super.setVisible(isVisible);
    }

    @Override
    public void setHidden(boolean hidden) {
        super.setVisible(hidden);
    }

    @Override
    public void setEnabled(boolean isEnabled) {
        trackingPresenter.setExternalEnabled(isEnabled);
        isEnabled = trackingPresenter.isEnabled();
        super.setEnabled(isEnabled);
    }

    @Override
    public void setDisabled(boolean disabled) {
        super.setEnabled(disabled);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The presenter is told about attach after the view is attached, and about detach before
        // the base class detaches.
        trackingPresenter.onAttachedView();
    }

    @Override
    protected void onDetachedFromWindow() {
        trackingPresenter.onDetachedView();
        super.onDetachedFromWindow();
    }


    public boolean isRunning() {
        return trackingPresenter.isRunning();
    }
}
