/*
 * Presents a list input's child controls as a full-screen form for adding or editing one item,
 * with a submit action chosen by the kind of list input. The constructor stores its arguments and
 * then runs init, which fixes the frame, takes the control list reference once and builds the
 * action. getPages, getTitle and getDataSourceAction read this state. getControlViewType returns
 * 1, so the inherited getControlView yields BUTTON.
 */
package com.solrafen.norranex.config.controls.dynamic;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedControlAction;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FormAction;
import com.solrafen.norranex.config.controls.AbstractListInput;
import com.solrafen.norranex.config.controls.AddressInput;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.CardInput;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.controls.NorranexPage;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.config.themes.ButtonTheme;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ListInputAddEditForm extends BaseDynamicUniversalForm implements DynamicControl {

    /**
     * Filled only by init; it stays empty when the list input is neither a CardInput nor an
     * AddressInput.
     */
    private List<FormAction> actions = new ArrayList<>();
    private AbstractListInput control;
    private DataSourceEnums.SubmissionType submissionType;
    private String controlId;
    private AdvancedControl advancedControl;
    private NorranexFrame frame;
    private List<Control> controls;

    public ListInputAddEditForm(AdvancedControl advancedControl, AbstractListInput control, DataSourceEnums.SubmissionType submissionType, String controlId) {
        this.advancedControl = advancedControl;
        this.control = control;
        this.submissionType = submissionType;
        this.controlId = controlId;
        init();
    }

    private void init() {
        frame = new NorranexFrame(0d, 0d, -1d, -1d);
        controls = control.getControls();

        FormAction action;
        // Card inputs get a named action: ADD yields submitAddCard, and any other submission type
        // yields submitEditCard.
        if (control instanceof CardInput)  {
                action = new FormAction(submissionType == DataSourceEnums.SubmissionType.ADD ? "submitAddCard" : "submitEditCard");
                action.setDataSourceId(-5);
                actions.add(action);
        } else if (control instanceof AddressInput) {
            // 1 = add item, 2 = edit item
            action = AdvancedControlAction.from(advancedControl,
                    submissionType == DataSourceEnums.SubmissionType.ADD ? 1 : 2);
            action.setDataSourceId(-4);
            actions.add(action);
        }
    }

    @Override
    public ServerSearchConditions getUpdateActionServerFilter() {
        return null;
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public List<NorranexPage> getPages() {
        // Builds a new single page on each call, titled with the wrapped input's title and holding
        // the controls taken in init.
        return Collections.singletonList(new NorranexPage(getTitle(), controls));
    }

    @Override
    public ControlType getControlType() {
        return ControlType.FULL_SCREEN;
    }

    @Override
    public int getControlViewType() {
        return 1;
    }

    @Override
    public ButtonTheme getTheme() {
        return null;
    }

    /**
     * The form is its own control, so the config argument is not used.
     */
    @Override
    public Control getControl(Config config) {
        return this;
    }

    @Override
    public List<FormAction> getActions() {
        return actions;
    }

    /**
     * Returns the first action, which exists only for card and address inputs; for any other list
     * input the list is empty and get(0) throws IndexOutOfBoundsException.
     */
    @Override
    public FormAction getDataSourceAction() {
        return actions.get(0);
    }

    public AbstractListInput getListInputControl() {
        return control;
    }

    /**
     * Unlike the base defaults, this form shows submit and clear buttons, shows messages and
     * closes after submit.
     */
    @Override
    public boolean isShowSubmitButton() {
        return true;
    }

    @Override
    public boolean isShowClearButton() {
        return true;
    }

    @Override
    public UniversalForm.ActionAfterSubmit getActionAfterSubmit() {
        return UniversalForm.ActionAfterSubmit.CLOSE;
    }

    @Override
    public boolean isShowMessages() {
        return true;
    }

    @Override
    public String getTitle() {
        return control.getTitle();
    }

    /**
     * Looks up the localized text under the key saveButton, also passing the bundled
     * R.string.saveButton resource.
     */
    @Override
    public String getSubmitButtonLabel() {
        return Utils.getLocalString(NorranexApplication.getContext(), "saveButton", R.string.saveButton);
    }
}
