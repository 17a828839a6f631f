package com.solrafen.norranex.config.controls;

public class AdvancedListControl extends AdvancedControlBase implements AdvancedList {

    /**
     * Simple constructor
     *
     * @param button button to construct on.
     */
    public AdvancedListControl(Control button) {
        super(button);
    }
}
