/*
 * Supplies do-nothing defaults for the UniversalForm interface, so forms built at runtime override
 * only what they need. Text getters return either an empty string or null, and flags return false.
 * User types default to UserTypeSettings.ALL and actions to an immutable empty list. Setters and
 * the filter methods keep no state: values passed to setFrameType or setFilterValues are dropped,
 * and the matching getters keep returning null. The one computed member, getControlView, reads
 * getControlViewType, which this class leaves for each subclass to supply.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.UserTypeSettings;
import com.solrafen.norranex.config.controls.AdSettings;
import com.solrafen.norranex.config.controls.AutoFillSettings;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.Formula;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.values.SValue;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class BaseDynamicUniversalForm implements UniversalForm {

    /**
     * Returns an empty string, not null, as getTitle, getName and getControlTypeConfig also do;
     * the other text getters here return null, so callers must handle both.
     */
    @Override
    public String getImageUrl() {
        return "";
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getCustomFontName() {
        return null;
    }

    @Override
    public String getCustomFontStyle() {
        return null;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public UserTypeSettings getAllowedUserTypes() {
        return UserTypeSettings.ALL;
    }

    /**
     * Returns null rather than an empty list; subclasses that show controls override this or
     * getPages, as ListInputAddEditForm does with getPages.
     */
    @Override
    public List<Control> getControls() {
        return null;
    }

    @Override
    public List<NorranexPage> getPages() {
        return null;
    }

    @Override
    public AdSettings getAdSettings() {
        return null;
    }

    @Override
    public String getControlTypeConfig() {
        return "";
    }

    @Override
    public String getLabel() {
        return null;
    }

    @Override
    public Formula getEnablingFormula() {
        return null;
    }

    @Override
    public Formula getViewingFormula() {
        return null;
    }

    @Override
    public String getTableInputId() {
        return null;
    }

    @Override
    public boolean isSharingEnabled() {
        return false;
    }

    @Override
    public boolean isAutoMoveIfHidden() {
        return false;
    }

    @Override
    public boolean isControlContainer() {
        return false;
    }

    @Override
    public Control getWrappedControl() {
        return null;
    }

    @Override
    public String getLinkedControlId() {
        return null;
    }

    /**
     * Collections.emptyList is immutable, so a subclass that needs to add actions must override
     * this with its own list.
     */
    @Override
    public List<FormAction> getActions() {
        return Collections.emptyList();
    }

    @Override
    public FormAction getDataSourceAction() {
        return null;
    }

    @Override
    public FormAction getEmailAction() {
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
        return false;
    }

    @Override
    public boolean isSubmitButtonOnEachPage() {
        return false;
    }

    @Override
    public boolean isCalculator() {
        return false;
    }

    @Override
    public FrameType getFrameType() {
        return null;
    }

    /**
     * Does nothing, so getFrameType keeps returning null after a call; a subclass that needs the
     * frame type must override both methods.
     */
    @Override
    public void setFrameType(FrameType frameType) {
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
        return null;
    }

    @Override
    public String getReportDialogText() {
        return null;
    }

    @Override
    public String getBooleanInputForChoiceId() {
        return null;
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
        return false;
    }

    @Override
    public boolean isShowClearButton() {
        return false;
    }

    @Override
    public boolean isShowResetButton() {
        return false;
    }

    @Override
    public int getSubmitButtonType() {
        return 16;
    }

    @Override
    public ActionAfterSubmit getActionAfterSubmit() {
        return null;
    }

    @Override
    public String getSuccessfulSubmitMessage() {
        return null;
    }

    @Override
    public String getSubmitStartedMessage() {
        return null;
    }

    @Override
    public String getSubmitButtonLabel() {
        return null;
    }

    @Override
    public Collection<Integer> getConnectedDatasources() {
        return null;
    }

    /**
     * Discards the values; with getFilterValues returning null and isFilterReady returning false,
     * a form using these defaults never reports a filter as ready.
     */
    @Override
    public void setFilterValues(HashMap<String, SValue> filterValues, String controlId) {
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String fromControlId) {
        return null;
    }

    @Override
    public List<String> getFilterVariables() {
        return null;
    }

    @Override
    public boolean isFilterReady(String forControlId) {
        return false;
    }

    @Override
    public void clearFilterValues() {
    }

    /**
     * Maps the numeric view type to an enum: 0 gives TAB, 1 BUTTON and 2 DETAIL_VIEW. Any other
     * value also falls back to BUTTON, so a view type of 7 yields BUTTON.
     */
    @Override
    public ControlView getControlView() {
        ControlView view;
        switch (getControlViewType()) {
            case 0:
                view = ControlView.TAB;
                break;
            case 1:
                view = ControlView.BUTTON;
                break;
            case 2:
                view = ControlView.DETAIL_VIEW;
                break;
            default:
                view = ControlView.BUTTON;
        }
        return view;
    }

    @Override
    public boolean isViewAsPdf() {
        return false;
    }

    @Override
    public String getPdfTemplate() {
        return null;
    }
}
