/*
 * Defines a calculated field whose value comes from a data source. It is read from JSON as an
 * aggregate formula, a data source id, an optional field id, sort options and search options. The
 * filter methods of ServerFilteredControl all delegate to the current ServerSearchConditions, and
 * getSelectQuery copies the aggregate, the source id, the sort options and the active filter into
 * a new SelectDataQuery. The field's value type comes from the aggregate kind or, when the
 * aggregate names a field, from that field's type in the globally held Config.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.ServerFilteredControl;
import com.solrafen.norranex.utils.AggregateFunction;
import com.solrafen.norranex.utils.DataSourceEnums;
import com.solrafen.norranex.utils.ParsingUtils;
import com.solrafen.norranex.utils.ServerSearchConditions;
import com.solrafen.norranex.values.SValue;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DSCalculatedField extends CalculatedField implements ServerFilteredControl {
    private AggregateFunction aggregateFunction;
    /**
     * Stays 0 when the JSON has no dataSourceId key.
     */
    private int dataSourceId;

    /**
     * Both defaults are replaced during parsing: sort options always, and search options only when
     * enabled search options are present.
     */
    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();

    public DSCalculatedField(NorranexButton button, JsonObject jsonObject, Config config) {
        super(button, jsonObject, config);
        // Runs after the superclass constructor and the field initializers, so the values it
        // parses overwrite those defaults.
        parseFromJson(jsonObject, config);
    }

    private void parseFromJson(JsonObject jsonObject, Config config) {
        if (jsonObject.get("formula") != null) {
            aggregateFunction = AggregateFunction.fromString(
                    jsonObject.get("formula").getAsString()
            );
        } else {
            // A missing formula becomes the none aggregate rather than null, so later calls on
            // aggregateFunction need no null check.
            aggregateFunction = AggregateFunction.none();
        }

        if (jsonObject.get("dataSourceId") != null) {
            dataSourceId = jsonObject.get("dataSourceId").getAsInt();
        }

        if (jsonObject.get("fieldId") != null) {
            setFieldId(FieldId.parseFromJson(jsonObject, "fieldId"));
        }

        // Set unconditionally, whatever the JSON says.
        setTypeCalculatedField(DataType.DATASOURCE);

        JsonElement sortOptions = jsonObject.get("listSortOptions");
        serverSortOptions = ParsingUtils.parseServerSortConditions(sortOptions);
        JsonElement searchOptions = jsonObject.get("listSearchOptions");
        // This is false for a missing key or a non-object value, and the default search conditions
        // then stay in place.
        if (searchOptions instanceof JsonObject) {
            parseSearchOptions(searchOptions, config);
            // The order matters: parseSearchOptions may swap in a new conditions object, and
            // requestParams must be set on that one, or it would be lost. It also relies on
            // dataSourceId having been parsed above.
            serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(
                    searchOptions.getAsJsonObject(),
                    config.getDataSourceById(getDataSourceId()));
        }
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String filterId){
        serverSearchOptions.setSearchFilterValues(values, filterId);
    }
    @Override
    public HashMap<String, SValue> getFilterValues(String filterId){
        return serverSearchOptions.getSearchFilterValues(filterId);
    }
    @Override
    public List<String> getFilterVariables() {
        return serverSearchOptions.getVariables();
    }
    @Override
    public boolean isFilterReady(String filterId) {
        return serverSearchOptions.isFilterReady(filterId);
    }
    @Override
    public void clearFilterValues() {
        serverSearchOptions.clearValues();
    }

    private void parseSearchOptions(JsonElement searchOptions, Config config) {
        JsonObject options = searchOptions.getAsJsonObject();
        // The options are applied only when isEnabled is present and true; otherwise the existing
        // conditions are kept.
        if (options.get("isEnabled") != null && options.get("isEnabled").getAsBoolean()) {
            DataSource dataSource = config.getDataSourceById(getDataSourceId());
            ServerSearchConditions serverSearchConditions = ParsingUtils.parseServerConditions(searchOptions, dataSource);
            this.serverSearchOptions = serverSearchConditions;
        }
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    /**
     * Builds a fresh query on each call and then lets the server filter add the conditions for
     * filterId.
     */
    public SelectDataQuery getSelectQuery(String filterId) {
        SelectDataQuery query = new SelectDataQuery();
        query.setAggregateFunction(getAggregateFunction());
        query.setDataSourceId(getDataSourceId());
        query.setSortOptions(serverSortOptions.serverSortOptions);
        getServerFilter().assignToQuery(filterId, query);
        return query;
    }

    /**
     * With no affected field, the result depends only on the aggregate kind: CUSTOM gives "text",
     * FIRST or LAST gives "datasourceitem", and every other kind, COUNT included, gives "numeric".
     */
    public String getDsFieldType() {
        String affectedField = aggregateFunction.getAffectedField();
        if (StringUtils.isEmpty(affectedField)) {
            DataSourceEnums.AggregateFunctionType aggregateFunction = this.aggregateFunction.getFunctionType();
            return (aggregateFunction == DataSourceEnums.AggregateFunctionType.CUSTOM) ? "text" :
                    (aggregateFunction == DataSourceEnums.AggregateFunctionType.FIRST || aggregateFunction == DataSourceEnums.AggregateFunctionType.LAST) ? "datasourceitem" :
                            "numeric";
        } else {
            // With an affected field, the type comes from the global config. It is "" when either
            // the data source or the field is not found.
            Config config = NorranexApplication.getConfig();
            DataSource dataSource = config.getDataSourceById(getDataSourceId());
            if (dataSource == null) return "";
            DataField field = dataSource.getFieldById(affectedField);
            return field != null ? field.getFieldType() : "";
        }
    }

    @Override
    public DataType getFieldType() {
        DataType type;
        // COUNT always yields NUMBER, even when it counts a date or text field.
        if (aggregateFunction.getFunctionType() == DataSourceEnums.AggregateFunctionType.COUNT) {
            type = DataType.NUMBER;
        } else {
            String dsType = getDsFieldType();
            // Any other string falls to TEXT, including "", "text" and "datasourceitem". For
            // example, FIRST with no affected field gives "datasourceitem", which maps to TEXT.
            switch (dsType) {
                case "numeric":
                    type = DataType.NUMBER;
                    break;
                case "date":
                    type = DataType.DATE;
                    break;
                case "datetime":
                    type = DataType.DATETIME;
                    break;
                case "time":
                    type = DataType.TIME;
                    break;
                case "boolean":
                    type = DataType.BOOLEAN;
                    break;
                default:
                    type = DataType.TEXT;
            }
        }
        return type;
    }

    @Override
    public String getPaymentFieldType() {
        // Returns a fixed marker instead of a type derived from the data source.
        return "_dontuse_";
    }

    public ServerSearchConditions getServerFilter() {
        return serverSearchOptions;
    }
}
