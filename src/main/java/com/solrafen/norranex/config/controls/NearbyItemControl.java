/*
 * Button control whose only setup is storing its control id.
 */
package com.solrafen.norranex.config.controls;

public class NearbyItemControl extends NorranexButton {


    public NearbyItemControl(String controlId) {
        setControlId(controlId);
    }
}
