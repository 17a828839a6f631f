/*
 * Opens the choices dialog of a multiple-choice control inside a form. The control is looked up by
 * id in the global config. When it has database options, a ControlValueFormulasManager built from
 * the form's controls and value recalculates it first, and then the dialog is shown.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.util.Log;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.MultipleChoiceList;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.SMultiChoiceView;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.form.FormView;
import com.solrafen.norranex.values.SFormValue;

import java.util.List;

public class MultichoiceClickListener implements Executor {
    private static final String TAG = MultichoiceClickListener.class.getSimpleName();
    private String controlId;
    private View parentView;
    private SFormValue formValue;
    private List<Control> buttons;
    private SView view;

    public MultichoiceClickListener(String controlId, List<Control> buttons, View parentView, SView view, SFormValue formValue) {
        this.controlId = controlId;
        this.parentView = parentView;
        this.formValue = formValue;
        this.buttons = buttons;
        this.view = view;
    }

    @Override
    public void execute() {
        // Outside a FormView nothing happens beyond an error log.
        if (!(parentView instanceof FormView)) {
            Log.e(TAG, "Invalid parent view for select button");
        } else {
            // The control is taken from the app config by controlId, while buttons and formValue
            // are used only to feed the formulas manager.
            Control button = NorranexApplication.getConfig().getControlById(controlId);
            if (button instanceof MultipleChoiceList) {
                if (((MultipleChoiceList) button).getDbOptions() != null) {
                    ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(buttons, formValue, true);
                    // Only this control is recalculated, and this happens before the dialog opens.
                    formulasManager.recalculateControl(controlId);
                }
            // This check sits inside the MultipleChoiceList branch, so the dialog opens only for
            // that control type, whether or not it has database options.
            if (view instanceof SMultiChoiceView) {
                ((SMultiChoiceView) view).showChoicesDialog();
            }
            }
        }
    }
}
