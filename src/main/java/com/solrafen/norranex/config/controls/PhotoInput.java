/*
 * Photo input control bound to a data field id. Its allowed user actions are packed as bits into
 * one int, which the private helpers read and update.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

public class PhotoInput extends FormInput implements HasFieldId {
    // Bit flags: 1 = take photo, 2 = choose from library, 4 = memos
    private int allowedActions = 7;
    private FieldId fieldId = FieldId.EMPTY;

    public PhotoInput(NorranexButton norranexButton) {
        super(norranexButton);
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public boolean isAllowMemos() {
        return isActionAllowed(4);
    }

    public void setAllowMemos(boolean isAllowMemos) {
        setActionAllowed(4, isAllowMemos);
    }

    public boolean isAllowTakePhoto() {
        return isActionAllowed(1);
    }

    public boolean isAllowChooseFromLibrary() {
        return isActionAllowed(2);
    }

    public int getAllowedActions() {
        return allowedActions;
    }

    /**
     * Replaces the whole mask without checking its range.
     */
    public void setAllowedActions(int allowedActions) {
        this.allowedActions = allowedActions;
    }

    /**
     * True only if every bit of action is set; e.g. with mask 5, action 4 gives 5&4=4 (true) and
     * action 2 gives 0 (false).
     */
    private boolean isActionAllowed(int action) {
        return (getAllowedActions() & action) == action;
    }

    /**
     * Clears the action's bits, then puts them back only when enabled, leaving other bits alone;
     * e.g. mask 7 with memos turned off gives 7 & ~4 = 3.
     */
    private void setActionAllowed(int action, boolean isChecked) {
        int flag = isChecked ? action : 0;
        this.allowedActions = (this.allowedActions & ~action) | (flag & action);
    }
}
