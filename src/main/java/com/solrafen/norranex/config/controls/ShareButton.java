/*
 * Carries share settings on top of a base button: a predefined email address, subject and message,
 * a list of share options, and flags for attaching a screenshot and for sharing only the
 * predefined values. All of them are plain properties set by callers, with the strings starting
 * empty and the flags false.
 */
package com.solrafen.norranex.config.controls;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares the values of the form's sharing-enabled controls (and optionally a screenshot),
 * or only the predefined email, subject and message.
 */
public class ShareButton extends NorranexButton {
    private String emailAddress = "";
    private String subject = "";
    private String message = "";
    /**
     * No setter exists; callers fill it through the list that getShareOptions returns, which is
     * this same object.
     */
    private List<String> shareOptions = new ArrayList<>();
    private boolean attachScreenshot;
    /**
     * When true, the predefined email, subject and message replace the form's values.
     */
    private boolean sharePredefinedOnly;

    public ShareButton(NorranexButton button) {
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getShareOptions() {
        return shareOptions;
    }

    public boolean isAttachScreenshot() {
        return attachScreenshot;
    }

    public void setAttachScreenshot(boolean attachScreenshot) {
        this.attachScreenshot = attachScreenshot;
    }

    public boolean isSharePredefinedOnly() {
        return sharePredefinedOnly;
    }

    public void setSharePredefinedOnly(boolean sharePredefinedOnly) {
        this.sharePredefinedOnly = sharePredefinedOnly;
    }
}
