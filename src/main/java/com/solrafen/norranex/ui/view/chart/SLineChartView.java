/*
 * Shows one or more data series as a line or point chart on top of the hellocharts LineChartView.
 * createChart stores the ChartControl and display flags, setChartAxis records axis types, titles
 * and an optional fixed Y range, and setChartReplacer installs a LineReplacementStrategy.
 * setChartDataSets then builds axis labels, one Line per data set with point labels from the
 * replacer, the axes and the viewport, and finally hands the legend to the listener. The control,
 * axis types, replacer and listener are all read while data is set, so those four setters have to
 * be called before setChartDataSets.
 */
package com.solrafen.norranex.ui.view.chart;

import android.content.Context;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.ValueShape;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

class SLineChartView extends LineChartView implements IChartSubView{

    private static final String TAG = SLineChartView.class.getSimpleName();

    /**
     * Axis titles stay empty unless setChartAxis finds the matching axis title marked visible.
     */
    private String titleAxisX = "";
    private String titleAxisY = "";
    /**
     * Rebuilt on every setChartDataSets call, one entry per data set, and passed to the listener
     * so the legend matches the line colours.
     */
    private List<SChartLegendView.LegendItem> legendValues = new ArrayList<>();
    /**
     * Raw Y-range bounds, kept as strings and parsed only when shifting is enabled.
     */
    private String startValueAxis;
    private String endValueAxis;
    private OnChartListener onChartListener;
    private DataType yAxisType;
    private DataType xAxisType;
    /**
     * True only for the LINE chart type; any other type draws points without connecting lines.
     */
    private boolean isVisibleLines = true;
    private boolean isShiftingAxis = false;
    private boolean isDrawValuesLabels = false;
    private boolean isVisibleLabelForSelected = true;
    private ChartControl chartControl;
    /**
     * Epoch milliseconds of the earliest point in the first date/time data set; later data sets
     * and the axis formatter measure their minute offsets from it.
     */
    private long baseValue = 0;
    private ChartReplacer chartReplacer;

    public SLineChartView(final Context context) {
        super(context);
    }

    @Override
    public View getChartView() {
        return this;
    }

    @Override
    public void createChart(final ChartControl chartControl) {
        this.chartControl = chartControl;
        setChatBackgroundColor(chartControl.getGridBgColor());
        isVisibleLines = ChartUtils.ChartType.LINE.equals(chartControl.getChartType());
        isDrawValuesLabels = chartControl.isDrawValues();
        isVisibleLabelForSelected = !isDrawValuesLabels;
        setValueSelectionEnabled(isVisibleLabelForSelected);
        setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int lineIndex, int pointIndex, PointValue point) {
                // A touched point is reported to the listener with null rather than the point
                // itself.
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
        this.isShiftingAxis = yAxis.isShiftingAxis();
        this.startValueAxis = yAxis.getStartValueAxis();
        this.endValueAxis = yAxis.getEndValueAxis();
        if (xAxis.isTitleVisible()) {
            titleAxisX = xAxis.getTitleAxis();
        }
        if (yAxis.isTitleVisible()) {
            titleAxisY = yAxis.getTitleAxis();
        }
    }

    @Override
    public void setChartDataSets(List<ChartDataSet> dataSets) {
        // Axis labels come from the first data set only, so every TEXT series is expected to
        // follow the same category order.
        List<AxisValue> listAxisValues = getLabelsAxis(dataSets);
        // Lines are built before the axes because building the date points sets baseValue, which
        // setAxis passes to the date formatter.
        LineChartData data = getLineDataValue(dataSets);
        setAxis(data, listAxisValues);
        setLineChartData(data);
        // Runs after the data is applied because the new data resets the maximum viewport that
        // setShifting then narrows.
        setShifting();
        onChartListener.onStartLegendDraw(legendValues);

    }

    private void setShifting() {
        // If either bound fails to parse, the error is logged and the automatically computed
        // viewport is kept.
        if (isShiftingAxis){
            try {
                float start = Float.parseFloat(startValueAxis);
                float end = Float.parseFloat(endValueAxis);
                resetViewport(start,end);
            }
            catch (NumberFormatException e){
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void setOnChartListener(OnChartListener chartListener) {
        this.onChartListener = chartListener;
    }

    @Override
    public void setChartReplacer(ChartReplacer chartReplacer) {
        this.chartReplacer = chartReplacer;
        // Each chart gets a fresh strategy; getPointValues later casts the replacer's strategy
        // back to this type, so the replacer must not be shared with a chart of another kind.
        LineReplacementStrategy tagsReplacer = new LineReplacementStrategy();
        this.chartReplacer.setReplacementStrategy(tagsReplacer);
    }

    private List<AxisValue> getLabelsAxis(List<ChartDataSet> dataSets) {
        List<AxisValue> axisValues = new ArrayList<>();
        if (DataType.TEXT.equals(xAxisType)) {
            // Category positions are 0, 1, 2, …, matching the X index given to TEXT points in
            // getPointValues.
            float i = 0;
            for (ChartDataSet.ChartDataValue value : dataSets.get(0).getValue()) {
                AxisValue axisValue = new AxisValue(i++).setLabel(value.getValueX().getTextValue());
                axisValues.add(axisValue);
            }
        }
        return axisValues;
    }

    private LineChartData getLineDataValue(List<ChartDataSet> dataSets) {
        legendValues.clear();
        List<PointValue> pointValues;
        List<Line> lines = new ArrayList<>();
        for (ChartDataSet dataSet : dataSets) {
            // indexOf gives the data set's position; only position 0 sets the shared date base
            // value.
            pointValues = getPointValues(dataSet.getValue(), dataSet.getLabel(), dataSets.indexOf(dataSet));
            Line line = new Line(pointValues)
                    .setColor(dataSet.getColor())
                    .setCubic(false)
                    .setFilled(false)
                    .setHasLabels(isDrawValuesLabels)
                    .setHasLabelsOnlyForSelected(isVisibleLabelForSelected)
                    .setHasLines(isVisibleLines)
                    .setHasPoints(true);
            // Runs after the builder chain because markers without a known shape turn points off
            // again.
            setLineShape(line, dataSet.getMarkerType());
            setLinePathEffect(line, dataSet.getLineType());
            lines.add(line);
            legendValues.add(new SChartLegendView.LegendItem(dataSet.getColor(), dataSet.getLabel()));
        }

        return new LineChartData(lines);
    }

    private List<PointValue> getPointValues(List<ChartDataSet.ChartDataValue> dataValues, String legend, int index) {
        List<PointValue> pointValues = new ArrayList<>();
        // The same strategy object is refilled for every point, and executeExpression is called
        // right after, so each label reflects only the current point and this data set's legend.
        LineReplacementStrategy tagsReplacer = ((LineReplacementStrategy) chartReplacer.getReplacementStrategy());
        tagsReplacer.setLegend(legend);
        // Points whose Y is not a non-empty number are skipped, leaving gaps in the series.
        if (DataType.TEXT.equals(xAxisType)) {
            for (ChartDataSet.ChartDataValue value : dataValues) {
                if (value.getValueY() instanceof SNumericValue && !value.getValueY().isEmpty()) {
                    SNumericValue dataValue = (SNumericValue) value.getValueY();
                    tagsReplacer.setValueX(xAxisType, value.getValueX());
                    tagsReplacer.setValueY(yAxisType, value.getValueY());
                    // X is the value's position in the full list (first equal element via
                    // indexOf), not its position among kept points, so skipped values leave a hole
                    // on the category axis.
                    PointValue pointValue = new PointValue(dataValues.indexOf(value), dataValue.doubleValue().floatValue());
                    pointValue.setLabel(chartReplacer.executeExpression());
                    pointValues.add(pointValue);
                }
            }
        } else if (DataType.NUMBER.equals(xAxisType)) {
            for (ChartDataSet.ChartDataValue value : dataValues) {
                if (value.getValueY() instanceof SNumericValue && value.getValueX() instanceof SNumericValue && !value.getValueY().isEmpty()) {
                    SNumericValue dataValueX = (SNumericValue) value.getValueX();
                    SNumericValue dataValueY = (SNumericValue) value.getValueY();

                    tagsReplacer.setValueX(xAxisType, value.getValueX());
                    tagsReplacer.setValueY(yAxisType, value.getValueY());
                    PointValue pointValue = new PointValue(dataValueX.doubleValue().floatValue(), dataValueY.doubleValue().floatValue());
                    pointValue.setLabel(chartReplacer.executeExpression());
                    pointValues.add(pointValue);
                }
            }
        } else if (isDateTimeAxis()) {
            // Date points are filtered first so the offset array and the list stay the same length
            // and can be indexed together.
            List<ChartDataSet.ChartDataValue> list = new ArrayList<>();
            for (ChartDataSet.ChartDataValue value : dataValues) {
                if (value.getValueY() instanceof SNumericValue && value.getValueX() instanceof SCalendarValue && !value.getValueY().isEmpty()) {
                    list.add(value);
                }
            }
            // Example: times of 1,200,000 ms and 1,320,000 ms with base 1,200,000 give X values 0
            // and 2, measured in minutes.
            long[] arrayX = getValuesWithOffsetOfDate(list, index == 0);
            for (int i = 0; i < arrayX.length; i++) {
                SNumericValue dataValue = (SNumericValue) list.get(i).getValueY();
                tagsReplacer.setValueX(xAxisType, list.get(i).getValueX());
                tagsReplacer.setValueY(yAxisType, list.get(i).getValueY());
                PointValue pointValue = new PointValue(arrayX[i], dataValue.doubleValue().floatValue());
                pointValue.setLabel(chartReplacer.executeExpression());
                pointValues.add(pointValue);

            }
        }
        return pointValues;
    }

    private long[] getValuesWithOffsetOfDate(List<ChartDataSet.ChartDataValue> list, boolean getBaseValue) {
        // A value with no calendar keeps 0 in its slot, and that 0 also takes part in the minimum
        // search.
        long[] arrayX = new long[list.size()];

        for (int i = 0; i < list.size(); i++) {
            ChartDataSet.ChartDataValue value = list.get(i);
            SCalendarValue xValue = (SCalendarValue) value.getValueX();
            Calendar calendar = xValue.getCalendar();
            if (calendar != null) {
                arrayX[i] = calendar.getTimeInMillis();
            }
        }
        if (getBaseValue) {
            // Only the first data set sets the base, so every later series shares its origin and
            // lines stay aligned in time.
            baseValue = minValue(arrayX);
        }
        for (int i = 0; i < arrayX.length; i++) {
            // Converting to whole minutes since the base keeps X small enough for float chart
            // coordinates; anything below a minute is cut off by integer division.
            arrayX[i] = (arrayX[i] - baseValue) / (60 * 1000);
        }
        return arrayX;
    }

    private long minValue(long[] value) {
        // An empty series gives base 0, so nothing is subtracted.
        if (value.length != 0) {
            long min = Long.MAX_VALUE;
            for (long numb : value) {
                if (numb < min) {
                    min = numb;
                }
            }
            return min;
        } else {
            return 0;
        }
    }

    private boolean isDateTimeAxis() {
        return DataType.DATE.equals(xAxisType) || DataType.TIME.equals(xAxisType) || DataType.DATETIME.equals(xAxisType);
    }

    private void setLineShape(Line line, ChartUtils.ChartMarkerType markerType){
        switch (markerType){
            case RHOMBUS:{
                line.setShape(ValueShape.DIAMOND);
                break;
            }
            case CIRCLE:{
                line.setShape(ValueShape.CIRCLE);
                break;
            }
            case SQUARE:{
                line.setShape(ValueShape.SQUARE);
                break;
            }
            // Any marker type other than the three listed draws a line without point markers.
            default:{
                line.setHasPoints(false);
                break;
            }
        }
    }

    private void setLinePathEffect(Line line, ChartUtils.ChartLineType lineType) {
        if (ChartUtils.ChartLineType.DASHED.equals(lineType)) {
            // Ten pixels drawn, then ten skipped; the dotted style below draws one pixel per
            // eleven, and any other line type stays solid.
            PathEffect pathEffect = new DashPathEffect(new float[] { 10, 10 }, 0);
            line.setPathEffect(pathEffect);
        } else if (ChartUtils.ChartLineType.DOTTED.equals(lineType)) {
            PathEffect pathEffect = new DashPathEffect(new float[] { 1, 10 }, 0);
            line.setPathEffect(pathEffect);
        }
    }

    private void setAxis(LineChartData data, List<AxisValue> axisValues) {
        Typeface globalTypeFace = StylingUtils.getTypeFaceOneOf(NorranexApplication.getAppTheme().getGlobalFont(), "Verdana");
        Axis axisX = new Axis();
        // Fixed category labels are used only for TEXT axes; numeric and date axes keep the
        // library's automatic labels.
        if (!axisValues.isEmpty()) {
            axisX.setValues(axisValues).setMaxLabelChars(0);
        }
        axisX.setLineColor(chartControl.getGridColor()).setHasLines(true).setTypeface(globalTypeFace).setTextColor(chartControl.getAxisColor()).setName(titleAxisX);
        if (isDateTimeAxis()) {
            // The formatter gets the same base value used for the points, so minute offsets can be
            // shown as dates or times.
            axisX.setFormatter(new DateValueFormatter(xAxisType, baseValue));
        }
        data.setAxisXBottom(axisX);
        Axis axisY = new Axis().setHasLines(true).setLineColor(chartControl.getGridColor()).setTypeface(globalTypeFace).setTextColor(chartControl.getAxisColor()).setName(titleAxisY);
        data.setValueLabelTypeface(globalTypeFace);
        data.setAxisYLeft(axisY);
        data.setBaseValue(Float.NEGATIVE_INFINITY);
    }

    private void resetViewport(float bottom, float top) {
        // Sets the viewport height range to (bottom, top)
        final Viewport v = new Viewport(getMaximumViewport());
        v.bottom = bottom;
        v.top = top;
        // Setting both the maximum and current viewport fixes the Y range, so zooming out cannot
        // go beyond it.
        setMaximumViewport(v);
        setCurrentViewport(v);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ViewUtils.processInnerScroll is only given the event while the chart is zoomed in; at
        // normal zoom the event goes straight to the chart.
        if (getZoomLevel() > 1.0f) {
            ViewUtils.processInnerScroll(this, event);
        }
        return super.onTouchEvent(event);
    }
}
