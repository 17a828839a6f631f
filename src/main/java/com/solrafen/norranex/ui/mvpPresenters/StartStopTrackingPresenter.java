/*
 * Drives a button that both starts and stops tracking: it shows the stop image and label while
 * tracking runs and the start ones otherwise. The viewing-mode override applies only in "Start"
 * button mode while tracking runs.
 */
package com.solrafen.norranex.ui.mvpPresenters;

import android.content.Context;

import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.TrackingButton;
import com.solrafen.norranex.ui.mvpView.TrackingViewContract;

public class StartStopTrackingPresenter extends AbstractTrackingPresenter<TrackingButton> {

    public StartStopTrackingPresenter(Context context, TrackingButton control, TrackingViewContract view) {
        super(context, control, view);
    }

    @Override
    boolean isApplyCondition() {
        return "Start".equals(getControl().getButtonMode()) && isRunning();
    }

    @Override
    void updateIconAndLabel(boolean state) {
        TrackingButton control = getControl();
        String imageUrl;
        String text;
        if (state) {
            imageUrl = control.getStopImage();
            text = control.getStopLabel();
        } else {
            imageUrl = control.getStartImage();
            text = control.getStartLabel();
        }

        // Text buttons get only the label; other kinds get the image together with the label.
        if (ControlType.BUTTON_TEXT.equals(control.getControlType())) {
            getView().setText(text);
        } else {
            getView().setIcon(imageUrl, text);
        }
    }
}
