/*
 * A PDF-template form control, built from a JSON object on top of UniversalFormControl. Parsing
 * reads the template, the URL field id, the upload flag, the help settings and the data-source
 * mappings, keyed by input field id. Static helpers find a PDF control for any control: the
 * control itself, its only child, or a fullscreen PDF control on a form's first page. After
 * parsing, matchDataSourceTypes must be called with a Config to copy each mapped field's type from
 * the data source.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.HelpMessageMode;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PdfFormControl extends UniversalFormControl {

    private String pdfFormTemplate;
    private String pdfUrlFieldId;
    private boolean importFormAnotherApp = false;
    private HelpMessageMode helpMessageMode;
    private String helpMessageUrl;
    private boolean showDefaultControlAction = true;
    /**
     * Keyed by input field id, so a later mapping with the same id replaces an earlier one.
     */
    private Map<String, PdfFormDataMapping> pdfFormDataMappings = new HashMap<>();

    private boolean isControlForEdit = false;

    public PdfFormControl() {
    }

    public PdfFormControl(NorranexButton button, JsonObject ctrlObj) {
        super(button);
        parse(ctrlObj);
    }

    private void parse(JsonObject ctrlObj) {
        if (ctrlObj.has("pdfFormTemplate")) {
            setPdfFormTemplate(ctrlObj.get("pdfFormTemplate").getAsString());
        }
        if (ctrlObj.has("pdfUrlFieldId")) {
            // Angle brackets are stripped, so "<12>" is stored as "12".
            String pdfUrlFieldId = ctrlObj.get("pdfUrlFieldId").getAsString().replace("<", "").replace(">", "");
            setPdfUrlFieldId(pdfUrlFieldId);
        }
        if (ctrlObj.has("allowToUploadOwnPdf")) {
            // Only the number 1 enables upload; any other number, including 0 or 2, stores false.
            setImportFormAnotherApp(ctrlObj.get("allowToUploadOwnPdf").getAsInt() == 1);
        }
        if (ctrlObj.has("helpMode")) {
            setHelpMessageMode(HelpMessageMode.fromInt(ctrlObj.get("helpMode").getAsInt()));
            // The help URL is read only when helpMode is present, so a URL without a mode is
            // ignored.
            if (ctrlObj.has("helpMessageUrl")) {
                setHelpMessageUrl(ctrlObj.get("helpMessageUrl").getAsString());
            }
        }
        if (ctrlObj.has("dataSourceSubmitMapping")) {
            // A fresh map replaces any existing one, so only mappings from this JSON remain.
            pdfFormDataMappings = new HashMap<>();
            JsonArray dataMappingJson = ctrlObj.getAsJsonArray("dataSourceSubmitMapping");
            for (int i = 0; i < dataMappingJson.size(); i++) {
                PdfFormDataMapping mapping = PdfFormDataMapping.fromJson(dataMappingJson.get(i).getAsJsonObject());
                // Mappings flagged as not in use are dropped here and never reach the map.
                if (!mapping.dontUse()) {
                    pdfFormDataMappings.put(mapping.getInputFieldId(), mapping);
                }
            }
        }
    }

    public String getPdfFormTemplate() {
        return pdfFormTemplate;
    }

    public void setPdfFormTemplate(String pdfFormTemplate) {
        this.pdfFormTemplate = pdfFormTemplate;
    }

    public String getPdfUrlFieldId() {
        return pdfUrlFieldId;
    }

    public void setPdfUrlFieldId(String pdfUrlFieldId) {
        this.pdfUrlFieldId = pdfUrlFieldId;
    }

    public static boolean isPdfFormControl(Control control) {
        // The null check is needed because getPdfControl calls getControls() on any control that
        // is not itself a PDF control.
        return (control != null) && (getPdfControl(control) != null);
    }

    @Override
    public List<FormAction> getActions() {
        // The superclass list is copied into a new ArrayList, so removing "email" actions leaves
        // the superclass result unchanged; removal goes through the iterator so the loop can
        // delete while walking.
        List<FormAction> result = new ArrayList<>(super.getActions());
        for (Iterator<FormAction> iterator = result.iterator(); iterator.hasNext(); ) {
            FormAction formAction = iterator.next();
            if (formAction.getActionType().equals("email")) {
                iterator.remove();
            }
        }
        return result;
    }

    /**
     * Checks run in order: the control itself, then a single child, then a form's fullscreen PDF
     * control. A control with two children, one of them a PDF control, yields null unless it is a
     * UniversalForm with a fullscreen PDF control on its first page.
     */
    public static PdfFormControl getPdfControl(Control control) {
        PdfFormControl resultControl = null;
        if (control instanceof PdfFormControl) {
            resultControl = (PdfFormControl) control;
        } else {
            List<Control> controls = control.getControls();
            if (controls != null && controls.size() == 1 && controls.get(0) instanceof PdfFormControl) {
                resultControl = (PdfFormControl) controls.get(0);
            } else if (control instanceof UniversalForm) {
                resultControl = getFullscreenPdfForm((UniversalForm) control);
            }
        }
        return resultControl;
    }

    private static PdfFormControl getFullscreenPdfForm(UniversalForm control) {

        if (!control.getPages().isEmpty()) {
            PdfFormControl result = null;
            // Only the first page is searched, and it is cast to NorranexPage; the first PDF
            // control in fullscreen view wins.
            NorranexPage firstPage = (NorranexPage) control.getPages().get(0);
            for (Control pageControl : firstPage.getControls()) {
                if (pageControl instanceof PdfFormControl) {
                    if (((PdfFormControl) pageControl).getFrameType() == UniversalForm.FrameType.FULLSCREEN_VIEW) {
                        result = (PdfFormControl) pageControl;
                        break;
                    }
                }
            }
            return result;
        } else {
            return null;
        }
    }

    @Override
    public boolean isAllowUserChooseFormat() {
        // PDF controls never let the user choose an output format.
        return false;
    }

    public void setControlForEdit(boolean controlForEdit) {
        isControlForEdit = controlForEdit;
    }

    public boolean isImportFormAnotherApp() {
        return importFormAnotherApp;
    }

    public void setImportFormAnotherApp(boolean importFormAnotherApp) {
        this.importFormAnotherApp = importFormAnotherApp;
    }

    public HelpMessageMode getHelpMessageMode() {
        return helpMessageMode;
    }

    public void setHelpMessageMode(HelpMessageMode helpMessageMode) {
        this.helpMessageMode = helpMessageMode;
    }


    public String getHelpMessageUrl() {
        return helpMessageUrl;
    }

    public void setHelpMessageUrl(String helpMessageUrl) {
        this.helpMessageUrl = helpMessageUrl;
    }

    public boolean isShowDefaultControlAction() {
        return showDefaultControlAction;
    }

    public void setShowDefaultControlAction(boolean showDefaultControlAction) {
        this.showDefaultControlAction = showDefaultControlAction;
    }

    public Map<String, PdfFormDataMapping> getPdfFormDataMappings() {
        return pdfFormDataMappings;
    }

    public void matchDataSourceTypes(Config config) {
        // Nothing is done when there are no mappings or no data source action.
        if (pdfFormDataMappings != null && !pdfFormDataMappings.isEmpty() && getDataSourceAction() != null) {
            int dsId = getDataSourceAction().getDataSourceId();
            DataSource ds = config.getDataSourceById(dsId);
            for (PdfFormDataMapping mapping : pdfFormDataMappings.values()) {
                if (!mapping.dontUse()) {
                    // Each mapping takes its type from the data source field whose id matches the
                    // mapping's field id.
                    DataField dsField = ds.getFieldById(mapping.getFieldId());
                    mapping.setFieldType(dsField.getFieldType());
                }
            }
        }
    }
}
