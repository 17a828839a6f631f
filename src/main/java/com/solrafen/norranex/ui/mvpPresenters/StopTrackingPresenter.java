/*
 * Drives a stop-only tracking button whose image and label never change with tracking state. Its
 * viewing mode overrides visibility and enablement only while tracking is not running.
 */
package com.solrafen.norranex.ui.mvpPresenters;

import android.content.Context;

import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.StopTrackingButton;
import com.solrafen.norranex.ui.mvpView.TrackingViewContract;

public class StopTrackingPresenter extends AbstractTrackingPresenter<StopTrackingButton> {

    public StopTrackingPresenter(Context context, StopTrackingButton control, TrackingViewContract view) {
        super(context, control, view);
    }

    @Override
    boolean isApplyCondition() {
        return !isRunning();
    }

    @Override
    void updateIconAndLabel(boolean state) {
        StopTrackingButton control = getControl();
        String imageUrl = control.getImageUrl();
        String text = control.getLabel();

        // Text buttons show the label; other kinds show just the image.
        if (ControlType.BUTTON_TEXT.equals(control.getControlType())) {
            getView().setText(text);
        } else {
            getView().setIcon(imageUrl);
        }
    }
}
