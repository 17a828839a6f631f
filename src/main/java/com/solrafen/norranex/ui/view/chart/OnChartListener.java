/*
 * Callbacks through which a chart view hands legend entries to its host and reports a touched
 * value.
 */
package com.solrafen.norranex.ui.view.chart;

import com.solrafen.norranex.database.DatasourceItem;

import java.util.List;

interface OnChartListener {
    void onStartLegendDraw(List<SChartLegendView.LegendItem> chartDataSets);

    void onValueTouched(DatasourceItem item);
}
