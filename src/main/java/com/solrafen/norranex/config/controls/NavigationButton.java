/*
 * Button control that points at another control through referControlId, which stays null until it
 * is set.
 */
package com.solrafen.norranex.config.controls;

public class NavigationButton extends NorranexButton {

    public static final String TAG = NavigationButton.class.getSimpleName();

    private String referControlId;

    public NavigationButton() {

    }

    public NavigationButton(NorranexButton other) {
        super(other);
    }

    public String getReferControlId() {
        return referControlId;
    }

    public void setReferControlId(String referControlId) {
        this.referControlId = referControlId;
    }

}
