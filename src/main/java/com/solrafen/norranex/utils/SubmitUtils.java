/*
 * Prepares and stores outgoing form submissions. compileSubmitTask builds an unfinished task
 * record holding a clone of the form value and its actions, and saveFormToOutgoing writes that
 * record through FormSubmitTaskHelper. getFormAction supplies the action list by resolving a
 * control to its UniversalForm, adding a bare "email" action when report sharing needs one.
 */
package com.solrafen.norranex.utils;

import android.content.Context;
import android.util.Log;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.orm.FormSubmitTaskHelper;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;
import com.solrafen.norranex.values.SFormValue;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SubmitUtils {

    public static final String TAG = SubmitUtils.class.getSimpleName();

    public static void saveFormToOutgoing(Context context, FormSubmitTaskRecord task) {
        FormSubmitTaskHelper helper = FormSubmitTaskHelper.getHelper(context);

        // The helper is closed in finally whether or not the insert works; an SQLException is only
        // logged, so the caller cannot tell the task was not stored.
        try {
            helper.add(task);
        } catch (SQLException e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            helper.close();
        }
    }

    public static FormSubmitTaskRecord compileSubmitTask(SFormValue formValue, List<FormAction> formActions) {
        FormSubmitTaskRecord formSubmitTaskRecord = new FormSubmitTaskRecord();
        // Created and last-update times share one instant.
        Date now = Calendar.getInstance().getTime();

        formSubmitTaskRecord.setFinished(false);
        formSubmitTaskRecord.setCreatedAt(now);
        formSubmitTaskRecord.setLastUpdateAt(now);
        // A clone made with the value's own control id is stored instead of the passed value.
        formSubmitTaskRecord.setFormValue(formValue.clone(formValue.getControlId()));

        // With null actions, the record keeps its list as it was.
        if (formActions != null) {
            formSubmitTaskRecord.getActions().getList().addAll(formActions);
        }
        return formSubmitTaskRecord;
    }

    /**
     * Returns null when the control does not resolve to a UniversalForm.
     */
    public static List<FormAction> getFormAction(Control control) {
        List<FormAction> formActions = null;
        Control submittingControl = control;

        // A PDF form control that is not itself a UniversalForm is replaced by the control
        // getPdfControl returns for it.
        if (!(submittingControl instanceof UniversalForm) && PdfFormControl.isPdfFormControl(submittingControl)) {
            submittingControl = PdfFormControl.getPdfControl(submittingControl);
        }

        if (submittingControl instanceof UniversalForm) {
            UniversalForm form = ((UniversalForm) submittingControl);
            formActions = form.getActions();

            // An email action is appended only when report sharing is enabled, no email action is
            // configured and the form is not a PDF form; it has nothing set but its type.
            boolean needSupposedEmailAction = form.isEnableFormReportSharing() && form.getEmailAction() == null && !PdfFormControl.isPdfFormControl(form);
            if (needSupposedEmailAction) {
                FormAction supposedEmailAction = new FormAction();
                supposedEmailAction.setActionType("email");
                formActions.add(supposedEmailAction);
            }
        }

        return formActions;
    }
}
