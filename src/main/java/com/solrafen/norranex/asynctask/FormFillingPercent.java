/*
 * Computes, off the UI thread, how full a form is and shows it as a percentage. It counts the
 * required inputs whose value exists and is enabled, counts how many of those are non-empty, and
 * writes the rounded-down ratio to the TextView once the task finishes.
 */
package com.solrafen.norranex.asynctask;

import android.os.AsyncTask;
import android.widget.TextView;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.FormInput;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.util.List;

public class FormFillingPercent extends AsyncTask<String, Void, Integer> {
    private List<Control> buttons;
    private TextView percentView;
    private SFormValue formValue;

    public FormFillingPercent(List<Control> buttons,  SFormValue formValue, TextView percentView) {
        this.buttons = buttons;
        this.percentView = percentView;
        this.formValue = formValue;
    }

    @Override
    protected Integer doInBackground(String... strings) {

        int enabledRequiredFields = 0;
        int fillingFields = 0;
        for (Control button : buttons) {
            // Controls that are not FormInput are ignored, as are required inputs with no value or
            // a disabled value, so they count neither as filled nor as missing.
            if (button instanceof FormInput) {
                final FormInput formInput = (FormInput) button;

                if (formInput != null && formInput.isRequired()) {
                    final SValue value = formValue.getValueByControlId(button.getControlId());

                    if ( value != null && value.isEnabled()) {
                        enabledRequiredFields++;

                        if  ( !value.isEmpty()) {
                            fillingFields ++;
                        }
                    }
                }
            }
        }


        Integer result;
        try {
            // Integer division rounds down: 3 filled out of 7 gives 300 / 7 = 42. A form with no
            // counted fields shows 100.
            result = enabledRequiredFields == 0 ? 100 : fillingFields * 100 / enabledRequiredFields;
        } catch (ArithmeticException e) {
            result = 0;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);

        // A null view drops the result silently.
        if ( percentView != null) {
            percentView.setText(integer + "%");
        }
    }
}
