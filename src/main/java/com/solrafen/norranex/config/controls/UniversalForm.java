/*
 * Declares what callers read from a form control: submit, reset and clear behaviour, connected
 * data sources and actions, report sharing, and server-side filtering and sorting. These sit on
 * top of the Control, PdfForm and ServerFilteredControl contracts. Its enums turn configuration
 * strings into constants and fall back to NONE for any string they don't recognise.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.utils.ServerSearchConditions;

import java.util.Collection;
import java.util.List;

public interface UniversalForm extends Control, PdfForm, ServerFilteredControl {

    enum ActionAfterSubmit {
        CLOSE("Close"),
        RESET("Reset"),
        CLEAR("Clear"),
        NONE("none");
        //default value

        private final String value;

        ActionAfterSubmit(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches by exact, case-sensitive string equality, so "close" or null yields NONE rather
         * than CLOSE.
         */
        public static ActionAfterSubmit fromValue(String value) {
            for (ActionAfterSubmit submit : values()) {
                if (submit.getValue().equals(value)) {
                    return submit;
                }
            }
            return NONE;
        }
    }

    public static enum FormReportSharingMode{
        ALWAYS("always"),
        SAVE("save"),
        BY_USER_CHOICE("byUser\u0421hoice"),
        BY_INPUT_CHOICE("byInputChoice"),
        SAVE_OPTIONAL_VIEW("saveOptionalView"),
        NONE("none");

        private final String value;

        FormReportSharingMode(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Works like ActionAfterSubmit.fromValue, so "Always" with a capital A does not match
         * ALWAYS and returns NONE.
         */
        public static FormReportSharingMode fromValue(String value) {
            for (FormReportSharingMode modeName : values()) {
                if (modeName.getValue().equals(value)) {
                    return modeName;
                }
            }
            return NONE; //default value.
        }
    }

    /**
     * Although deprecated, it is still the type used by getFrameType and setFrameType below.
     */
    @Deprecated
    public static enum FrameType {
        BUTTON_VIEW,
        FRAMED_VIEW,
        FULLSCREEN_VIEW;
    }

    String getSubmitStartedMessage();

    String getSuccessfulSubmitMessage();

    List<FormAction> getActions();

    FormAction getDataSourceAction();

    FormAction getEmailAction();

    int getSubmitButtonType();

    Collection<Integer> getConnectedDatasources();

    String getSubmitButtonLabel();

    FrameType getFrameType();

    void setFrameType(FrameType frameType);

    @Deprecated
    boolean isCalculator();

    boolean isPercent();

    boolean isAllowUserChooseFormat();

    boolean isShowSubmitButton();

    boolean isShowResetButton();

    boolean isShowMessages();

    boolean isShowClearButton();

    boolean isUseInvisibleFormMode();

    boolean isEnableFormReportSharing();

    FormReportSharingMode getFormReportSharingMode();

    String getReportDialogText();

    String getBooleanInputForChoiceId();

    ServerSearchConditions getUpdateActionServerFilter();

    List<SortOption> getServerSortOptions();

    AutoFillSettings getAutoFillSettings();

    ActionAfterSubmit getActionAfterSubmit();

    boolean isSubmitButtonOnEachPage();
}
