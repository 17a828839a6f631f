/*
 * Button config carrying a location field id, which is FieldId.EMPTY until set. It can be built
 * empty or by copying an existing button.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.values.SLocationValue;

/**
 * Use for Get Directions button.
 */
public class GetDirectionsButton extends NorranexButton {
    private FieldId locationFieldId = FieldId.EMPTY;
    private SLocationValue location = null;

    /**
     * Empty constructor
     */
    public GetDirectionsButton() {}
    
    public GetDirectionsButton(NorranexButton button) {
        super(button);
    }

    public FieldId getLocationFieldId() {
        return locationFieldId;
    }

    public void setLocationFieldId(FieldId locationFieldId) {
        this.locationFieldId = locationFieldId;
    }
}
