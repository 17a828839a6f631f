/*
 * Carries a phone number and a message text, each paired with a field id. The button is built from
 * an existing NorranexButton that is handed to the superclass constructor, and the four values are
 * then filled through setters.
 */
package com.solrafen.norranex.config.controls;

public class SendSMSButton extends NorranexButton {
    /**
     * The four strings start empty, so a getter never returns null unless a setter was given null.
     */
    private String phoneNumber = "";
    private String phoneFieldId = "";
    private String messageText = "";
    private String messageTextFieldId = "";

    /**
     * The SMS values are not taken from the given button; they keep their empty defaults until
     * set.
     */
    public SendSMSButton(NorranexButton button) {
        super(button);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPhoneFieldId() {
        return phoneFieldId;
    }

    public void setPhoneFieldId(String phoneFieldId) {
        this.phoneFieldId = phoneFieldId;
    }

    public String getMessageText() {
        return messageText;
    }

    public void setMessageText(String messageText) {
        this.messageText = messageText;
    }

    public String getMessageTextFieldId() {
        return messageTextFieldId;
    }

    public void setMessageTextFieldId(String messageTextFieldId) {
        this.messageTextFieldId = messageTextFieldId;
    }
}
