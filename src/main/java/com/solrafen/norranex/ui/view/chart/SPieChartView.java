/*
 * Shows the first data set as a pie chart on top of the hellocharts PieChartView. createChart
 * reads the label flags and an optional label-to-colour map, setChartAxis stores the axis types,
 * and setChartReplacer installs a PieReplacementStrategy. setChartDataSets turns each numeric
 * entry into a slice whose label comes from the replacer, fills the legend with matching colours,
 * applies the data and notifies the listener. Slices are built only when X is TEXT and Y is
 * NUMBER; otherwise an empty pie is shown.
 */
package com.solrafen.norranex.ui.view.chart;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.ChartAxis;
import com.solrafen.norranex.config.controls.ChartControl;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.utils.ChartUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SNumericValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lecho.lib.hellocharts.listener.PieChartOnValueSelectListener;
import lecho.lib.hellocharts.model.PieChartData;
import lecho.lib.hellocharts.model.SliceValue;
import lecho.lib.hellocharts.view.PieChartView;

class SPieChartView extends PieChartView implements IChartSubView {

    private List<SChartLegendView.LegendItem> legendValues = new ArrayList<>();
    private OnChartListener onChartListener;
    private DataType xAxisType;
    private DataType yAxisType;
    private boolean hasLabels = false;
    /**
     * True only when values are not always drawn, which also turns on touch selection.
     */
    private boolean hasLabelForSelected = true;
    /**
     * Optional label-to-colour map from the chart control; null means palette colours chosen by
     * position.
     */
    private Map<String, Integer> colorsMap;
    private ChartReplacer chartReplacer;

    public SPieChartView(final Context context) {
        super(context);
    }

    @Override
    public View getChartView() {
        return this;
    }

    @Override
    public void createChart(final ChartControl chartControl) {
        hasLabels = chartControl.isDrawValues();
        colorsMap = chartControl.getPieColorsMap();
        hasLabelForSelected = !hasLabels;
        setValueSelectionEnabled(hasLabelForSelected);
        setCircleFillRatio(1f);
        setOnValueTouchListener(new PieChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int arcIndex, SliceValue value) {
                    // A touched slice is reported with null, as in the line chart.
                    onChartListener.onValueTouched(null);
            }

            @Override
            public void onValueDeselected() {
                // do nothing

            }
        });
    }

    @Override
    public void setChartAxis(ChartAxis xAxis, ChartAxis yAxis) {
        this.xAxisType = xAxis.getTypeAxis();
        this.yAxisType = yAxis.getTypeAxis();
    }

    @Override
    public void setChartDataSets(List<ChartDataSet> dataSets) {
        // Only the first data set is drawn; the list must contain at least one entry.
        List<SliceValue> dataSetValue = setChartAxisValue(dataSets.get(0));
        setChartData(dataSetValue);
        onChartListener.onStartLegendDraw(legendValues);
    }

    @Override
    public void setOnChartListener(OnChartListener chartListener) {
        this.onChartListener = chartListener;
    }

    @Override
    public void setChartReplacer(ChartReplacer chartReplacer) {
        this.chartReplacer = chartReplacer;
        PieReplacementStrategy tagsReplacer = new PieReplacementStrategy();
        this.chartReplacer.setReplacementStrategy(tagsReplacer);
    }

    private List<SliceValue> setChartAxisValue(ChartDataSet dataSet) {
        legendValues.clear();
        List<SliceValue> sliceValues = new ArrayList<>();
        if (DataType.TEXT.equals(xAxisType) && DataType.NUMBER.equals(yAxisType)) {
            List<ChartDataSet.ChartDataValue> dataValues = dataSet.getValue();
            // percentage holds one percent of the total, so weight / percentage gives each slice's
            // share in percent.
            float percentage = calculatePercent(dataValues);
            PieReplacementStrategy tagsReplacer = (PieReplacementStrategy) chartReplacer.getReplacementStrategy();
            for (ChartDataSet.ChartDataValue value : dataValues) {
                if (value.getValueY() instanceof SNumericValue && !value.getValueY().isEmpty()) {
                    SNumericValue valueY = (SNumericValue) value.getValueY();
                    float weight = valueY.doubleValue().floatValue();
                    tagsReplacer.setValueY(yAxisType, value.getValueY());
                    tagsReplacer.setValueX(xAxisType, value.getValueX());
                    tagsReplacer.setPercent(weight / percentage);
                    String label = value.getValueX().getTextValue();
                    // The colour is picked once and shared by the slice and its legend entry, so
                    // both always match.
                    int color = getColor(label, dataValues.indexOf(value));
                    SliceValue sliceValue = new SliceValue(valueY.doubleValue().floatValue(), color)
                            .setLabel(chartReplacer.executeExpression())
                            .setTarget(20.0f);
                    legendValues.add(new SChartLegendView.LegendItem(color, label));
                    sliceValues.add(sliceValue);
                }
            }
        }
        return sliceValues;
    }

    private int getColor(String label, int i) {
        // With a map, a label missing from it gets a newly generated random colour on every call,
        // so the colour can change between redraws.
        if (colorsMap == null) {
            return ChartUtils.getColor(i);
        } else {
            if (colorsMap.containsKey(label)) {
                return colorsMap.get(label);
            } else {
                return ChartUtils.generateRandomColor();
            }
        }
    }

    private float calculatePercent(List<ChartDataSet.ChartDataValue> dataValues) {
        float sum = 0;
        for (ChartDataSet.ChartDataValue value : dataValues) {
            if (value.getValueY() instanceof SNumericValue && !value.getValueY().isEmpty()) {
                SNumericValue valueY = (SNumericValue) value.getValueY();
                // Absolute values are summed, so for 30, -10 and 60 the total is 100, one percent
                // is 1, and the slices get 30, -10 and 60 percent.
                sum += Math.abs(valueY.doubleValue().floatValue());
            }
        }
        return sum / 100;
    }

    private void setChartData(final List<SliceValue> sliceValues) {
        PieChartData data;
        // With no slices, an empty PieChartData is applied, so any earlier slices are cleared.
        if (!sliceValues.isEmpty()) {
            data = new PieChartData(sliceValues);
            data.setHasLabels(hasLabels);
            data.setHasLabelsOnlyForSelected(hasLabelForSelected);
            Typeface globalTypeFace = StylingUtils.getTypeFaceOneOf(NorranexApplication.getAppTheme().getGlobalFont(), "Verdana");
            data.setValueLabelTypeface(globalTypeFace);
            data.setValueLabelsTextColor(Color.WHITE);
            // Two units smaller than the configured base text size, multiplied by the app scale,
            // then converted from pixels to dp using the screen density.
            int valueTextSize = (int) (((NorranexApplication.getConfig().getInitTextSize() - 2) * NorranexApplication.getConfig().getScale()));
            data.setValueLabelTextSize(lecho.lib.hellocharts.util.ChartUtils.px2dp(getResources().getDisplayMetrics().density, valueTextSize));
            data.setHasLabelsOutside(false);
            data.setHasCenterCircle(false);

        } else {
            data = new PieChartData();
        }
        setPieChartData(data);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Unlike the line chart, every touch goes through ViewUtils.processInnerScroll, whatever
        // the zoom level.
        ViewUtils.processInnerScroll(this, event);
        return super.onTouchEvent(event);
    }

}
