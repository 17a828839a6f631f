/*
 * Contract each chart type implements so a host can get its View, configure it from a control and
 * axes, pass data sets, and attach a listener and label replacer.
 */
package com.solrafen.norranex.ui.view.chart;

import android.view.View;

import com.solrafen.norranex.config.ChartAxis;
import com.solrafen.norranex.config.controls.ChartControl;

import java.util.List;

interface IChartSubView {

    View getChartView();

    void createChart(ChartControl control);

    void setChartAxis(ChartAxis xAxisPie, ChartAxis yAxisPie);

    void setChartDataSets(List<ChartDataSet> tmpChartDataSet);

    void setOnChartListener(OnChartListener onChartListener);

    void setChartReplacer(ChartReplacer chartReplacer);
}
