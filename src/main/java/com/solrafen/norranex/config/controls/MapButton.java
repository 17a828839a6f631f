/*
 * Holds a map button's location value and two field ids on top of what MapNearbyControl holds; the
 * constructor hands the control id to the superclass, and the rest are plain accessors.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.values.SLocationValue;

public class MapButton extends MapNearbyControl {

    /**
     * Stays null until setLocation is called, unlike the two field ids, which start as empty
     * strings.
     */
    private SLocationValue location;
    private String locationFieldId = "";
    private String pinFieldId = "";

    public MapButton(String controlId) {
        super(controlId);
    }

    public SLocationValue getLocation() {
        return location;
    }

    public void setLocation(SLocationValue location) {
        this.location = location;
    }

    public String getPinFieldId() {
        return pinFieldId;
    }

    public void setPinFieldId(String pinFieldId) {
        this.pinFieldId = pinFieldId;
    }

    public String getLocationFieldId() {
        return locationFieldId;
    }

    public void setLocationFieldId(String locationFieldId) {
        this.locationFieldId = locationFieldId;
    }
}
