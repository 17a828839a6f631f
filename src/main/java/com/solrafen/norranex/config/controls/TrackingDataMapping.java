package com.solrafen.norranex.config.controls;

/**
 * Maps a formula (on the form's values) to a field of the tracking datasource.
 */
public class TrackingDataMapping extends DataMapping {
    private String formula;

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
