/*
 * Holds one chart series: an ordered list of X/Y value pairs plus the color, label, marker type
 * and line type used to draw it. The bar view reads each set's values by index, paints them in the
 * set's color and shows the label as legend text. Marker and line type stay NONE until set. The
 * value list is kept and returned by reference, so later edits to it show up in the chart.
 */
package com.solrafen.norranex.ui.view.chart;

import com.solrafen.norranex.utils.ChartUtils;
import com.solrafen.norranex.values.SValue;

import java.util.List;

class ChartDataSet {
    private List<ChartDataValue> value;
    private int color;
    private String label;
    private ChartUtils.ChartMarkerType markerType = ChartUtils.ChartMarkerType.NONE;
    private ChartUtils.ChartLineType lineType = ChartUtils.ChartLineType.NONE;

    public ChartDataSet() {
    }

    public int getColor() {
        return color;
    }

    public String getLabel() {
        return label;
    }

    public ChartUtils.ChartMarkerType getMarkerType() {
        return markerType;
    }

    public ChartUtils.ChartLineType getLineType() {
        return lineType;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMarkerType(ChartUtils.ChartMarkerType markerType) {
        this.markerType = markerType;
    }

    public void setLineType(ChartUtils.ChartLineType lineType) {
        this.lineType = lineType;
    }

    public List<ChartDataValue> getValue() {
        return value;
    }

    public void setValue(List<ChartDataValue> value) {
        this.value = value;
    }

    /**
     * Immutable X/Y pair; the bar view places it by its position in the list, not by its X value.
     */
    public static class ChartDataValue {
        private SValue valueX;
        private SValue valueY;

        public ChartDataValue(SValue valueX, SValue valueY) {
            this.valueX = valueX;
            this.valueY = valueY;
        }

        public SValue getValueX() {
            return valueX;
        }

        public SValue getValueY() {
            return valueY;
        }
    }
}
