/*
 * Button control that carries a recipient email address and a subject line, both empty until set,
 * on top of the common button fields taken over by the base copy constructor.
 */
package com.solrafen.norranex.config.controls;

public class EmailPhotoButton extends NorranexButton {
    private String emailAddress = "";
    private String subject = "";

    public EmailPhotoButton(NorranexButton button) {
        super(button);
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }
}
