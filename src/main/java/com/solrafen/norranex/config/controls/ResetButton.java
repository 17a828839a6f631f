package com.solrafen.norranex.config.controls;

/**
 * Resets the form to its initial values ("ClearButton" in the config).
 */
public class ResetButton extends NorranexButton {

    public ResetButton(NorranexButton button) {
        super(button);
    }
}
