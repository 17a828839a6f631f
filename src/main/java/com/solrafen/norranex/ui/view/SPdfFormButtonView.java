/*
 * Opens a form prefilled with a PDF that the user picked from another app for this button's
 * control. A matching activity result passes the returned Intent to openForm, which resolves its
 * URI to a path in a task. When the task finishes, navigateToForm wraps the path in a PDF value
 * and pushes a new form through the application's form manager, tagged with this button's id as
 * parentControlId.
 */
package com.solrafen.norranex.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.utils.ResolveFileContentTask;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfFormValue;

import org.apache.commons.lang3.StringUtils;

public class SPdfFormButtonView extends SCustomButtonView {
    public SPdfFormButtonView(Context context, Control control) {
        super(context, control);
    }

    @Override
    public boolean onActivityResult(SBundle sBundle) {
        boolean successfulProcessed = false;
        if (sBundle.getControlId().equals(getControlId())) {

            try {
                switch (sBundle.getResultCode()) {

                    case Activity.RESULT_OK:

                        String resultType = sBundle.getBundle().getString("activityResultType");
                        if ("chooseFromAnotherApp".equals(resultType)) {
                            openForm(sBundle.getData());
                            // Set once openForm returns, so it reports that resolution started,
                            // not that the form opened.
                            successfulProcessed = true;
                        }
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return successfulProcessed;
    }

    private void openForm(Intent data) {
        new ResolveFileContentTask(getContext()) {
            @Override
            protected void onPostExecute(String path) {
                super.onPostExecute(path);
                navigateToForm(path);
            }
        }.execute(data.getData());
    }

    private void navigateToForm(String path) {
        Control buttonControl = getControl();
        PdfFormControl pdfFormControl = PdfFormControl.getPdfControl(buttonControl);
        SPdfFormValue valueCopy = new SPdfFormValue();
        valueCopy.setControlId(pdfFormControl.getControlId());
        String pathWithScheme = path;
        Uri testUri = Uri.parse(pathWithScheme);
        if (StringUtils.isEmpty(testUri.getScheme())) {
            pathWithScheme = "file://" + path;
        }
        valueCopy.setPath(pathWithScheme);

        // The outer value takes the button's id, while the inner PDF value uses the PDF control's
        // id.
        SFormValue value = new SFormValue(getControlId());
        value.addControlValue(valueCopy);
        Bundle customParams = new Bundle();
        customParams.putString("parentControlId", getControlId());
        FormManager.NavigationAction action = FormManager.NavigationAction.DEFAULT;
        NorranexApplication.getFormManager().pushForm(value, action, customParams);
    }
}
