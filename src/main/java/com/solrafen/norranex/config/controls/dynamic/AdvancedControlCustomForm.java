/*
 * Runs an advanced control's add or update submission through a form defined elsewhere in the
 * config. getControl looks up the form registered under formId and keeps it as wrappedForm, and
 * most getters then forward to it, so getControl must be called before any of them. The submission
 * behaviour is replaced: the single action comes from the advanced control and the submission
 * type, the view is full screen and the form closes after submitting. Email action, messages,
 * report sharing, autofill and server sorting are switched off.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.AdvancedControlAction;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.UserTypeSettings;
import com.solrafen.norranex.config.controls.AdSettings;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.AutoFillSettings;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.themes.ButtonTheme;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AdvancedControlCustomForm implements UniversalForm, DynamicControl {

    /**
     * Created lazily by initDataSourceAction and shared by getActions and getDataSourceAction, so
     * both return the same instance.
     */
    private FormAction formAction;
    /**
     * Null until getControl runs. Each delegating getter dereferences it, so calling one earlier
     * throws a NullPointerException.
     */
    private UniversalForm wrappedForm;
    private final AdvancedControl advancedControl;
    private String formId;
    private DataSourceEnums.SubmissionType submissionType;

    public AdvancedControlCustomForm(AdvancedControl advancedControl, String formId, DataSourceEnums.SubmissionType submissionType) {
        this.advancedControl = advancedControl;
        this.formId = formId;
        this.submissionType = submissionType;
    }

    /**
     * Passes 1 when the submission type is ADD and 2 for any other type, such as UPDATE.
     */
    private void initDataSourceAction() {
        formAction = AdvancedControlAction.from(advancedControl, submissionType == DataSourceEnums.SubmissionType.ADD ?
                1 : 2);
    }

    @Override
    public NorranexFrame getFrame() {
        return wrappedForm.getFrame();
    }

    @Override
    public String getImageUrl() {
        return wrappedForm.getImageUrl();
    }

    @Override
    public String getTitle() {
        return wrappedForm.getTitle();
    }

    @Override
    public String getControlId() {
        return wrappedForm.getControlId();
    }

    @Override
    public String getCustomFontName() {
        return wrappedForm.getCustomFontName();
    }

    @Override
    public String getCustomFontStyle() {
        return wrappedForm.getCustomFontStyle();
    }

    @Override
    public String getName() {
        return wrappedForm.getName();
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return wrappedForm.getAllowedUserTypes();
    }

    @Override
    public ControlType getControlType() {
        return wrappedForm.getControlType();
    }

    @Override
    public List<Control> getControls() {
        return wrappedForm.getControls();
    }

    @Override
    public AdSettings getAdSettings() {
        return wrappedForm.getAdSettings();
    }

    @Override
    public String getControlTypeConfig() {
        return wrappedForm.getControlTypeConfig();
    }

    @Override
    public String getLabel() {
        return wrappedForm.getLabel();
    }

    @Override
    @Deprecated
    public Control.ControlView getControlView() {
        return wrappedForm.getControlView();
    }

    /**
     * Fixed at 1 rather than taken from the wrapped form, as are the frame type, submit button
     * type and action after submit below.
     */
    @Override
    public int getControlViewType() {
        return 1;
    }

    @Override
    public Formula getEnablingFormula() {
        return wrappedForm.getEnablingFormula();
    }

    @Override
    public Formula getViewingFormula() {
        return wrappedForm.getViewingFormula();
    }

    @Override
    public String getTableInputId() {
        return wrappedForm.getTableInputId();
    }

    @Override
    public boolean isSharingEnabled() {
        return wrappedForm.isSharingEnabled();
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return wrappedForm.isAutoMoveIfHidden();
    }

    @Override
    public boolean isControlContainer() {
        return wrappedForm.isControlContainer();
    }

    @Override
    public Control getWrappedControl() {
        return wrappedForm.getWrappedControl();
    }

    @Override
    public String getLinkedControlId() {
        return wrappedForm.getLinkedControlId();
    }

    @Override
    public ButtonTheme getTheme() {
        return wrappedForm.getTheme();
    }

    @Override
    public List<NorranexPage> getPages() {
        return wrappedForm.getPages();
    }

    /**
     * Always a one-element list holding the derived action. Any actions the wrapped form defines
     * are not exposed.
     */
    @Override
    public List<FormAction> getActions() {
        if (formAction == null) {
            initDataSourceAction();
        }
        return Collections.singletonList(formAction);
    }

    @Override
    public FormAction getDataSourceAction() {
        if (formAction == null) {
            initDataSourceAction();
        }
        return formAction;
    }

    /**
     * Email action, update server filter, server sort options and autofill settings are all
     * returned as null, not forwarded to the wrapped form.
     */
    @Override
    public FormAction getEmailAction() {
        return null;
    }

    @Override
    public ServerSearchConditions getUpdateActionServerFilter() {
        return null;
    }

    @Override
    public boolean isShowMessages() {
        return false;
    }

    @Override
    public boolean isUseInvisibleFormMode() {
        return false;
    }

    @Override
    public boolean isPercent() {
        return wrappedForm.isPercent();
    }

    @Override
    public boolean isSubmitButtonOnEachPage() {
        return wrappedForm.isSubmitButtonOnEachPage();
    }

    @Override
    public boolean isCalculator() {
        return false;
    }

    @Override
    public FrameType getFrameType() {
        return FrameType.FULLSCREEN_VIEW;
    }

    /**
     * Ignored, so getFrameType stays FULLSCREEN_VIEW whatever a caller sets.
     */
    @Override
    public void setFrameType(FrameType frameType) {
        //nothing to do
    }

    @Override
    public List<SortOption> getServerSortOptions() {
        return null;
    }

    @Override
    public boolean isEnableFormReportSharing() {
        return false;
    }

    @Override
    public FormReportSharingMode getFormReportSharingMode() {
        return FormReportSharingMode.NONE;
    }

    @Override
    public String getReportDialogText() {
        return "";
    }

    @Override
    public String getBooleanInputForChoiceId() {
        return "";
    }

    @Override
    public boolean isAllowUserChooseFormat() {
        return false;
    }

    @Override
    public AutoFillSettings getAutoFillSettings() {
        return null;
    }

    @Override
    public boolean isShowSubmitButton() {
        return wrappedForm.isShowSubmitButton();
    }

    @Override
    public boolean isShowClearButton() {
        return wrappedForm.isShowClearButton();
    }

    @Override
    public boolean isShowResetButton() {
        return wrappedForm.isShowResetButton();
    }

    /**
     * Fixed at 16 instead of the wrapped form's value. The submit button's visibility, label and
     * messages still come from the wrapped form.
     */
    @Override
    public int getSubmitButtonType() {
        return 16;
    }

    @Override
    public ActionAfterSubmit getActionAfterSubmit() {
        return ActionAfterSubmit.CLOSE;
    }

    @Override
    public String getSuccessfulSubmitMessage() {
        return wrappedForm.getSuccessfulSubmitMessage();
    }

    @Override
    public String getSubmitStartedMessage() {
        return wrappedForm.getSubmitStartedMessage();
    }

    @Override
    public String getSubmitButtonLabel() {
        return wrappedForm.getSubmitButtonLabel();
    }

    /**
     * Connected data sources and filter values all live on the wrapped form, so filter values set
     * here are read back from, and cleared on, that form.
     */
    @Override
    public Collection<Integer> getConnectedDatasources() {
        return wrappedForm.getConnectedDatasources();
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String key) {
        wrappedForm.setFilterValues(values, key);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String key) {
        return wrappedForm.getFilterValues(key);
    }

    @Override
    public List<String> getFilterVariables() {
        return wrappedForm.getFilterVariables();
    }

    @Override
    public boolean isFilterReady(String key) {
        return wrappedForm.isFilterReady(key);
    }

    @Override
    public void clearFilterValues() {
        wrappedForm.clearFilterValues();
    }

    /**
     * Looks the form up again on every call, replacing wrappedForm, and returns this wrapper
     * rather than the form. The cast throws ClassCastException if formId is registered to a
     * control that is not a UniversalForm.
     */
    @Override
    public Control getControl(Config config) {
        UniversalForm control = (UniversalForm) config.getControlById(formId);
        wrappedForm = control;
        return this;
    }

    @Override
    public boolean isViewAsPdf() {
        return wrappedForm.isViewAsPdf();
    }

    @Override
    public String getPdfTemplate() {
        return wrappedForm.getPdfTemplate();
    }
}
