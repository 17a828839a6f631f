/*
 * Handles a tap on a location input by hiding the keyboard, running the location strategy's check
 * and then acting on whether the input is empty. An empty input goes straight to the location
 * picker. A filled one gets a two-item dialog to choose again or clear. Picking starts
 * LocationInActivity for a result, with a request code that ActivityResultBus generates from an
 * SBundle holding the control id and the result type "chooseLocation", so the answer can be routed
 * back to this control. The context is cast both to RxPermissionDispatcherActivity and to
 * Activity, so it must be an activity of that kind.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.config.controls.LocationInput;
import com.solrafen.norranex.ui.activities.LocationInActivity;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SLocationInputView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SLocationValue;

import java.util.LinkedHashMap;
import java.util.Map;

import rx.functions.Action0;

import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class LocationInputClickListener implements Executor {
    public static final String TAG = LocationInputClickListener.class.getSimpleName();
    private final Context context;
    private final LocationInput locationInput;
    private final SLocationInputView inputView;

    public LocationInputClickListener(Context context, LocationInput locationInput, SLocationInputView inputView) {
        this.context = context;
        this.locationInput = locationInput;
        this.inputView = inputView;
    }

    @Override
    public void execute() {
        Utils.hideKeyboard(context, inputView);

        // The branch runs only from doOnCompleted, so neither picker nor dialog appears unless the
        // check completes. The bare subscribe() is what starts the check.
        LocationProvider.getStrategy()
                .checkLocation(((RxPermissionDispatcherActivity) context))
                .doOnCompleted(new Action0() {
                    @Override
                    public void call() {
                        // The empty test is made after the check finishes, not at tap time, so it
                        // sees the input as it is then.
                        if (inputView.isEmpty()) {
                            selectLocation();
                        } else {
                            editLocation();
                        }
                    }
                })
                .subscribe();
    }

    private void selectLocation() {
        // The bundle is keyed by the control id. getIntentChooseLocation writes the result type
        // into it before sendIntent hands it to the bus, and that order lets the registered bundle
        // carry both.
        SBundle sBundle = new SBundle(locationInput.getControlId());

        Intent intent = getIntentChooseLocation(sBundle);
        sendIntent(intent, sBundle);
    }

    private void editLocation() {
        // Display labels map to fixed action keys. LinkedHashMap keeps insertion order, so "Choose
        // location" is item 0 and clear is item 1. If both localized labels were equal, the second
        // put would replace the first and the dialog would show one item.
        final Map<String, String> actionList = new LinkedHashMap<>();
        actionList.put(Utils.getLocalString("getLocation", "Choose location"), "chooseLocation");
        actionList.put(Utils.getLocalString("clearButton"), "clearButton");

        String[] items = actionList.keySet().toArray(new String[actionList.size()]);
        try {

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row's index into items, and that array follows the map's
                    // key order, so index 1 maps back to "clearButton".
                    String action = actionList.get(items[which]);
                    onActionClick(action);
                }
            };

            AlertDialog alertDialog = new AlertDialog.Builder(context)
                    .setItems(items, clickListener)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.cancel();
                        }
                    }).create();

            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        } catch (Exception e) {
            // Any exception from building or showing the dialog is only logged, and the input
            // keeps its value.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    private void onActionClick(String action) {
        // Only the two keys put into actionList are handled. Any other string falls through and
        // does nothing.
        switch (action) {
            case "chooseLocation":
                selectLocation();
                break;
            case "clearButton":
                clear();
                break;
        }
    }


    private Intent getIntentChooseLocation(SBundle sBundle) {
        Intent intent = new Intent(context, LocationInActivity.class);
        SLocationValue value = inputView.getValue();
        // With a current value the picker gets its longitude and latitude. With null it gets no
        // coordinates.
        if (value != null) {
            intent.putExtra("longitude", value.getLongitude());
            intent.putExtra("latitude", value.getLatitude());
        }
        // -1 means no map type is set, so the extra is left out and the picker uses its own
        // default.
        if (inputView.getMapType() != -1) {
            intent.putExtra("mapType", inputView.getMapType());
        }
        sBundle.getBundle().putString("activityResultType", "chooseLocation");
        return intent;
    }

    private void clear(){
        inputView.onClearInput();
    }

    private void sendIntent(Intent intent, SBundle sBundle) {
        // The request code ties the later activity result to this bundle, and through it to this
        // control.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        Activity activity = (Activity) context;
        activity.startActivityForResult(intent, requestCode);
    }
}
