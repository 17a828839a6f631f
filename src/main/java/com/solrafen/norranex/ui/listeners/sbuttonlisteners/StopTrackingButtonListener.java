/*
 * Stops location tracking for a button's data source and then, if the button asks for it, submits
 * the enclosing form. The stop request goes to TrackingService as a startService call carrying a
 * stop action. It is sent before any submit is triggered.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.solrafen.norranex.config.controls.StopTrackingButton;
import com.solrafen.norranex.service.geotracking.TrackingService;
import com.solrafen.norranex.ui.view.form.FormView;

public class StopTrackingButtonListener implements Executor {

    private Context context;
    private StopTrackingButton button;
    private View parentView;

    public StopTrackingButtonListener(StopTrackingButton button, Context context, View parentView) {
        this.button = button;
        this.context = context;
        this.parentView = parentView;
    }

    @Override
    public void execute() {
        stopTracking();
        doSubmit();
    }

    private void stopTracking(){
        // The data source id is turned into a String before it goes into the extra, so the service
        // receives it as a String and not a number.
        String datasourceId = String.valueOf(getButton().getDatasourceId());
        Intent serviceIntent = new Intent(context, TrackingService.class);
        serviceIntent.setAction("com.solrafen.norranex.ACTION.STOP");
        serviceIntent.putExtra("DATA_SOURCE_ID", datasourceId);
        context.startService(serviceIntent);
    }

    protected void doSubmit() {

        boolean needSubmitForm = getButton().isNeedSubmitForm();
        if (needSubmitForm) {
            // Submission needs a FormView parent; with any other parent the flag is ignored and
            // nothing is submitted, though tracking has already been stopped.
            if (parentView instanceof FormView) {

                FormView formView = (FormView) parentView;
                formView.formSubmit();
            }
        }
    }

    protected StopTrackingButton getButton() {
        return button;
    }
}
