/*
 * Shows line chart data through the hellocharts view machinery: the constructor installs a
 * LineChartRenderer that reads the data back through this view as its provider, and data is set
 * through setLineChartData, which swaps null for dummy data and then tells the superclass the data
 * changed. callTouchListener reports the renderer's selection by looking up the chosen point by
 * line and value index. onDraw fills the content area inside the axes margins before the
 * superclass draws the chart over it.
 */
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import lecho.lib.hellocharts.listener.DummyLineChartOnValueSelectListener;
import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.ChartData;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.provider.LineChartDataProvider;
import lecho.lib.hellocharts.renderer.LineChartRenderer;

/**
 * The line chart of hellocharts, with a background color for the area the lines are drawn in
 * ({@link #setChatBackgroundColor(int)}).
 */
public class LineChartView extends AbstractChartView implements LineChartDataProvider {
    private static final String TAG = "LineChartView";
    protected LineChartData data;
    /**
     * Starts as a dummy listener so callTouchListener can call it without a null check;
     * setOnValueTouchListener ignores null to keep that so.
     */
    protected LineChartOnValueSelectListener onValueTouchListener = new DummyLineChartOnValueSelectListener();
    private final Paint chartBackgroundPaint = new Paint();

    public LineChartView(Context context) {
        this(context, null, 0);
    }

    public LineChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        chartBackgroundPaint.setStyle(Paint.Style.FILL);
        // Transparent by default, so onDraw skips the background fill until setChatBackgroundColor
        // gives a colour with nonzero alpha.
        chartBackgroundPaint.setColor(Color.TRANSPARENT);
        setChartRenderer(new LineChartRenderer(context, this, this));
        setLineChartData(LineChartData.generateDummyData());
    }

    @Override
    public LineChartData getLineChartData() {
        return data;
    }

    @Override
    public void setLineChartData(LineChartData data) {
        // Null becomes generated dummy data, so data is never null for the renderer or
        // callTouchListener.
        this.data = data != null ? data : LineChartData.generateDummyData();
        super.onChartDataChange();
    }

    @Override
    public ChartData getChartData() {
        return data;
    }

    @Override
    public void callTouchListener() {
        SelectedValue selectedValue = chartRenderer.getSelectedValue();
        if (selectedValue.isSet()) {
            // The first index picks the line and the second the value in it; for example (1, 3)
            // gives the fourth point of the second line.
            PointValue point = data.getLines().get(selectedValue.getFirstIndex()).getValues()
                    .get(selectedValue.getSecondIndex());
            onValueTouchListener.onValueSelected(selectedValue.getFirstIndex(), selectedValue.getSecondIndex(), point);
        } else {
            onValueTouchListener.onValueDeselected();
        }
    }

    public LineChartOnValueSelectListener getOnValueTouchListener() {
        return onValueTouchListener;
    }

    public void setOnValueTouchListener(LineChartOnValueSelectListener touchListener) {
        if (touchListener != null) {
            this.onValueTouchListener = touchListener;
        }
    }

    /**
     * Sets the color of the area the lines are drawn in (inside the axes).
     */
    public void setChatBackgroundColor(int color) {
        chartBackgroundPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A colour with alpha 0, such as the default transparent one, would draw nothing, so the
        // fill is skipped; it is also skipped while the view is disabled.
        if (isEnabled() && Color.alpha(chartBackgroundPaint.getColor()) != 0) {
            canvas.drawRect(chartComputator.getContentRectMinusAxesMargins(), chartBackgroundPaint);
        }
        // Runs after the fill so the axes and lines are drawn over the background.
        super.onDraw(canvas);
    }
}
