package lecho.lib.hellocharts.view;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.SelectedValue;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The chart views with the background color of their plot area (setChatBackgroundColor, used by the
 * bar and line charts of SChartsView), and a touched column reported to its listener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartBackgroundTest {
    private static final int GRID_COLOR = Color.rgb(10, 200, 30);

    private Bitmap draw(AbstractChartView chart) {
        chart.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 300, 300);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A chart whose values stay in the bottom tenth of the plot area. */
    private void lowViewport(AbstractChartView chart) {
        chart.setViewportCalculationEnabled(false);
        Viewport viewport = new Viewport(-1, 10, 1, 0);
        chart.setMaximumViewport(viewport);
        chart.setCurrentViewport(viewport);
    }

    @Test
    public void theColumnPlotAreaTakesTheBackgroundColor() {
        ColumnChartView chart = new ColumnChartView(RuntimeEnvironment.getApplication());
        List<SubcolumnValue> values = Collections.singletonList(new SubcolumnValue(1, Color.BLUE));
        List<Column> columns = Collections.singletonList(new Column(values));
        chart.setColumnChartData(new ColumnChartData(columns));
        lowViewport(chart);

        Bitmap plain = draw(chart);
        chart.setChatBackgroundColor(GRID_COLOR);
        Bitmap colored = draw(chart);

        Rect area = chart.getChartComputator().getContentRectMinusAxesMargins();
        assertEquals(0, Color.alpha(plain.getPixel(area.left + 5, area.top + 5)));
        assertEquals(GRID_COLOR, colored.getPixel(area.left + 5, area.top + 5));
    }

    @Test
    public void theLinePlotAreaTakesTheBackgroundColor() {
        LineChartView chart = new LineChartView(RuntimeEnvironment.getApplication());
        List<PointValue> points = new ArrayList<>();
        points.add(new PointValue(-1, 1));
        points.add(new PointValue(1, 1));
        chart.setLineChartData(new LineChartData(Collections.singletonList(new Line(points))));
        lowViewport(chart);
        chart.setChatBackgroundColor(GRID_COLOR);

        Bitmap colored = draw(chart);
        Rect area = chart.getChartComputator().getContentRectMinusAxesMargins();
        assertEquals(GRID_COLOR, colored.getPixel(area.centerX(), area.top + 5));
    }

    @Test
    public void aTouchedColumnIsReported() {
        ColumnChartView chart = new ColumnChartView(RuntimeEnvironment.getApplication());
        final SubcolumnValue value = new SubcolumnValue(5, Color.BLUE);
        chart.setColumnChartData(new ColumnChartData(Collections.singletonList(new Column(Collections.singletonList(value)))));
        final Object[] reported = new Object[1];
        chart.setOnValueTouchListener(new ColumnChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue selected) {
                reported[0] = selected;
            }

            @Override
            public void onValueDeselected() {
                reported[0] = "none";
            }
        });
        SelectedValue selected = new SelectedValue();
        selected.set(0, 0, SelectedValue.SelectedValueType.COLUMN);
        chart.getChartRenderer().selectValue(selected);
        chart.callTouchListener();
        assertSame(value, reported[0]);

        chart.getChartRenderer().clearTouch();
        chart.callTouchListener();
        assertEquals("none", reported[0]);
    }
}
