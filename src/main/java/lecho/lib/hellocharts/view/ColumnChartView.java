/*
 * A hellocharts column chart view that can paint a background fill behind the plotted area before
 * the usual drawing. Neither the data nor the listener is ever null: null data is swapped for
 * generated dummy data, and a null listener is ignored. When the renderer reports a selection,
 * callTouchListener looks up the touched subcolumn value and passes it to the listener with its
 * indexes.
 */
package lecho.lib.hellocharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.listener.DummyColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.ChartData;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.provider.ColumnChartDataProvider;
import lecho.lib.hellocharts.renderer.ColumnChartRenderer;

/**
 * The column chart of hellocharts, with a background color for the area the columns are drawn in
 * ({@link #setChatBackgroundColor(int)}).
 */
public class ColumnChartView extends AbstractChartView implements ColumnChartDataProvider {
    private static final String TAG = "ColumnChartView";
    /**
     * Never null after the constructor. getChartData returns this same object.
     */
    private ColumnChartData data;
    /**
     * Starts as a do-nothing listener, so callTouchListener needs no null check.
     */
    private ColumnChartOnValueSelectListener onValueTouchListener = new DummyColumnChartOnValueSelectListener();
    private final Paint chartBackgroundPaint = new Paint();

    public ColumnChartView(Context context) {
        this(context, null, 0);
    }

    public ColumnChartView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColumnChartView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        chartBackgroundPaint.setStyle(Paint.Style.FILL);
        // Transparent by default, which onDraw takes as no background.
        chartBackgroundPaint.setColor(Color.TRANSPARENT);
        setChartRenderer(new ColumnChartRenderer(context, this, this));
        setColumnChartData(ColumnChartData.generateDummyData());
    }

    @Override
    public ColumnChartData getColumnChartData() {
        return data;
    }

    @Override
    public void setColumnChartData(ColumnChartData data) {
        // Null data is replaced by dummy data, and then the base class is told that the data
        // changed.
        this.data = data != null ? data : ColumnChartData.generateDummyData();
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
            // The first index picks the column, and the second picks the value within that column.
            SubcolumnValue value = data.getColumns().get(selectedValue.getFirstIndex()).getValues()
                    .get(selectedValue.getSecondIndex());
            onValueTouchListener.onValueSelected(selectedValue.getFirstIndex(), selectedValue.getSecondIndex(), value);
        } else {
            onValueTouchListener.onValueDeselected();
        }
    }

    public ColumnChartOnValueSelectListener getOnValueTouchListener() {
        return onValueTouchListener;
    }

    public void setOnValueTouchListener(ColumnChartOnValueSelectListener touchListener) {
        // A null listener is ignored, and the current one is kept.
        if (touchListener != null) {
            this.onValueTouchListener = touchListener;
        }
    }

    /**
     * Sets the color of the area the columns are drawn in (inside the axes).
     */
    public void setChatBackgroundColor(int color) {
        chartBackgroundPaint.setColor(color);
        // Redraws so the new color shows at once.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skipped while the view is disabled or the color is fully transparent. It is drawn before
        // super.onDraw so that the axes and columns paint over it.
        if (isEnabled() && Color.alpha(chartBackgroundPaint.getColor()) != 0) {
            canvas.drawRect(chartComputator.getContentRectMinusAxesMargins(), chartBackgroundPaint);
        }
        super.onDraw(canvas);
    }
}
