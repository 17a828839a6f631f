package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.util.Log;
import android.view.View;

import com.solrafen.norranex.config.controls.CalculateButton;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SFormValue;

import java.util.List;

/**
 * The click of a CalculateButton: calculates its fields ("calculateFields"), whose formulas the form
 * leaves to the button (ControlValueFormulasManager keeps them out of the automatic calculations), and
 * gives the results to the form as its own recalculated values.
 */
public class CalculateButtonClick implements Executor {
    private static final String TAG = CalculateButtonClick.class.getSimpleName();
    private final CalculateButton button;
    private final View parentView;
    private final List<Control> controls;
    private final SFormValue formValue;

    public CalculateButtonClick(CalculateButton button, View parentView, List<Control> controls, SFormValue formValue) {
        this.button = button;
        this.parentView = parentView;
        this.controls = controls;
        this.formValue = formValue;
    }

    @Override
    public void execute() {
        if (!(parentView instanceof FormView)) {
            Log.e(TAG, "Invalid parent view for calculate button");
            return;
        }
        ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(controls, formValue, true);
        formulasManager.setValueRecalculatedListener((FormView) parentView);
        formulasManager.recalculateControls(button.getCalculatedFieldsId());
    }
}
