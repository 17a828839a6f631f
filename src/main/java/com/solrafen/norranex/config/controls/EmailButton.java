/*
 * Holds the settings of an email button: an address, a text and two field-id strings. All four
 * start empty and are changed only through plain setters. It is built from an existing button.
 */
package com.solrafen.norranex.config.controls;

public class EmailButton extends NorranexButton {
    /**
     * Each value defaults to "" rather than null, so a getter called before any setter returns an
     * empty string.
     */
    private String emailAddress = "";
    private String emailText = "";
    private String emailTextFieldId = "";
    private String emailFieldId = "";

    /**
     * The superclass constructor takes the base button, and the four email values start empty
     * until their setters are called.
     */
    public EmailButton(NorranexButton button) {
        super(button);
    }
    public String getEmailText() {
        return emailText;
    }

    public void setEmailText(String emailText) {
        this.emailText = emailText;
    }

    public String getEmailTextFieldId() {
        return emailTextFieldId;
    }

    public void setEmailTextFieldId(String emailTextFieldId) {
        this.emailTextFieldId = emailTextFieldId;
    }
    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailAddress() {
        return emailAddress;
    }
    public void setEmailFieldId(String emailFieldId) {
        this.emailFieldId = emailFieldId;
    }

    public String getEmailFieldId() {
        return emailFieldId;
    }
}
