/*
 * Series-label substitution: after the base tags, each case-insensitive <chart.legend> tag becomes
 * the current legend text, which starts empty.
 */
package com.solrafen.norranex.ui.view.chart;

class LineReplacementStrategy extends BaseReplacementStrategy {

    private String legend = "";

    public LineReplacementStrategy() {
        super();
    }

    public String replaceChartTags(String expression) {
        return replaceAll(super.replaceChartTags(expression), "(?i)<chart.legend>", legend, true);
    }

    public BaseReplacementStrategy setLegend(String legend) {
        this.legend = legend;
        return this;
    }
}
