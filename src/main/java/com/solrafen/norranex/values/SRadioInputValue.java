/*
 * Two-state value for a radio button that also records a group id, and that decides emptiness only
 * from its text value.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.payments.util.TextUtils;

public class SRadioInputValue extends STwoStateValue {

    private String groupId;

    public SRadioInputValue() {
    }

    public SRadioInputValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SRadioInputValue target) {
        target.groupId = groupId;
        super.copyTo(target);
    }

    public static SRadioInputValue createEmpty() {
        SRadioInputValue val = new SRadioInputValue();
        val.setEmpty(true);
        return val;
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public SRadioInputValue clone(String controlId) {
        SRadioInputValue clone = new SRadioInputValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    @Override
    public boolean isEmpty() {
        String textValue = getTextValue();
        return TextUtils.isEmpty(textValue);
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
