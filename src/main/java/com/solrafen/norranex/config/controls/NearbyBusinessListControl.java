/*
 * Button control that only stores the control id it is given.
 */
package com.solrafen.norranex.config.controls;

public class NearbyBusinessListControl extends NorranexButton {

    public NearbyBusinessListControl(String controlId) {
        setControlId(controlId);
    }

}
