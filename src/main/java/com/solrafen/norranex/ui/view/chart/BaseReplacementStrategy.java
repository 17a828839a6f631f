/*
 * Substitutes chart placeholder tags in an expression with stored X and Y values, which callers
 * set beforehand through chainable setters that convert each value to text via FormulasEngine;
 * unset values stay empty strings.
 */
package com.solrafen.norranex.ui.view.chart;

import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.formulas.FormulasEngine;
import com.solrafen.norranex.values.SValue;

import java.util.regex.Matcher;

abstract class BaseReplacementStrategy {

    private String valueX = "";
    private String valueY = "";

    public BaseReplacementStrategy() {
    }

    /**
     * Tags match case-insensitively, so with X set to "3", "<CHART.x>+1" becomes "3+1"; X is
     * replaced before Y.
     */
    public String replaceChartTags(String expression) {
        return replaceAll(replaceAll(expression, "(?i)<chart.X>", valueX, false), "(?i)<chart.Y>", valueY, false);
    }

    protected String replaceAll(String source, String target, String replacement, boolean quoted) {
        // quoteReplacement makes any "$" or "\" in the value literal text rather than group
        // references.
        return quoted ? source.replaceAll(target, Matcher.quoteReplacement("\""+replacement+"\"")) : source.replaceAll(target, Matcher.quoteReplacement(replacement));
    }

    public BaseReplacementStrategy setValueX(DataType dataType, SValue sValue) {
        this.valueX = FormulasEngine.valueToString(dataType, sValue);
        return this;
    }

    public BaseReplacementStrategy setValueY(DataType dataType, SValue sValue) {
        this.valueY = FormulasEngine.valueToString(dataType, sValue);
        return this;
    }
}
