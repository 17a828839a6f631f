/*
 * Column chart on hellocharts: each value index across the data sets becomes one column, with one
 * subcolumn per data set in list order. The host must call createChart, setChartAxis,
 * setChartReplacer and setOnChartListener before setChartDataSets, which reads the control, axis
 * types, replacer strategy and listener they store. setChartDataSets builds X labels from the
 * first set, builds columns labelled through the replacer, applies axes, fixes the Y range when
 * shifting is on, then hands legend items to the listener.
 */
package com.solrafen.norranex.ui.view.chart;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.ChartAxis;
import com.solrafen.norranex.config.controls.ChartControl;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.utils.ChartUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SNumericValue;
import com.solrafen.norranex.values.SValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.ColumnChartView;

class SBarChartView extends ColumnChartView implements IChartSubView {

    private static final String TAG = SBarChartView.class.getSimpleName();

    /**
     * Set by setChartAxis; they decide which Y values count as numeric and how X labels are
     * formatted.
     */
    private DataType xAxisType;
    private DataType yAxisType;
    private boolean isDrawValuesLabels = false;
    /**
     * Opposite of isDrawValuesLabels after createChart: with labels drawn on every column,
     * selection is off; otherwise a label shows only on the selected column.
     */
    private boolean isVisibleLabelForSelected = true;
    /**
     * Comes from the Y axis; when true, setShifting pins the Y range to
     * startValueAxis..endValueAxis, parsed as integers.
     */
    private boolean isShiftingAxis = false;
    private String titleAxisX = "";
    private String titleAxisY = "";
    private String startValueAxis;
    private String endValueAxis;
    private ChartReplacer chartReplacer;
    private ChartControl chartControl;
    private OnChartListener onChartListener;

    public SBarChartView(Context context) {
        super(context);
    }

    @Override
    public View getChartView() {
        return this;
    }

    @Override
    public void createChart(ChartControl control) {
        this.chartControl = control;
        setChatBackgroundColor(control.getGridBgColor());
        isDrawValuesLabels = control.isDrawValues();
        isVisibleLabelForSelected = !isDrawValuesLabels;
        setValueSelectionEnabled(isVisibleLabelForSelected);
        // Any touched bar reports a null item, so the listener learns a touch happened; the column
        // index and value are not passed on.
        setOnValueTouchListener(new ColumnChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
                onChartListener.onValueTouched(null);
            }

            @Override
            public void onValueDeselected() {
            }
        });
    }

    @Override
    public void setChartAxis(ChartAxis xAxis, ChartAxis yAxis) {
        this.xAxisType = xAxis.getTypeAxis();
        this.yAxisType = yAxis.getTypeAxis();
        // Shifting and its bounds come from the Y axis only; the X axis supplies just its type and
        // title, and titles stay empty unless marked visible.
        this.isShiftingAxis = yAxis.isShiftingAxis();
        this.startValueAxis = yAxis.getStartValueAxis();
        this.endValueAxis = yAxis.getEndValueAxis();
        if (xAxis.isTitleVisible()) {
            this.titleAxisX = xAxis.getTitleAxis();
        }
        if (yAxis.isTitleVisible()) {
            this.titleAxisY = yAxis.getTitleAxis();
        }
    }

    @Override
    public void setChartDataSets(List<ChartDataSet> dataSets) {
        // The label count from the first data set fixes how many columns are built, so every set
        // needs at least that many values.
        List<AxisValue> axisValues = setLabelsAxis(dataSets);
        ColumnChartData columnChartData = setColumnDataValue(dataSets, axisValues.size());
        setAxis(columnChartData, axisValues);
        setColumnChartData(columnChartData);
        // Runs after the data is applied, so the copied maximum viewport already reflects the new
        // columns before its bottom and top are overridden.
        setShifting();
        // One legend entry per data set, in list order, with that set's color and label.
        onChartListener.onStartLegendDraw(getLegendValues(dataSets));
    }

    private void setShifting() {
        if (isShiftingAxis) {
            // Bounds must be whole numbers: "0" and "100" pin the Y range to 0–100, while "10.5"
            // or a null bound is logged and the viewport stays as computed.
            try {
                int start = Integer.parseInt(startValueAxis);
                int end = Integer.parseInt(endValueAxis);
                resetViewport(start, end);
            } catch (NumberFormatException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void setOnChartListener(OnChartListener onChartListener) {
        this.onChartListener = onChartListener;
    }

    @Override
    public void setChartReplacer(ChartReplacer chartReplacer) {
        this.chartReplacer = chartReplacer;
        // Always installs a fresh LineReplacementStrategy over whatever the replacer held;
        // getSubcolumnValue casts to this type.
        LineReplacementStrategy replacementStrategy = new LineReplacementStrategy();
        this.chartReplacer.setReplacementStrategy(replacementStrategy);
    }

    private ColumnChartData setColumnDataValue(List<ChartDataSet> dataSets, int sizeData) {
        // Example: two data sets with three values each give three columns of two subcolumns each,
        // ordered as the data set list.
        List<Column> columns = new ArrayList<>(sizeData);
        for (int i = 0; i < sizeData; i++) {
            List<SubcolumnValue> columnValues = new ArrayList<>();
            for (ChartDataSet dataSet : dataSets) {
                SubcolumnValue subcolumnValue = getSubcolumnValue(dataSet.getValue().get(i), dataSet.getColor(), dataSet.getLabel());
                columnValues.add(subcolumnValue);
            }
            Column column = new Column(columnValues).setHasLabels(isDrawValuesLabels)
                    .setHasLabelsOnlyForSelected(isVisibleLabelForSelected);
            columns.add(column);
        }
        return new ColumnChartData(columns);
    }

    private SubcolumnValue getSubcolumnValue(ChartDataSet.ChartDataValue dataValue, int color, String legend) {
        // The one shared strategy is refilled with legend, X and Y before executeExpression, so
        // each label uses only the current point's values.
        LineReplacementStrategy replacementStrategy = (LineReplacementStrategy) chartReplacer.getReplacementStrategy();
        replacementStrategy.setLegend(legend);
        String label = "";
        float y = 0;
        // Only a non-empty numeric Y on a NUMBER axis gets a height and a label; anything else
        // yields a zero-height bar with an empty label.
        if (dataValue.getValueY() instanceof SNumericValue && DataType.NUMBER.equals(yAxisType)
                && !dataValue.getValueY().isEmpty()) {
            SNumericValue valueY = (SNumericValue) dataValue.getValueY();
            y = valueY.doubleValue().floatValue();
            replacementStrategy.setValueX(xAxisType, dataValue.getValueX());
            replacementStrategy.setValueY(yAxisType, dataValue.getValueY());
            label = chartReplacer.executeExpression();
        }
        SubcolumnValue subcolumnValue = new SubcolumnValue(y, color);
        subcolumnValue.setLabel(label);
        return subcolumnValue;
    }

    private List<AxisValue> setLabelsAxis(List<ChartDataSet> dataSets) {
        List<AxisValue> axisValues = new ArrayList<>();
        // X labels come only from the first data set, at each value's list index; other sets' X
        // values are never used for labels, and the list must not be empty.
        List<ChartDataSet.ChartDataValue> dataValues = dataSets.get(0).getValue();
        for (ChartDataSet.ChartDataValue value : dataValues) {
            String label = getValueForSValue(value.getValueX(), xAxisType);
            AxisValue axisValue = new AxisValue(dataValues.indexOf(value)).setLabel(label);
            axisValues.add(axisValue);
        }
        return axisValues;
    }

    private String getValueForSValue(SValue sValue, DataType dataType) {
        String result = "";
        // NUMBER uses the value's toString, date and time types use ChartUtils' format for that
        // type, other types use the text value; a mismatched value class or null calendar gives an
        // empty label.
        switch (dataType) {
            case NUMBER:
                if (sValue instanceof SNumericValue) {
                    SNumericValue numericValue = (SNumericValue) sValue;
                    result = numericValue.toString();
                }
                break;
            case DATE:
            case TIME:
            case DATETIME:
                if (sValue instanceof SCalendarValue) {
                    SCalendarValue calendarValue = (SCalendarValue) sValue;
                    if (calendarValue.getCalendar() != null) {
                        SimpleDateFormat dateFormat = ChartUtils.getSimpleDateFormat(dataType);
                        result = dateFormat.format(calendarValue.getCalendar().getTime());
                    }
                }
                break;
            default:
                result = sValue.getTextValue();
                break;
        }
        return result;
    }

    private void resetViewport(int bottom, int top) {
        // Copies the maximum viewport to keep its X range, then sets the result as both maximum
        // and current so the visible area and its limit share the new Y bounds.
        final Viewport v = new Viewport(getMaximumViewport());
        v.bottom = bottom;
        v.top = top;
        setMaximumViewport(v);
        setCurrentViewport(v);
    }

    private void setAxis(ColumnChartData data, List<AxisValue> axisValues) {
        Typeface typeFaceOneOf = StylingUtils.getTypeFaceOneOf(NorranexApplication.getAppTheme().getGlobalFont(), "Verdana");
        // An empty first data set yields no X values, and then both axes are removed rather than
        // drawn.
        if (!axisValues.isEmpty()) {
            Axis axisX = new Axis();
            if (!axisValues.isEmpty()) axisX.setValues(axisValues).setMaxLabelChars(0);
            axisX.setName(titleAxisX)
                    .setLineColor(chartControl.getGridColor())
                    .setTextColor(chartControl.getAxisColor())
                    .setTypeface(typeFaceOneOf)
                    .setHasLines(true);
            data.setAxisXBottom(axisX);
            Axis axisY = new Axis().setName(titleAxisY)
                    .setLineColor(chartControl.getGridColor())
                    .setTextColor(chartControl.getAxisColor())
                    .setTypeface(typeFaceOneOf)
                    .setHasLines(true);
            data.setValueLabelTypeface(typeFaceOneOf);
            data.setAxisYLeft(axisY);
        } else {
            data.setAxisYLeft(null);
            data.setAxisXBottom(null);
        }
    }

    private List<SChartLegendView.LegendItem> getLegendValues(List<ChartDataSet> dataSets) {
        List<SChartLegendView.LegendItem> legendItemList = new ArrayList<>();
        for (ChartDataSet dataSet : dataSets) {
            SChartLegendView.LegendItem item = new SChartLegendView.LegendItem(dataSet.getColor(), dataSet.getLabel());
            legendItemList.add(item);
        }
        return legendItemList;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only when zoomed in past the full view (level above 1) does ViewUtils.processInnerScroll
        // get the event; the chart's own handling runs either way.
        if (getZoomLevel() > 1.0f) {
            ViewUtils.processInnerScroll(this, event);
        }
        return super.onTouchEvent(event);
    }
}
