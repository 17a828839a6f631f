/*
 * A NorranexButton subtype configured only by the control id given to its constructor.
 */
package com.solrafen.norranex.config.controls;

public class FavoritesControl extends NorranexButton {

    public FavoritesControl(String controlId) {
        setControlId(controlId);
    }
}
