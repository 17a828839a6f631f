/*
 * Chart helpers for an Android UI: a palette for indexed series colors, date formatter selection
 * per data type, and enums for chart options. Each enum's toString returns its display string, and
 * its fromString resolves text back through getEnumValueByString, which matches against that same
 * display string.
 */
package com.solrafen.norranex.utils;

import android.graphics.Color;

import com.solrafen.norranex.config.controls.DataType;

import java.text.SimpleDateFormat;
import java.util.Random;

public class ChartUtils {
    private static final String TAG = ChartUtils.class.getSimpleName();
    /**
     * Sixteen fixed colors; getColor uses them for positions 0 to 15.
     */
    public static final int[] PIE_COLORS = {Color.rgb(192, 255, 140), Color.rgb(255, 247, 140),
            Color.rgb(255, 208, 140), Color.rgb(140, 234, 255), Color.rgb(255, 140, 157),
            Color.rgb(179, 100, 53), Color.rgb(64, 89, 128), Color
            .rgb(149, 165, 124), Color.rgb(217, 184, 162), Color.rgb(191, 134, 134),
            Color.rgb(179, 48, 80), Color.rgb(193, 37, 82), Color
            .rgb(255, 102, 0), Color.rgb(245, 199, 0), Color.rgb(106, 150, 31), Color.rgb(179, 100, 53)};

    /**
     * Builds a new formatter on each call instead of sharing one. TIME and DATE get their own
     * patterns, and every other DataType falls through to the date-time pattern. A null dataType
     * throws NullPointerException at the switch.
     */
    public static SimpleDateFormat getSimpleDateFormat(DataType dataType) {
        SimpleDateFormat simpleDateFormat;
        switch (dataType) {
            case TIME:
                simpleDateFormat = new SimpleDateFormat(DateTimeUtils.getTimeFormat());
                break;
            case DATE:
                simpleDateFormat = new SimpleDateFormat(DateTimeUtils.getDateFormat());
                break;
            default:
                simpleDateFormat = new SimpleDateFormat(DateTimeUtils.getDateTimeFormat());
        }
        return simpleDateFormat;
    }

    public enum ChartLegendPosition {
        NONE("None"),
        LEFT("Left"),
        CENTER("Center"),
        RIGHT("Right");

        private String position;

        ChartLegendPosition(String position) {
            this.position = position;
        }

        /**
         * The display string returned here is also the text fromString accepts.
         */
        public String toString() {
            return this.position;
        }

        public static ChartLegendPosition fromString(String type) {
            return ChartUtils.getEnumValueByString(ChartLegendPosition.class, type);
        }
    }

    public enum ChartType {
        LINE("LineChart"),
        COLUMN("ColumnChart"),
        BAR("BarChart"),
        PIE("PieChart"),
        SCATTER("ScatterChart");

        private String type;

        ChartType(String type) {
            this.type = type;
        }

        public String toString() {
            return this.type;
        }

        /**
         * Matches display strings, not constant names: " linechart " gives LINE, while "LINE"
         * throws IllegalArgumentException.
         */
        public static ChartType fromString(String type) {
            return ChartUtils.getEnumValueByString(ChartType.class, type);
        }
    }

    public enum ChartRefresh {
        NONE("None"),
        AUTO("Auto"),
        MANUAL("Manual");

        private String type;

        ChartRefresh(String type) {
            this.type = type;
        }

        public String toString() {
            return this.type;
        }

        public static ChartRefresh fromString(String chartRefresh) {
            // Accepts "auto" or "AUTO" alike, since matching ignores case; unknown text throws
            // instead of defaulting to NONE.
            return ChartUtils.getEnumValueByString(ChartRefresh.class, chartRefresh);
        }
    }

    public enum ChartMarkerType {
        NONE("None"),
        CIRCLE("Circle"),
        SQUARE("Square"),
        RHOMBUS("Rhombus");

        private String type;

        ChartMarkerType(String type) {
            this.type = type;
        }

        public String toString() {
            return this.type;
        }

        public static ChartMarkerType fromString(String chartMarkerType) {
            return ChartUtils.getEnumValueByString(ChartMarkerType.class, chartMarkerType);
        }
    }

    public enum ChartLineType {
        NONE("None"),
        LINE("Line"),
        DOTTED("Dotted"),
        DASHED("Dashed");

        private String type;

        ChartLineType(String type) {
            this.type = type;
        }

        public String toString() {
            return this.type;
        }

        public static ChartLineType fromString(String chartLineType) {
            return ChartUtils.getEnumValueByString(ChartLineType.class, chartLineType);
        }
    }

    public static int getColor(int position) {
        // Positions past the palette get a fresh random color on every call, so position 20 can be
        // drawn differently on each redraw. A negative position throws
        // ArrayIndexOutOfBoundsException.
        return position < PIE_COLORS.length ? PIE_COLORS[position] : generateRandomColor();
    }

    public static int generateRandomColor(){
        // nextInt(256) yields 0 to 255, the full range of each Color.rgb channel.
        Random rnd = new Random();
        int red = rnd.nextInt(256);
        int green = rnd.nextInt(256);
        int blue = rnd.nextInt(256);
        return Color.rgb(red, green, blue);
    }

    /**
     * Shared lookup for the nested enums: compares the trimmed name case-insensitively with each
     * constant's toString. Unknown text throws IllegalArgumentException and null throws
     * NullPointerException, so callers never get a default value.
     */
    private static <T extends Enum<T>> T getEnumValueByString(Class<T> enumClass, String name) {
        if (name != null) {
            T[] enumConstants = enumClass.getEnumConstants();
            for (T enumItem : enumConstants) {
                if (name.trim().equalsIgnoreCase(enumItem.toString())) {
                    return enumItem;
                }
            }

            throw new IllegalArgumentException(name + " - enum type is not found in " + enumClass);
        }

        throw new NullPointerException("Name is null");
    }
}
