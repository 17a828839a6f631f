package com.solrafen.norranex.config.controls;

/**
 * A formula that shows/hides or enables/disables a control.
 * An inverted formula works the other way round: its true result hides (disables) the control.
 */
public class Formula {
    private String formula = "";
    private boolean inverted = false;

    public Formula() {
    }

    public Formula(String formula) {
        this.formula = formula;
    }

    public Formula(String formula, boolean inverted) {
        this.formula = formula;
        this.inverted = inverted;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    @Override
    public String toString() {
        return (inverted ? "!" : "") + formula;
    }
}
