/*
 * A form input for drawings that stores its target field id, starting as FieldId.EMPTY, and
 * exposes it through HasFieldId.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

public class DrawingInput extends FormInput implements HasFieldId {
    private FieldId fieldId = FieldId.EMPTY;

    public DrawingInput(NorranexButton button) {
        super(button);
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }
}
