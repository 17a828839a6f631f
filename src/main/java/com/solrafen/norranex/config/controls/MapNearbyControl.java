/*
 * Button control built from a control id alone, with no extra state.
 */
package com.solrafen.norranex.config.controls;

public class MapNearbyControl extends NorranexButton {
    public MapNearbyControl(String controlId) {
        setControlId(controlId);
    }


}
