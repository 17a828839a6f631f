package com.solrafen.norranex.config.controls;

public class TableSelectionDataMapping extends DataMapping {
    // Show if the value in the target field should be submitted to the server together with the control value
    private boolean isSubmit;
    // This field is used to match the Input with table field to submit. Used only if isSubmit  == true.
    private String submitFieldId;

    public boolean isSubmit() {
        return isSubmit;
    }

    public void setSubmit(boolean isSubmit) {
        this.isSubmit = isSubmit;
    }

    public String getSubmitFieldId() {
        return submitFieldId;
    }

    public void setSubmitFieldId(String submitFieldId) {
        this.submitFieldId = submitFieldId;
    }
}
