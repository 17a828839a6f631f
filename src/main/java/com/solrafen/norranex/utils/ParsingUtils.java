/*
 * Turns JSON search and sort option blocks into ServerSearchConditions and ServerSortConditions.
 * Where-clause items are resolved against the DataSource's fields into WhereItem objects. Input
 * parameters are matched against the web-service select request parameters the source declares. A
 * where clause or sort list may be a single object or an array; both are normalised to a list
 * before per-item parsing. Keys read with get(...) inside an enabled block must be present,
 * because a missing key yields null and the chained accessor then throws.
 */
package com.solrafen.norranex.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceWebServiceSettings;
import com.solrafen.norranex.database.ServerRequestParam;
import com.solrafen.norranex.database.SortOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ParsingUtils {

    public static ServerSearchConditions parseServerConditions(JsonElement listSearchOptions, DataSource dataSource) {
        ServerSearchConditions result = new ServerSearchConditions();
        if (listSearchOptions != null && !listSearchOptions.isJsonNull() && listSearchOptions.isJsonObject()) {
            JsonObject listSearchOptionsObj = listSearchOptions.getAsJsonObject();
            // Compared as a string, so both JSON true and the string "true" enable parsing. Any
            // other value skips the where items, but request parameters are still parsed below.
            if ((listSearchOptionsObj.get("isEnabled") != null && "true".equals(listSearchOptionsObj.get("isEnabled").getAsString()))) {
                // A missing searchFilterMode falls back to ALL_NOT_REQUIRED.
                result.setSearchFilterMode(listSearchOptionsObj.has("searchFilterMode") ?
                        ServerSearchConditions.SearchFilterMode.fromInt(listSearchOptionsObj.get("searchFilterMode").getAsInt()) :
                        ServerSearchConditions.SearchFilterMode.ALL_NOT_REQUIRED);

                if (listSearchOptionsObj.get("whereClause") != null) {
                    ArrayList<JsonObject> whereClause = new ArrayList<>();
                    JsonElement whereClauseElement = listSearchOptionsObj.get("whereClause");
                    if (whereClauseElement != null) {
                        // An element that is neither an array nor an object, such as JSON null,
                        // leaves the list empty.
                        if (whereClauseElement.isJsonArray()) {
                            JsonArray whereClauseArr = whereClauseElement.getAsJsonArray();
                            for (int i = 0; i < whereClauseArr.size(); i++) {
                                whereClause.add(whereClauseArr.get(i).getAsJsonObject());
                            }
                        } else if (whereClauseElement.isJsonObject()) {
                            whereClause.add(whereClauseElement.getAsJsonObject());
                        }
                    }
                    for (JsonObject aWhereClause : whereClause) {
                        JsonObject whereClauseItem = aWhereClause.getAsJsonObject();
                        // Each item needs fieldId, operator, value and comparator keys. The
                        // comparator is upper-cased so mixed-case input compares uniformly.
                        String fieldId = whereClauseItem.get("fieldId").getAsString();
                        String operator = whereClauseItem.get("operator").getAsString();
                        // Items whose value is JSON null are skipped entirely.
                        if (!whereClauseItem.get("value").isJsonNull()) {
                            String value = whereClauseItem.get("value").getAsString();
                            String comparator = whereClauseItem.get("comparator").getAsString().toUpperCase();

                            // Field ids the data source doesn't know are dropped silently.
                            DataField field = dataSource.getFieldById(fieldId);
                            if (field != null) {
                                final AdvancedSearchCondition advSearchCondition =
                                        AdvancedSearchCondition.fromServerOperator(operator, field);
                                WhereItem advSearchQueryItem = null;
                                if (field.getFieldType().equals("location")) {
                                    // Location values must have exactly one colon, e.g.
                                    // "51.5,-0.1:25" becomes location "51.5,-0.1" and distance
                                    // "25". Extra parts from a second colon make the length 3, so
                                    // no item is built.
                                    String[] arr = value.split(":");
                                    if (arr.length == 2) {
                                        HashMap<String, String> map = new HashMap<>();
                                        map.put("location", arr[0].trim());
                                        map.put("distance", arr[1].trim());
                                        advSearchQueryItem = new WhereItem(field, advSearchCondition,
                                                map, comparator);
                                    }
                                }
                                else {
                                    advSearchQueryItem = new WhereItem(field, advSearchCondition, value, comparator);
                                }
                                // a location value not in "location:distance" form yields no item
                                if (advSearchQueryItem != null) {
                                    // "required" is optional and defaults to false.
                                    advSearchQueryItem.setRequired(
                                            whereClauseItem.has("required") && whereClauseItem.get("required").getAsBoolean()
                                    );
                                    result.whereItems.add(advSearchQueryItem);
                                }
                            }
                        }
                    }
                    // applyAlways is read only when whereClause exists, and it must then be
                    // present.
                    result.isAlwaysApply = listSearchOptionsObj.get("applyAlways").getAsBoolean();
                }
            }
            // Runs whenever the options are a JSON object, even when isEnabled is false. It may
            // leave requestParams null.
            result.requestParams = parseRequestParams(listSearchOptionsObj, dataSource);
        }
        return result;
    }

    /**
     * Returns null unless the source is a web service with a select command and the JSON carries
     * inputParameters. Otherwise it keeps only parameters declared in the select request
     * parameters, copying their required flag from that declaration.
     */
    public static List<ServerRequestParam> parseRequestParams(JsonObject rawJson, DataSource dataSource) {
        List<ServerRequestParam> requestParams = null;
        if (dataSource != null) {
            boolean isWebDataSource = dataSource.getType() == DataSource.Type.WEB_SERVICE;
            if (isWebDataSource && dataSource.getWebSettings().isHasSelectCommand() && rawJson.has("inputParameters")) {
                HashMap<String, DataSourceWebServiceSettings.WebServiceRequestParam> webServiceRequestParams = dataSource.getWebSettings().getSelectRequestParams();
                requestParams = new ArrayList<>();
                // inputParameters must be an array; each entry needs paramName and value.
                JsonArray requestParamsArray = rawJson.getAsJsonArray("inputParameters");
                for (int i = 0; i < requestParamsArray.size(); i++) {
                    JsonObject requestParam = requestParamsArray.get(i).getAsJsonObject();
                    String paramName = requestParam.get("paramName").getAsString();
                    String paramValue = requestParam.get("value").getAsString();
                    DataSourceWebServiceSettings.WebServiceRequestParam webServiceRequestParam = webServiceRequestParams.get(paramName);
                    if (webServiceRequestParam != null) {
                        requestParams.add(new ServerRequestParam(paramName, paramValue, webServiceRequestParam.required));
                    }
                }
            }
        }

        return requestParams;
    }

    public static ServerSortConditions parseServerSortConditions(JsonElement listSortOptions) {
        ServerSortConditions result = new ServerSortConditions();

        if (listSortOptions != null && !listSortOptions.isJsonNull() && listSortOptions.isJsonObject()) {
            JsonObject listSortOptionsObj = listSortOptions.getAsJsonObject();
            // Unlike the search options, isEnabled is read here as a boolean.
            if (listSortOptionsObj.has("isEnabled") && listSortOptionsObj.get("isEnabled").getAsBoolean()) {
                ArrayList<JsonObject> sortBy = new ArrayList<>();
                JsonElement sortByElement = listSortOptionsObj.get("sortBy");
                // A missing or null sortBy leaves the list empty and alwaysApplyServerSortOptions
                // at false.
                if (sortByElement != null && !sortByElement.isJsonNull()) {
                    if (sortByElement.isJsonArray()) {
                        JsonArray sortByArr = sortByElement.getAsJsonArray();
                        for (int i = 0; i < sortByArr.size(); i++) {
                            sortBy.add(sortByArr.get(i).getAsJsonObject());
                        }
                    } else if (sortByElement.isJsonObject()) {
                        sortBy.add(sortByElement.getAsJsonObject());
                    }

                    for (JsonObject aSortBy : sortBy) {
                        JsonObject curOpt = aSortBy.getAsJsonObject();
                        SortOption sortOption = new SortOption();
                        // The option's "name" key supplies the field id.
                        sortOption.setFieldId(curOpt.get("name").getAsString());
                        // Every server-defined sort option starts checked.
                        sortOption.setChecked(true);
                        // sortType is upper-cased, e.g. "asc" becomes "ASC".
                        sortOption.setSortType(curOpt.get("sortType").getAsString().toUpperCase());
                        result.serverSortOptions.add(sortOption);
                    }
                    // applyAlways is required whenever sortBy is present.
                    result.alwaysApplyServerSortOptions = listSortOptionsObj.get("applyAlways").getAsBoolean();
                }
            }
        }

        return result;
    }

    /**
     * Result holder returned by parseServerSortConditions. The defaults mean "no sorting" when the
     * options are absent or disabled.
     */
    public static class ServerSortConditions {
        public List<SortOption> serverSortOptions = new ArrayList<>();
        public boolean alwaysApplyServerSortOptions = false;
    }
}
