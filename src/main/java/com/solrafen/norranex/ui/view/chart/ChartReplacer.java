/*
 * Turns a label expression into display text. The attached strategy substitutes chart tags with
 * the current point's values, FormulasEngine evaluates the result as TEXT (null becomes empty),
 * and the text is shortened. The strategy is mutable and shared, so callers fill its values before
 * each executeExpression call.
 */
package com.solrafen.norranex.ui.view.chart;

import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.formulas.FormulasEngine;

class ChartReplacer {
    private final String expression;
    private BaseReplacementStrategy replacementStrategy;

    public ChartReplacer(String expression) {
        this.expression = expression;
    }

    public void setReplacementStrategy(BaseReplacementStrategy replacementStrategy) {
        this.replacementStrategy = replacementStrategy;
    }

    public BaseReplacementStrategy getReplacementStrategy() {
        return replacementStrategy;
    }

    public String executeExpression() {
        String result = "";
        if (replacementStrategy != null && expression != null) {
            String replaseExpression = replacementStrategy.replaceChartTags(expression);
            result = calculate(replaseExpression);
            result = trimLabel(result);
        }
        return result;
    }

    private String calculate(String expression) {
        String result = FormulasEngine.executeExpression(expression, DataType.TEXT);
        if (result == null) {
            result = "";
        }
        return result;
    }

    /**
     * Caps labels at 32 characters: a 40-character label becomes its first 29 characters plus
     * "...", while one of exactly 32 is kept.
     */
    private String trimLabel(String label) {
        return label.length() > 32 ? label.substring(0, 29) + "..." : label;
    }
}
