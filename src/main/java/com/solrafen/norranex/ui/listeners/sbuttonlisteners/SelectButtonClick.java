/*
 * Handles a click on a select button by recalculating its select controls and then refreshing, in
 * the form view, only those that are ready. The formulas are recalculated first, so each refresh
 * shows the new values. When any server-filtered control reports its filter as not ready, the user
 * is told that required filter fields are missing. The parent view must be a FormView and the
 * button a SelectButton.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.SelectButton;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import java.util.ArrayList;
import java.util.List;

public class SelectButtonClick implements Executor {
    private static final String TAG = SelectButtonClick.class.getSimpleName();
    private List<Control> controls;
    private View parentView;
    private Context context;
    private Control button;
    private SFormValue formValue;

    public SelectButtonClick(Context context, Control button, View parentView, List<Control> controls, SFormValue formValue) {
        this.context = context;
        this.button = button;
        this.parentView = parentView;
        this.controls = controls;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        // refreshViews exists only on FormView, so any other parent only logs an error and nothing
        // is recalculated.
        if (!(parentView instanceof FormView)) {
            Log.e(TAG, "Invalid parent view for select button");
            return;
        }
        // Do calculations for controls that should be updated +
        // for all controls that were changed during these calculations
        final ControlValueFormulasManager controlValueFormulasManager = new ControlValueFormulasManager(controls, formValue, true);
        controlValueFormulasManager.recalculateControls(((SelectButton) button).getSelectControls());
        final SelectButton selectButton = (SelectButton) button;
        boolean isAllControlsReady = true;
        List<String> readyForCalculateControls = new ArrayList<>();
        for (String controlId : selectButton.getSelectControls()) {
            Control selectControl = NorranexApplication.getConfig().getControlById(controlId);
            // A control is ready when it is not server-filtered, or when its filter reports ready
            // for a null argument. For example, with a plain control A and a server-filtered B
            // that is not ready, only A is refreshed and the warning is shown.
            if (!(selectControl instanceof ServerFilteredControl) || ((ServerFilteredControl) selectControl).isFilterReady(null)) {
                readyForCalculateControls.add(controlId);
            } else {
                isAllControlsReady = false;
            }
        }
        ((FormView)parentView).refreshViews(readyForCalculateControls);

        // The dialog is only a notice; OK just dismisses it.
        if (!isAllControlsReady) {
            new AlertDialog.Builder(context)
                    .setMessage(
                        Utils.getLocalString("emptyRequieredSearchFilter",
                        "Not enough information. Please, make sure all the necessary fields are filled out to be able to apply a search filter."))
                    .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

}
