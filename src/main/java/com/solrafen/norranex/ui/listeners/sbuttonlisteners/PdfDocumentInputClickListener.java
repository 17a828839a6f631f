/*
 * Runs the select, edit or clear menu of a PDF document input. The chosen menu index goes to the
 * matching step. Editing builds a full-screen PDF form control and a button wrapper whose control
 * is that PDF control, and registers both in the shared config control map. It then pushes a form
 * for result, keyed by the wrapper id, which carries a clone of the input's current value. The
 * controls are registered before the form naming the wrapper is pushed.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.DocumentUploadInput;
import com.solrafen.norranex.config.controls.PdfFormControl;
import com.solrafen.norranex.config.controls.NorranexButton;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.ui.view.SDocumentInputView;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SDocumentValue;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SPdfFormValue;

import org.apache.commons.lang3.StringUtils;

public class PdfDocumentInputClickListener extends DocumentInputClickListener {

    public PdfDocumentInputClickListener(Context context, DocumentUploadInput input, SDocumentInputView inputView) {
        super(context, input, inputView);
    }

    @Override
    protected String[] getDocumentActions() {
        // The order of this array fixes the indices that processDocumentAction reads: 0 is select,
        // 1 is edit, 2 is clear.
        return new String[]{Utils.getLocalString("selectButton", "Select"),
                Utils.getLocalString("editButton", "Edit"), Utils.getLocalString("clearButton", "Clear")};
    }

    @Override
    protected String getChooseDialogTitle() {
        return "Select where to load PDF from";
    }

    @Override
    void processDocumentAction(int which) {
        // Any index other than 0 or 1 clears the input, so the third entry, or any unexpected
        // index, ends in clear().
        if (which == 0) {
            chooseDocument();
        } else if (which == 1) {
            editDocument();
        } else {
            inputView.clear();
        }
    }

    private void editDocument() {
        // The cast assumes the view is backed by the PDF implementation; any other implementation
        // throws ClassCastException here.
        SDocumentInputView.PdfImplementation pdfImpl = (SDocumentInputView.PdfImplementation) inputView.getImpl();

        PdfFormControl pdfFormControl = new PdfFormControl();
        String pdfFormControlId = pdfImpl.getPdfEditorControlId();
        pdfFormControl.setControlId(pdfFormControlId);
        pdfFormControl.setFrameType(UniversalForm.FrameType.FULLSCREEN_VIEW);
        pdfFormControl.setControlType(ControlType.FULL_SCREEN);
        pdfFormControl.setFrame(new NorranexFrame(0, 0, -1, -1));
        pdfFormControl.setControlForEdit(true);
        pdfFormControl.setShowDefaultControlAction(input.isShowActionForAddedElements());
        pdfFormControl.setHelpMessageUrl(input.getHelpMessageUrl());
        pdfFormControl.setHelpMessageMode(input.getHelpMessageMode());

        NorranexApplication.getConfig().addControlToControlMap(pdfFormControl);

        NorranexButton wrapper = new NorranexButton();
        wrapper.setControlId(pdfImpl.getPdfEditorWrapperId());
        wrapper.setControl(pdfFormControl); //fake control to show itself in FS wrapper
        NorranexApplication.getConfig().addControlToControlMap(wrapper);

        SDocumentValue value = inputView.getValue();
        // The editor receives the clone re-keyed to the editor control id, not the input's own
        // value object.
        SPdfFormValue valueCopy = ((SPdfFormValue) value).clone(pdfFormControlId);

        String pathWithScheme = valueCopy.getPath();
        Uri testUri = Uri.parse(pathWithScheme);
        if (StringUtils.isEmpty(testUri.getScheme())) {
            pathWithScheme = "file://" + value.getPath();
        }
        valueCopy.setPath(pathWithScheme);

        SFormValue formValue = new SFormValue(wrapper.getControlId());
        formValue.addControlValue(valueCopy);

        Bundle args = new Bundle();
        // The input's id travels under parentControlId, together with the DOCUMENT_UPLOAD_PDF_EDIT
        // action, to the form result.
        args.putString("parentControlId", input.getControlId());
        NorranexApplication.getFormManager().pushFormForResult(formValue,
                FormManager.NavigationAction.DOCUMENT_UPLOAD_PDF_EDIT, args);
    }

}
