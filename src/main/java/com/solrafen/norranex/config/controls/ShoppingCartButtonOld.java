/*
 * Keeps a description and a shipping flag on a button that, unlike its siblings, is built from a
 * control id alone rather than from a base button.
 */
package com.solrafen.norranex.config.controls;

/**
 * The older shopping cart tab or button, paid with PayPal.
 */
public class ShoppingCartButtonOld extends NorranexButton {
    private String description = "";
    private boolean enableShipping;

    /**
     * Uses the superclass's no-argument constructor and then sets only the control id.
     */
    public ShoppingCartButtonOld(String controlId) {
        setControlId(controlId);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnableShipping() {
        return enableShipping;
    }

    public void setEnableShipping(boolean enableShipping) {
        this.enableShipping = enableShipping;
    }
}
