/*
 * Holds an audio input's settings. Its field id starts as FieldId.EMPTY and its record quality as
 * MEDIUM. maxDuration is 0 until set, and nothing here reads JSON.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

public class AudioInput extends FormInput implements HasFieldId {
    private FieldId fieldId = FieldId.EMPTY;
    private RecordQuality recordQuality = RecordQuality.MEDIUM;
    private int maxDuration;

    /**
     * Leaves the base input without a source button.
     */
    public AudioInput() {
    }

    public AudioInput(NorranexButton button) {
        super(button);
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    public RecordQuality getRecordQuality() {
        return recordQuality;
    }

    public void setRecordQuality(RecordQuality recordQuality) {
        this.recordQuality = recordQuality;
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public void setMaxDuration(int maxDuration) {
        this.maxDuration = maxDuration;
    }
}
