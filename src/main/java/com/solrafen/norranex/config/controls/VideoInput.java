/*
 * Configures a video-recording form input: its record quality (MEDIUM unless set), a maximum
 * duration that stays 0 unless set, the field id it exposes through HasFieldId, and a separate
 * thumbnail field id kept as a plain string. The field id starts as FieldId.EMPTY rather than
 * null.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

public class VideoInput extends FormInput implements HasFieldId {
	private RecordQuality recordQuality = RecordQuality.MEDIUM;
	private int maxDuration;

	private FieldId fieldId = FieldId.EMPTY;

	private String thumbnailFieldId;

	public VideoInput() {}

	public VideoInput(NorranexButton other) {
		super(other);
	}

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }
    public void setFieldId(final FieldId fieldId) {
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

	public String getThumbnailFieldId() {
		return thumbnailFieldId;
	}
	public void setThumbnailFieldId(final String thumbnailFieldId) {
		this.thumbnailFieldId = thumbnailFieldId;
	}
}
