/*
 * Holds submit settings on top of a base button: the submit mode, whether validation is skipped,
 * whether messages are shown and the custom command string.
 */
package com.solrafen.norranex.config.controls;

/**
 * Submits the form: in "General" mode with the form's own actions, otherwise with the custom
 * datasource command of the button.
 */
public class SubmitButton extends NorranexButton {
    /**
     * Starts as "General", so a button whose mode is never set counts as general mode.
     */
    private String submitMode = "General";
    private boolean ignoreValidation;
    private boolean showMessages;
    private String customCommand = "";

    public SubmitButton(NorranexButton button) {
        super(button);
    }

    public void setSubmitMode(String submitMode) {
        this.submitMode = submitMode;
    }

    /**
     * Exact, case-sensitive match: "general" or a null mode makes this false, so the button counts
     * as non-general.
     */
    public boolean isGeneralMode() {
        return "General".equals(submitMode);
    }

    public boolean isIgnoreValidation() {
        return ignoreValidation;
    }

    public void setIgnoreValidation(boolean ignoreValidation) {
        this.ignoreValidation = ignoreValidation;
    }

    public boolean isShowMessages() {
        return showMessages;
    }

    public void setShowMessages(boolean showMessages) {
        this.showMessages = showMessages;
    }

    public String getCustomCommand() {
        return customCommand;
    }

    public void setCustomCommand(String customCommand) {
        this.customCommand = customCommand;
    }
}
