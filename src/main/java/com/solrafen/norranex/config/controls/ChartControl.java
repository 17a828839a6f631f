/*
 * Describes one chart control and turns it into server queries. The constructor parses the JSON
 * once: chart type, legend, refresh settings, axes, per-series axis data items, colors, sort
 * options and a text-to-color map for pie slices. getSelectQuery then builds a SelectDataQuery for
 * one axis data item, combining its aggregates and grouping, the chart-wide sort options and the
 * visible fields used for X and Y. The ServerFilteredControl methods pass filter values to, and
 * collect them from, the search conditions of every axis data item, so a filter set on the chart
 * reaches every series.
 */
package com.solrafen.norranex.config.controls;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.ChartAxis;
import com.solrafen.norranex.config.ChartAxisDataItem;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.ChartUtils;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartControl extends FormInput implements HasFieldId, ServerFilteredControl {

    private static final String TAG = ChartControl.class.getSimpleName();

    private ChartUtils.ChartType chartType;
    private ChartUtils.ChartLegendPosition legendPosition;
    private ChartUtils.ChartRefresh showRefreshButton;

    private String ratesExpression;
    /**
     * intervalRefresh stays 0 and isDrawValues false when their keys are absent.
     */
    private int intervalRefresh;
    private boolean isDrawValues;

    private ChartAxis chartAxisX;
    private ChartAxis chartAxisY;
    private int dataSourceId;
    private FieldId fieldId = FieldId.EMPTY;

    private List<ChartAxisDataItem> chartAxisDataItems;

    /**
     * Each color stays 0 when its key is absent; otherwise it is the value from
     * Config.jsonToColor.
     */
    private int axisColor;
    private int gridColor;
    private int gridBgColor;
    private int legendBgColor;
    private String emptyDataMessage = "";
    private String chartTitle = "";
    private ParsingUtils.ServerSortConditions serverSortOptions;


    /**
     * Keyed by a pie slice's text; a later entry with the same text overwrites an earlier one.
     */
    private Map<String,Integer> colorsMap = new HashMap<>();

    public ChartControl(NorranexButton norranexButton, JsonObject json, Config config) {
        super(norranexButton);

        // Set before parsing, so the list is still an empty list, not null, when the JSON has no
        // "chartAxisData".
        chartAxisDataItems = new ArrayList<>();
        serverSortOptions = new ParsingUtils.ServerSortConditions();

        parseFromJson(json, config);
    }


    private void parseFromJson(JsonObject json, Config config) {

        JsonElement jsonChartType = json.get("chartType");
        // A missing chartType or legendPosition only logs an error; the field stays null and
        // parsing goes on.
        if (jsonChartType != null) {
            chartType = ChartUtils.ChartType.fromString(jsonChartType.getAsString());
        } else {
            Log.e(TAG, "Missed chartType");
        }
        JsonElement jsonLegendPosition = json.get("legendPosition");
        if (jsonLegendPosition != null) {
            legendPosition = ChartUtils.ChartLegendPosition.fromString(jsonLegendPosition.getAsString());
        } else {
            Log.e(TAG, "Missed legendPosition");
        }

        JsonElement showRefreshButtonJson = json.get("refreshData");
        if (showRefreshButtonJson != null){
            showRefreshButton = ChartUtils.ChartRefresh.fromString(showRefreshButtonJson.getAsString());
        }

        JsonElement emptyDataMessageJson = json.get("emptyDataMessage");
        if (emptyDataMessageJson != null){
            emptyDataMessage = emptyDataMessageJson.getAsString();
        }

        JsonElement ratesContentJson = json.get("ratesContent");

        if (ratesContentJson != null) {
            ratesExpression = ratesContentJson.getAsString();
        }

        if (json.get("isSharingEnabled") != null) {
            // A numeric flag: only 1 enables sharing, and any other number disables it;
            // isDrawValues below follows the same rule.
            setSharingEnabled(json.get("isSharingEnabled").getAsInt() == 1);
        }

        JsonElement chartTitleJson = json.get("chartTitle");
        if (chartTitleJson != null){
            chartTitle = chartTitleJson.getAsString();
        }

        JsonElement intervalRefreshJson = json.get("intervalRefresh");
        if (intervalRefreshJson != null){
            intervalRefresh = intervalRefreshJson.getAsInt();
        }

        JsonElement isDrawValuesJson = json.get("isDrawValues");
        if (isDrawValuesJson != null) {
            isDrawValues = 1 == isDrawValuesJson.getAsInt();
        }

        JsonElement jsonAxisX = json.get("xAxis");
        // Axes are taken only from JSON objects; a missing, null or non-object value leaves the
        // axis null.
        if (jsonAxisX != null && !jsonAxisX.isJsonNull()) {
            if (jsonAxisX.isJsonObject()) {
                JsonObject chartAxisObj = jsonAxisX.getAsJsonObject();
                chartAxisX = ChartAxis.parseChartAxis(chartAxisObj);
            }
        }

        JsonElement jsonAxisY = json.get("yAxis");
        if (jsonAxisY != null && !jsonAxisY.isJsonNull()) {
            if (jsonAxisY.isJsonObject()) {
                JsonObject chartAxisObj = jsonAxisY.getAsJsonObject();
                chartAxisY = ChartAxis.parseChartAxis(chartAxisObj);
            }
        }

        JsonElement axisData = json.get("chartAxisData");
        if (axisData != null) {
            List<JsonObject> listAxisData = new ArrayList<>();
            // An array of objects or a single object is accepted and normalised to a list. An
            // array element that is not an object makes getAsJsonObject throw
            // IllegalStateException, and any other kind of value passes an empty list to
            // parseChartAxisData.
            if (axisData.isJsonArray()) {
                JsonArray jsonArray = axisData.getAsJsonArray();
                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject jsonObjectItem = jsonArray.get(i).getAsJsonObject();
                    listAxisData.add(jsonObjectItem);
                }
            } else if (axisData.isJsonObject()) {
                 listAxisData.add(axisData.getAsJsonObject());
            }

            chartAxisDataItems = ChartAxisDataItem.parseChartAxisData(listAxisData,config);
        }

        JsonElement axisColorJson = json.get("axisesColor");
        if (axisColorJson != null) {
            // A color key that is present must hold a JSON object, or getAsJsonObject throws.
            axisColor = Config.jsonToColor(axisColorJson.getAsJsonObject());
        }
        JsonElement gridColorJson = json.get("gridLinesColor");
        if (gridColorJson != null) {
            gridColor = Config.jsonToColor(gridColorJson.getAsJsonObject());
        }
        JsonElement gridBgColorJson = json.get("gridBGColor");
        if (gridBgColorJson != null) {
            gridBgColor = Config.jsonToColor(gridBgColorJson.getAsJsonObject());
        }
        JsonElement legendBgColorJson = json.get("legendBGColor");
        if (legendBgColorJson != null) {
            legendBgColor = Config.jsonToColor(legendBgColorJson.getAsJsonObject());
        }

        JsonElement listSortOptions = json.get("chartSortOptions");
        // Called even when "chartSortOptions" is absent, with null, and it always replaces the
        // default set in the constructor.
        serverSortOptions = ParsingUtils.parseServerSortConditions(listSortOptions);

        JsonElement pieColorsJson = json.get("pieColors");

        if (pieColorsJson != null) {
           parsePieColors(pieColorsJson);
        }
    }

    /**
     * Uses the same array-or-object normalisation as the axis data. Entries missing valueText or
     * valueColor are skipped. For example, two entries both with text "A" leave one map entry for
     * "A" holding the second color.
     */
    private void parsePieColors(JsonElement colors) {
        List<JsonObject> colorsList = new ArrayList<>();
        if (colors.isJsonArray()) {
            JsonArray jsonArray = colors.getAsJsonArray();
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonObject jsonObjectItem = jsonArray.get(i).getAsJsonObject();
                colorsList.add(jsonObjectItem);
            }
        } else if (colors.isJsonObject()) {
            colorsList.add(colors.getAsJsonObject());
        }

        if (!colorsList.isEmpty()) {

            for (JsonObject colorObject : colorsList) {
                JsonElement valueTextJson = colorObject.get("valueText");
                JsonElement valueColorJson = colorObject.get("valueColor");

                if (valueTextJson != null && valueColorJson != null) {
                    String text = valueTextJson.getAsString();
                    int color = Config.jsonToColor(valueColorJson.getAsJsonObject());
                    colorsMap.put(text,color);
                }
            }
        }
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public ChartUtils.ChartRefresh getShowRefreshButton() {
        return showRefreshButton;
    }

    public ChartUtils.ChartType getChartType() {
        return chartType;
    }

    public int getIntervalRefresh() {
        return intervalRefresh;
    }

    public boolean isDrawValues() {
        return isDrawValues;
    }

    public ChartAxis getChartAxisX() {
        return chartAxisX;
    }

    public ChartAxis getChartAxisY() {
        return chartAxisY;
    }

    public ChartUtils.ChartLegendPosition getLegendPosition() {
        return legendPosition;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public List<ChartAxisDataItem> getChartAxisDataItems() {
        return chartAxisDataItems;
    }

    public ParsingUtils.ServerSortConditions getServerSortOptions() {
        return serverSortOptions;
    }

    /**
     * Builds the query for a single series: the data source, aggregates and grouping come from the
     * item, and the page size is the largest int so results are not limited to a smaller page.
     */
    public SelectDataQuery getSelectQuery(ChartAxisDataItem chartAxisDataItem) {

        int itemDataSourceId = chartAxisDataItem.getDataSourceId();

        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(itemDataSourceId);
        query.setAggregates(chartAxisDataItem.getAggregates());
        query.setGroupBy(chartAxisDataItem.getGroupByClause());
        query.setPageSize(Integer.MAX_VALUE);

        // The chart-level sort options apply equally to every series' query.
        query.setSortOptions(getServerSortOptions().serverSortOptions);

        List<DataField> dataFields = getDataSourceAxisFields(itemDataSourceId, chartAxisDataItem);

        // When no field matches, select fields are not set, so the query keeps whatever default
        // SelectDataQuery has.
        if (!dataFields.isEmpty())
            query.setSelectFields(dataFields);

        // The caller gets whatever assignToQuery returns after the item's search conditions are
        // applied.
        return chartAxisDataItem.getServerSearchOptions().assignToQuery(null, query);
    }


    /**
     * Keeps the non-hidden fields whose id equals the item's X field or its Y field. When
     * aggregate functions are present, Y is the field name of the first entry in the aggregate
     * map, so the map's iteration order decides it; otherwise Y is getFieldIdY. For example, with
     * X "Month" and one aggregate over "Amount", both fields are returned if neither is hidden. An
     * aggregate map that is present but empty makes next() throw NoSuchElementException.
     */
    private List<DataField> getDataSourceAxisFields(int dataSourceId, ChartAxisDataItem dataItem) {

        List<DataField> allFields = new ArrayList<DataField>();
        // Reads the data source from the application-wide config, not from the Config passed to
        // the constructor.
        DataSource dataSource = NorranexApplication.getConfig().getDataSourceById(dataSourceId);
        Map.Entry<String, AggregateFunction> entry;
        String fieldIdY;

        for (DataField field : dataSource.getFields()) {
            if (dataItem.getAggregates() != null && dataItem.getAggregates().getAggregateFunctions() != null) {
                 entry = dataItem.getAggregates().getAggregateFunctions().entrySet().iterator().next();
                 fieldIdY = entry.getValue().getFieldName();
            } else {
                fieldIdY = dataItem.getFieldIdY();
            }

            if (!field.isHidden() && (field.getId().equals(dataItem.getFieldIdX()) || field.getId().equals(fieldIdY))) {
                allFields.add(field);
            }
        }

        return allFields;
    }

    /**
     * Every series receives the same filter values for the given field name.
     */
    @Override
    public void setFilterValues(HashMap<String, SValue> filterVariables, String filterFieldName) {

        if (chartAxisDataItems != null && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                dataItem.getServerSearchOptions().setSearchFilterValues(filterVariables, filterFieldName);
            }
        }
    }

    /**
     * Merges the values of all series into one map; for a duplicate key, the later series' value
     * wins. A series with null conditions, or with no values for the name, is skipped.
     */
    @Override
    public HashMap<String, SValue> getFilterValues(String filterFieldName) {

        HashMap<String, SValue> sValueMap = new HashMap<>();

        if (chartAxisDataItems != null && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                if (dataItem.getServerSearchOptions() != null && dataItem.getServerSearchOptions().getSearchFilterValues(filterFieldName) != null) {
                    sValueMap.putAll(dataItem.getServerSearchOptions().getSearchFilterValues(filterFieldName));
                }
            }
        }
        return sValueMap;
    }

    /**
     * Concatenates the variables of every series without removing duplicates, so a variable used
     * by two series appears twice.
     */
    @Override
    public List<String> getFilterVariables() {

        List<String> list = new ArrayList<>();
        if (chartAxisDataItems != null && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                list.addAll(dataItem.getServerSearchOptions().getVariables());
            }
        }
        return list;
    }

    /**
     * True only when every series is ready. The first series that is not ready, or has null
     * conditions, returns false at once; with three series and the second not ready, the result is
     * false after two checks. A null or empty item list also gives false.
     */
    @Override
    public boolean isFilterReady(String filterFieldName) {

        boolean result = false;

        if (chartAxisDataItems != null && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                ServerSearchConditions serverSearchOptions = dataItem.getServerSearchOptions();
                if (serverSearchOptions != null && serverSearchOptions.isFilterReady(filterFieldName)) {
                    result = true;
                } else {
                   return false;
                }
            }
        }
        return result;
    }

    @Override
    public void clearFilterValues() {
        // Series with null search conditions are skipped; the rest have their values cleared.
        if (chartAxisDataItems != null && !chartAxisDataItems.isEmpty()) {
            for (ChartAxisDataItem dataItem : chartAxisDataItems) {
                ServerSearchConditions serverSearchOptions = dataItem.getServerSearchOptions();
                if (serverSearchOptions != null) {
                    serverSearchOptions.clearValues();
                }
            }
        }
    }

    public int getAxisColor() {
        return axisColor;
    }

    public int getGridBgColor() {
        return gridBgColor;
    }

    public int getGridColor() {
        return gridColor;
    }

    public int getLegendBgColor() {
        return legendBgColor;
    }

    public String getEmptyDataMessage() {
        return emptyDataMessage;
    }

    public String getChartTitle() {
        return chartTitle;
    }

    public String getRatesExpression() {
        return ratesExpression;
    }

    /**
     * Returns the live map, so changes made by a caller alter the chart's pie colors.
     */
    public Map<String, Integer> getPieColorsMap() {
        return colorsMap;
    }
}
