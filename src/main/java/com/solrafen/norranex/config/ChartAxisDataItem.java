/*
 * Describes one data series on a chart: the data source and X/Y fields to plot, its title, marker,
 * line style and colour, plus optional grouping, aggregation and server-side search conditions.
 * parseChartAxisData turns each JSON object in a list into a fresh instance, which then parses
 * itself key by key. Grouping and search options look up the data source in the given Config, so
 * dataSourceId is read before them. Absent keys keep the defaults: empty title, NONE marker and
 * line, colour 0 and an empty ServerSearchConditions.
 */
package com.solrafen.norranex.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.query.GroupByClause;
import com.solrafen.norranex.utils.Aggregates;
import com.solrafen.norranex.utils.ChartUtils;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.List;

public class ChartAxisDataItem {

    private final static String TAG = ChartAxisDataItem.class.getSimpleName();

    private int dataSourceId;
    private String fieldIdX;
    private String fieldIdY;
    private String dataTitle = "";
    private ChartUtils.ChartMarkerType markerType = ChartUtils.ChartMarkerType.NONE;
    private ChartUtils.ChartLineType lineType = ChartUtils.ChartLineType.NONE;
    private int lineColor;
    /**
     * Starts as an empty conditions object; parsing either sets its requestParams or replaces it.
     */
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();
    private GroupByClause groupByClause;
    private Aggregates aggregates;

    public ChartAxisDataItem() {}

    public int getDataSourceId() {
        return this.dataSourceId;
    }

    public String getFieldIdX() {
        return fieldIdX;
    }

    public String getFieldIdY() {
        return fieldIdY;
    }

    public String getDataTitle() {
        return dataTitle;
    }

    public ChartUtils.ChartMarkerType getMarkerType() {
        return markerType;
    }

    public ChartUtils.ChartLineType getLineType() {
        return lineType;
    }

    public int getLineColor() {
        return lineColor;
    }

    /**
     * A null list gives an empty list. Each element gets its own new instance, so no parsed state
     * carries over between series.
     */
    public static List<ChartAxisDataItem> parseChartAxisData(List<JsonObject> listJsonAxisData, Config config) {
        List<ChartAxisDataItem> listAxisData = new ArrayList<>();
        if(listJsonAxisData != null) {
            for(JsonObject axisDataItem : listJsonAxisData) {
                listAxisData.add(new ChartAxisDataItem().parseChartAxisDataItem(axisDataItem.getAsJsonObject(), config));
            }
        }
        return listAxisData;
    }

    /**
     * Returns this so it can be chained after the constructor. Input that is not a JSON object
     * leaves every field at its default.
     */
    private ChartAxisDataItem parseChartAxisDataItem(JsonElement rawJson, Config config) {

        if(rawJson != null && !rawJson.isJsonNull() && rawJson.isJsonObject()) {
            JsonObject jsonObject = rawJson.getAsJsonObject();
            JsonElement datasourceId = jsonObject.get("dataSourceId");
            if(datasourceId != null) {
				// Read first because the later group-by and search parsing look up the data source
				// by this id; without the key it stays 0.
				this.dataSourceId = datasourceId.getAsInt();
			}
			JsonElement fieldIdX = jsonObject.get("fieldIdX");
            if(fieldIdX != null) {
                // Angle brackets are stripped, e.g. "<price>" becomes "price", the same
                // normalisation FieldId applies.
                this.fieldIdX = fieldIdX.getAsString().replace("<","").replace(">","");
            }
			JsonElement fieldIdY = jsonObject.get("fieldIdY");
            if(fieldIdY != null) {
                this.fieldIdY = fieldIdY.getAsString().replace("<","").replace(">","");
            }
			JsonElement dataTitle = jsonObject.get("dataTitle");
			if(dataTitle != null) {
				this.dataTitle = dataTitle.getAsString();
            }

			JsonElement jsonMarkerType = jsonObject.get("markerType");
			if(jsonMarkerType != null) {
				String markerType = jsonMarkerType.getAsString();
				this.markerType = ChartUtils.ChartMarkerType.fromString(markerType);
            }
			JsonElement jsonLineType = jsonObject.get("lineType");
			if(jsonLineType != null) {
				String lineType = jsonLineType.getAsString();
				this.lineType = ChartUtils.ChartLineType.fromString(lineType);
            }
			JsonElement jsonAppColor = jsonObject.get("lineColor");
			if(jsonAppColor != null) {
				// lineColor must be a JSON object; Config.jsonToColor turns it into an int colour.
				this.lineColor = Config.jsonToColor(jsonAppColor.getAsJsonObject());
            }
            JsonElement jsonGroupBy = jsonObject.get("groupBySettings");
            if (jsonGroupBy != null) {
                parseGroupBySettings(jsonGroupBy, config);
            }
            JsonElement chartSearchOptions = jsonObject.get("chartSearchOptions");
            if(chartSearchOptions != null) {
                // The data source is looked up even when search is disabled, because requestParams
                // are parsed in both cases.
                DataSource dataSource = config.getDataSourceById(getDataSourceId());

                JsonObject json = chartSearchOptions.getAsJsonObject();
                this.serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(json, dataSource);

                // When isEnabled is true, the conditions object is replaced by one parsed from
                // chartSearchOptions, discarding the instance whose requestParams were just
                // assigned.
                if(json.get("isEnabled") != null && json.get("isEnabled").getAsBoolean()) {
                    this.serverSearchOptions = ParsingUtils.parseServerConditions(chartSearchOptions, dataSource);
                }
            }
		}

        return this;
    }

    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    /**
     * Reads optional groupBy and aggregations keys. groupBy needs the data source to resolve its
     * fields, while aggregations are parsed without it.
     */
    private void parseGroupBySettings(JsonElement jsonElement, Config config) {
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        if (jsonObject.isJsonObject()) {
            JsonElement groupByOptions = jsonObject.get("groupBy");
            if (groupByOptions != null) {
                DataSource dataSource = config.getDataSourceById(getDataSourceId());
                this.groupByClause = GroupByClause.parseGroupBy(groupByOptions, dataSource);
            }
            JsonElement aggregationOptions = jsonObject.get("aggregations");
            if (aggregationOptions != null) {
                this.aggregates = Aggregates.parseAggregates(aggregationOptions);
            }
        }
    }

    public Aggregates getAggregates() {
        return aggregates;
    }

    public GroupByClause getGroupByClause() {
        return this.groupByClause;
    }

}
