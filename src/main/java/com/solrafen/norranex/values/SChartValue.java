/*
 * Chart value with no state of its own beyond SImageValue: it adds only constructors, a clone that
 * keeps the copied state under a new control id, and an empty factory.
 */
package com.solrafen.norranex.values;

public class SChartValue extends SImageValue {
    public SChartValue() {
        super();
    }

    public SChartValue(String controlId) {
        super(controlId);
    }

    @Override
    public SChartValue clone(final String newControlId) {
        SChartValue cloned = new SChartValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    public static SChartValue createEmpty(){
        SChartValue chartValue = new SChartValue();
        chartValue.setEmpty(true);
        return chartValue;
    }
}
