/*
 * Image control copied from an existing button. It adds an image field id, which is FieldId.EMPTY
 * until set, and a keep-original-ratio flag that is off by default.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

public class Image extends NorranexButton implements HasFieldId {
    private FieldId imageFieldId = FieldId.EMPTY;
    private boolean keepOriginalRatio = false;

    public Image(NorranexButton button) {
        super(button);
    }

    public void setImageFieldId(FieldId imageFieldId) {
        this.imageFieldId = imageFieldId;
    }

    public FieldId getImageFieldId() {
        return imageFieldId;
    }

    /**
     * Returns the image field id, so HasFieldId callers and getImageFieldId always see the same
     * value.
     */
    @Override
    public FieldId getFieldId() {
        return getImageFieldId();
    }

    public boolean isKeepOriginalRatio() {
        return keepOriginalRatio;
    }

    public void setKeepOriginalRatio(boolean keepOriginalRatio) {
        this.keepOriginalRatio = keepOriginalRatio;
    }
}
