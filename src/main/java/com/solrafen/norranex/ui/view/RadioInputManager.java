/*
 * Keeps radio inputs and their radio group values in step inside one shared SFormValue. A group
 * value is found among the form's values by the input's group id. Its text mirrors the text of the
 * checked input, and it is flagged empty when that text is empty. onValueUpdated carries a UI
 * change into the form and unchecks the other inputs of the group on screen. updateValue and
 * updateValues go the other way, setting each input's checked flag from its group's text.
 * showRecalculated enables or disables a group based on whether any of its inputs is shown and
 * enabled.
 */
package com.solrafen.norranex.ui.view;

import android.util.Log;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.RadioInput;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SRadioInputValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class RadioInputManager {

    private final static String TAG = RadioInputManager.class.getSimpleName();

    /**
     * Every method reads and changes this one form value object, the same object passed to the
     * constructor.
     */
    private SFormValue formValue;

    public RadioInputManager(SFormValue formValue) {
        this.formValue = formValue;
    }

    /**
     * Function updates values of the radio group when value of the RadioInput in this radio group changes
     *
     * @param value - new value of the RadioInput
     * @param views - collection of the current dynamic views on the active page. Used for update UI
     * @return Updated value
     */
    public SValue onValueUpdated(SRadioInputValue value, Collection<SView> views) {
        // The input's value is recorded even when it is unchecked or has no group value. If no
        // group value exists, null is returned and no other input is touched.
        formValue.addControlValue(value);
        SValue radioGroupValue = formValue.getValueByControlId(value.getGroupId());

        if (radioGroupValue != null) {
            // Unchecking an input leaves the group value as it was, so the group keeps the text of
            // the last checked input.
            if (value.isChecked()) {
                String valueGroupId = value.getGroupId();
                String valueControlId = value.getControlId();

                for (SView view : views) {
                    if (view instanceof SRadioInputView) {
                        SRadioInputView radioInputView = (SRadioInputView) view;
                        SRadioInputValue radioInputValue = radioInputView.getValue();

                        // Example: inputs a, b and c share group g and b becomes checked. Then a
                        // and c are set unchecked and pushed back to their views, while b is
                        // skipped by its control id. Inputs not in this views collection are left
                        // unchanged.
                        if (valueGroupId.equals(radioInputValue.getGroupId()) && !valueControlId.equals(radioInputValue.getControlId())) {

                            radioInputValue.setChecked(false);
                            radioInputView.setValue(radioInputValue);
                        }
                    }
                }

                radioGroupValue.setTextValue(value.getTextValue());
                // The empty flag follows the text, so checking an input whose text is "" marks the
                // group empty.
                radioGroupValue.setEmpty(value.getTextValue().isEmpty());
            }
        }
        return radioGroupValue;
    }

    public void showRecalculated(String groupId, List<SView> views) {
        boolean isGroupEnable = false;

        for (SView view : views) {
            if (!(view instanceof SRadioInputView)) {
                continue;
            }
            SRadioInputView input = (SRadioInputView) view;

            if (!groupId.equals(input.getValue().getGroupId())) {
                continue;
            }
            // The flag is overwritten for each matching input, and the loop stops at the first one
            // that is both visible and enabled. So the result is true only when such an input
            // exists, and false when no input matches the group at all.
            isGroupEnable = view.isVisible() && view.isViewEnabled();

            if (isGroupEnable) {
                break;
            }

        }

        SValue radioGroupValue = formValue.getValueByControlId(groupId);

        // A missing group value is only logged; no value changes.
        if (radioGroupValue == null) {
            Log.e(TAG, "Radio group value with id = " + groupId + " not found");
        } else {
            radioGroupValue.setEnabled(isGroupEnable);
        }
    }

    /**
     * Function returns all RadioInput controls from all pages
     */
    public List<Control> getAllRadioInputs(List<NorranexPage> pages) {
        // Controls are collected page by page in page order, keeping only RadioInput instances.
        List<Control> updateValues = new ArrayList<>();
        for (NorranexPage page : pages) {
            for (Control control : page.getControls()) {
                if (control instanceof RadioInput) {
                    updateValues.add(control);
                }
            }
        }
        return updateValues;
    }

    /**
     *  Update values of all SRadioInputValue in formValue.values
     */
    public void updateValues() {
        for (SValue value : formValue.getValues()) {
            if (value instanceof SRadioInputValue) {
                updateValue((SRadioInputValue) value);
            }
        }
    }

    public void updateValue(SRadioInputValue value) {
        SValue radioGroupValue = formValue.getValueByControlId(value.getGroupId());
        // A missing or empty group leaves the input's checked flag untouched. Otherwise the input
        // is checked only when its text equals the group's. Example: with group text "Yes", the
        // "Yes" input is checked and the "No" input is unchecked.
        if (radioGroupValue != null && !radioGroupValue.isEmpty()) {
            boolean hasChecked = radioGroupValue.getTextValue().equals(value.getTextValue());
            value.setChecked(hasChecked);
        }
    }

    /**
     * Method updates all group values in formValue with new data
     */
    public void updateGroupsValue() {
      updateGroupsValue(formValue);
    }

    /**
     * Static so it can run on any form value. If several inputs of one group are checked, the one
     * that comes last in getValues order sets the group text.
     */
    public static void updateGroupsValue(SFormValue formValue) {
        // Updating values of radio groups by value of checked radio input
        for (SValue value : formValue.getValues()) {
            if (value instanceof SRadioInputValue) {
                SRadioInputValue radioInputValue = (SRadioInputValue) value;
                if (radioInputValue.isChecked()) {
                    SValue radioGroupValue = formValue.getValueByControlId(radioInputValue.getGroupId());
                    if (radioGroupValue != null) {
                        radioGroupValue.setTextValue(radioInputValue.getTextValue());
                        radioGroupValue.setEmpty(radioInputValue.getTextValue().isEmpty());
                    }
                }
            }
        }
    }
}
