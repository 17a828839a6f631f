/*
 * Removes radio input values from a form and, recursively, from each row of its table values, then
 * always reports success.
 */
package com.solrafen.norranex.submit.tasks;

import com.solrafen.norranex.interfaces.UploadProgressListener;
import com.solrafen.norranex.ui.view.RadioInputManager;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SRadioInputValue;
import com.solrafen.norranex.values.STableValueBase;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.List;

class PrepareRadioButtonTask extends FormPrepareTask {

    public PrepareRadioButtonTask(SFormValue formValue, UploadProgressListener listener) {
        super(formValue, listener);
    }

    @Override
    public void run() {
        removeRadioInputValue(getFormValue());
        setSuccessfullyFinished(true);
    }


    private static void removeRadioInputValue(SFormValue sFormValue) {
        // Matches are collected here and removed after the loop, because removing entries during
        // the for-each could break the iteration.
        List<SValue> radioValueForRemove = new ArrayList<>();
        for (SValue sValue : sFormValue.getValues()) {
            if (sValue instanceof SRadioInputValue) {
                radioValueForRemove.add(sValue);
            }
            if (sValue instanceof STableValueBase) {
                STableValueBase tableValueBase = (STableValueBase) sValue;
                for (SFormValue tableRow : tableValueBase.getRows()) {
                    // The group values are refreshed on the enclosing form once for each row,
                    // before that row's own radio values are removed.
                    RadioInputManager.updateGroupsValue(sFormValue);
                    removeRadioInputValue(tableRow);
                }
            }
        }

        sFormValue.getValues().removeAll(radioValueForRemove);
    }
}
