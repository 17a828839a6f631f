/*
 * Button holding a list of calculated-field ids; it starts empty and is filled through the list
 * the getter returns, since there is no setter.
 */
package com.solrafen.norranex.config.controls;

import java.util.ArrayList;
import java.util.List;

public class CalculateButton extends NorranexButton {

    private List<String> calculatedFieldsId = new ArrayList<>();

    public CalculateButton() {
    }

    public CalculateButton(NorranexButton button) {
        super(button);
    }

    public List<String> getCalculatedFieldsId() {
        return calculatedFieldsId;
    }

}
