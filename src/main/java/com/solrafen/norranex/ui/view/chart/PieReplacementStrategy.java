/*
 * Pie-label substitution: after the base tags, each case-insensitive <chart.percent> tag becomes
 * the stored percent, rounded half-up to two decimals.
 */
package com.solrafen.norranex.ui.view.chart;

import java.math.BigDecimal;
import java.math.RoundingMode;

class PieReplacementStrategy extends BaseReplacementStrategy {
    private float percent = 0;

    public PieReplacementStrategy() {
        super();
    }

    public String replaceChartTags(String expression) {
        return replacePercent(super.replaceChartTags(expression));
    }

    private String replacePercent(String expression) {
        return replaceAll(expression, "(?i)<chart.percent>", formatPercent(percent), false);
    }

    /**
     * BigDecimal rounding then String.valueOf(double): 33.333f gives "33.33", while 25f gives
     * "25.0" because extra trailing zeros are dropped.
     */
    private String formatPercent(float percent) {
        double roundValue = new BigDecimal(percent).setScale(2, RoundingMode.HALF_UP).doubleValue();
        return String.valueOf(roundValue);
    }

    public PieReplacementStrategy setPercent(float percent) {
        this.percent = percent;
        return this;
    }
}
