/*
 * Stores a call button's phone number and the id of a phone field, both empty strings until set,
 * on top of the NorranexButton passed to the base constructor.
 */
package com.solrafen.norranex.config.controls;

public class CallButton extends NorranexButton {
    @SuppressWarnings("unused")
    private static final String TAG = CallButton.class.getName();
    private String phoneNumber = "";
    private String phoneFieldId = "";

    public CallButton(NorranexButton button) {
        super(button);
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

}
