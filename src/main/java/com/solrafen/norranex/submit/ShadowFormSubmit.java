package com.solrafen.norranex.submit;

import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.database.orm.FormSubmitTaskRecord;

public class ShadowFormSubmit extends AbstractFormSubmit {

    public ShadowFormSubmit(Control formControl) {
        super(formControl);
    }

    @Override
    public void preProcessSubmit(FormSubmitTaskRecord submitTaskRecord) {
        // do nothing, we don't need preprocessing for shadow submit
    }

    @Override
    public void updateProgress(FormSubmitTaskRecord submitTaskRecord) {
        // suppress all progress messages
    }
}
