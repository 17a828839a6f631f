/*
 * Holds server-side search criteria, made of where items and request params whose values may be
 * "<name>" placeholders, plus sets of filter values stored under a caller-chosen key. Callers fill
 * a key's values through getSearchFilterValues or setSearchFilterValues, then replaceVariables or
 * assignToQuery build a new instance whose items carry the resolved values for that key. Location
 * items are handled on their own, including the current device location for "<user.location>", and
 * list values are expanded into a bracketed OR group. isFilterReady judges the resolved copy
 * against the filter mode, and getVariables lists the placeholder names the criteria depend on.
 */
package com.solrafen.norranex.utils;

import android.location.Location;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.ServerRequestParam;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SListValue;
import com.solrafen.norranex.values.SLocationValue;
import com.solrafen.norranex.values.SValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerSearchConditions {
    /**
     * Public and may be replaced by callers, including with null; every method that reads these
     * two lists checks for null first.
     */
    public List<WhereItem> whereItems = new ArrayList<>();
    public List<ServerRequestParam> requestParams = new ArrayList<>();
    /**
     * Copied onto every instance built by replaceVariables.
     */
    public boolean isAlwaysApply = false;

    /**
     * Drives how isFilterReady combines the readiness of the where items; it is also carried into
     * derived copies.
     */
    private SearchFilterMode searchFilterMode = SearchFilterMode.ALL_NOT_REQUIRED;
    /**
     * Outer key is the caller's key, which may be null since HashMap allows a null key; the inner
     * map goes from placeholder name, without the angle brackets, to its value.
     */
    private HashMap<String, HashMap<String, SValue>> values = new HashMap<>();

    public void setSearchFilterMode(SearchFilterMode searchFilterMode) {
        this.searchFilterMode = searchFilterMode;
    }

    public HashMap<String, SValue> getSearchFilterValues() {
        return this.getSearchFilterValues(null);
    }

    /**
     * Lazily creates and stores an empty map for an unseen key, so the returned map is live and
     * writes to it take effect for later replacements.
     */
    public HashMap<String, SValue> getSearchFilterValues(String key) {
        HashMap<String, SValue> valuesForKey = values.get(key);
        if (valuesForKey == null) {
            valuesForKey = new HashMap<>();
            values.put(key, valuesForKey);
        }

        return valuesForKey;
    }

    public void clearValues() {
        values.clear();
    }

    /**
     * When the key has no map yet, the caller's map object itself is stored, so later changes to
     * it stay visible; otherwise entries are merged and existing names are overwritten.
     */
    public void setSearchFilterValues(HashMap<String, SValue> values, String key) {
        HashMap<String, SValue> valuesForKey = this.values.get(key);
        if (valuesForKey == null) {
            this.values.put(key, values);
        } else {
            valuesForKey.putAll(values);
        }
    }

    /**
     * Public form drops placeholders that have no value, so unresolved conditions never reach the
     * query.
     */
    public ServerSearchConditions replaceVariables(String key) {
        return replaceVariables(key, true);
    }

    /**
     * Builds a fresh instance and leaves this one unchanged; the values map of the copy stays
     * empty because only the lists are resolved.
     */
    private ServerSearchConditions replaceVariables(String key, boolean isRemoveEmptyValues) {
        ServerSearchConditions newSearchFilter = new ServerSearchConditions();
        newSearchFilter.isAlwaysApply = this.isAlwaysApply;
        newSearchFilter.searchFilterMode = this.searchFilterMode;

        if (requestParams != null) {
            newSearchFilter.requestParams = replaceRequestParams(key, isRemoveEmptyValues, requestParams);
        }
        if (whereItems != null) {
            newSearchFilter.whereItems = replaceSearchFilter(key, isRemoveEmptyValues, whereItems);
        }

        return newSearchFilter;
    }

    /**
     * Each param either keeps its literal source as its value, gets the text of its resolved
     * filter value, or is dropped or kept as the original object when the placeholder has no
     * usable value.
     */
    private List<ServerRequestParam> replaceRequestParams(String key, boolean isRemoveEmptyValues, List<ServerRequestParam> requestParams) {
        HashMap<String, SValue> searchFilterValues = values.get(key);

        List<ServerRequestParam> replacedRequestParams = new ArrayList<>();
        for (ServerRequestParam requestParam : requestParams) {

            // Returns null for a literal value, so isEmpty routes literals to the plain copy
            // below.
            String filter = parseFilter(requestParam.getValueSource());

            if (org.apache.commons.lang3.StringUtils.isEmpty(filter)) { // This is not filter
                ServerRequestParam replacedRequestParam = new ServerRequestParam(
                        requestParam.getName(),
                        requestParam.getValueSource(),
                        requestParam.isRequired());
                // A literal source doubles as the value, e.g. source "json" is sent as "json".
                replacedRequestParam.setValue(requestParam.getValueSource());
                replacedRequestParams.add(replacedRequestParam);

                continue;
            }

            if (searchFilterValues == null) { // This is a filter, but no values provided
                if (!isRemoveEmptyValues) {
                    // The original param is reused rather than copied, so its value stays whatever
                    // it was before.
                    replacedRequestParams.add(requestParam);
                }

                continue;
            }

            SValue filterValue = searchFilterValues.get(filter);

            if (filterValue == null || filterValue.isEmpty()) {
                if (!isRemoveEmptyValues) {
                    replacedRequestParams.add(requestParam);
                }

                continue;
            }

            ServerRequestParam replacedRequestParam = new ServerRequestParam(
                    requestParam.getName(),
                    requestParam.getValueSource(),
                    requestParam.isRequired());
            replacedRequestParam.setValue(filterValue.getTextValue());
            replacedRequestParams.add(replacedRequestParam);
        }

        return replacedRequestParams;
    }

    /**
     * Produces the resolved where items for one key; items whose placeholder cannot be resolved
     * are either dropped or kept with blanked values, depending on isRemoveEmptyValues.
     */
    private List<WhereItem> replaceSearchFilter(String key, boolean isRemoveEmptyValues, List<WhereItem> whereItems) {
        HashMap<String, SValue> searchFilterValues = values.get(key);

        ArrayList<WhereItem> replacedWhereItems = new ArrayList<>();

        for (WhereItem curItem : whereItems) {
            if (curItem.getField().getFieldType().equals("location")) {
                String locationFilterVal = curItem.getQueryVarValue("location");
                // A location query var mentioning "<user.location>" is filled from the
                // application's last known location instead of from the stored values.
                if (locationFilterVal.contains("<user.location>")) {
                    // It is special case for location.
                    Location currentLoc = NorranexApplication.getInstance().getLocation();
                    if (currentLoc != null) {
                        // Commas are turned into dots so the pair written below keeps a single
                        // comma as separator, e.g. "52.1,4.3".
                        String lat = String.valueOf(currentLoc.getLatitude()).replace(",", ".");
                        String lon = String.valueOf(currentLoc.getLongitude()).replace(",", ".");

                        HashMap<String, String> map = new HashMap<>();
                        map.put("location", String.format("%s,%s", lat, lon));
                        // The distance is passed through as written here, even if it is a
                        // placeholder.
                        map.put("distance", curItem.getQueryVarValue("distance"));
                        WhereItem replacedQueryItem = new WhereItem(curItem.getField(), curItem.getCondition(), map, curItem.getComparator());
                        replacedWhereItems.add(replacedQueryItem);
                    } else if (!isRemoveEmptyValues) {
                        replacedWhereItems.add(curItem);
                    }
                } else {
                    String filter = parseFilter(locationFilterVal);
                    // A value stored under the name but not of location type is treated the same
                    // as a missing one.
                    if (searchFilterValues == null || !searchFilterValues.containsKey(filter) || !(searchFilterValues.get(filter) instanceof SLocationValue)) {
                        if (!isRemoveEmptyValues) {
                            replacedWhereItems.add(copyItemWithEmptyValue(curItem));
                        }

                        continue;
                    }

                    SLocationValue locationValue = (SLocationValue) searchFilterValues.get(filter);

                    if (locationValue == null || locationValue.isEmpty()) {
                        if (!isRemoveEmptyValues) {
                            replacedWhereItems.add(copyItemWithEmptyValue(curItem));
                        }

                        continue;
                    }

                    String lat = String.valueOf(locationValue.getLatitude()).replace(",", ".");
                    String lon = String.valueOf(locationValue.getLongitude()).replace(",", ".");

                    String distanceFilterVal = curItem.getQueryVarValue("distance");
                    // The distance may be either a literal or a placeholder; a literal such as
                    // "10" stays as is, while "<radius>" is looked up, and a missing or empty
                    // radius turns distanceVal to null so the item is dropped or blanked.
                    String distanceFilterFieldName = parseFilter(distanceFilterVal);
                    String distanceVal = distanceFilterVal;

                    if (org.apache.commons.lang3.StringUtils.isNotBlank(distanceFilterFieldName)) {
                        SValue sDistanceValue = searchFilterValues.get(distanceFilterFieldName);
                        if (sDistanceValue == null || sDistanceValue.isEmpty()) {
                            distanceVal = null;
                        } else {
                            distanceVal = sDistanceValue.getTextValue();
                        }
                    }

                    // Both coordinates and a non-blank distance are needed to emit the resolved
                    // item.
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(distanceVal)) {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("location", String.format("%s,%s", lat, lon));
                        map.put("distance", distanceVal);
                        WhereItem replacedQueryItem = new WhereItem(curItem.getField(), curItem.getCondition(), map, curItem.getComparator());
                        replacedWhereItems.add(replacedQueryItem);
                    } else if (!isRemoveEmptyValues) {
                        replacedWhereItems.add(copyItemWithEmptyValue(curItem));
                    }

                }
            } else { // Not location
                String val = curItem.getQuerySingleVarValue();

                if (val != null) {
                    // User tags are replaced first and device tags second, and placeholder parsing
                    // runs on the result, so a tag can expand into a literal or into a "<name>"
                    // placeholder.
                    val = Utils.replaceDeviceTags(UserLoginInfo.replaceUserTags(val, NorranexApplication.getInstance().getUserInfo()));
                    String filter = parseFilter(val);
                    if (searchFilterValues == null || !searchFilterValues.containsKey(filter)) {
                        // A literal value (filter is null) is kept as is, but an empty literal is
                        // dropped when empties are being removed; an unknown placeholder gives a
                        // blanked copy only when empties are kept.
                        if (filter == null && (!isRemoveEmptyValues || !val.isEmpty())) {
                            WhereItem replacedQueryItem = new WhereItem(curItem.getField(), curItem.getCondition(), val, curItem.getComparator());
                            replacedWhereItems.add(replacedQueryItem);
                        } else if (!isRemoveEmptyValues) {
                            replacedWhereItems.add(copyItemWithEmptyValue(curItem));
                        }

                        continue;
                    }

                    SValue value = searchFilterValues.get(filter);

                    if (value == null || value.isEmpty()) {
                        if (!isRemoveEmptyValues) {
                            replacedWhereItems.add(copyItemWithEmptyValue(curItem));
                        }

                        continue;
                    }

                    // A list value becomes a group such as "(", field=a OR, field=b OR, ")", where
                    // the opening bracket takes the original comparator so the group joins the
                    // rest the same way the single item would have.
                    if (value instanceof SListValue) {
                        if (((SListValue) value).getData().isEmpty()) {
                            if (!isRemoveEmptyValues) {
                                replacedWhereItems.add(copyItemWithEmptyValue(curItem));
                            }

                            continue;
                        }

                        replacedWhereItems.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", curItem.getComparator()));

                        for (String listItemValue : ((SListValue) value).getData()) {
                            WhereItem replacedQueryItem = new WhereItem(curItem.getField(), curItem.getCondition(), listItemValue, "OR");
                            replacedWhereItems.add(replacedQueryItem);
                        }

                        replacedWhereItems.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", curItem.getComparator()));
                    } else {
                        if (value instanceof SCalendarValue) {
                            SCalendarValue calendarValue = (SCalendarValue) value;
                            // Dates are sent as UTC text in the value's own format rather than
                            // through getTextValue.
                            val = DateTimeUtils.formatLocalDateTimeToUTC(calendarValue.getFormat(), calendarValue.getCalendar().getTime());
                        } else {
                            val = value.getTextValue();
                        }

                        WhereItem replacedQueryItem = new WhereItem(curItem.getField(), curItem.getCondition(), val, curItem.getComparator());
                        replacedWhereItems.add(replacedQueryItem);
                    }
                } else if (!isRemoveEmptyValues) {
                    replacedWhereItems.add(copyItemWithEmptyValue(curItem));
                }
            }
        }

        // Wraps all resolved items in one AND-joined bracket pair so they stay grouped when merged
        // with other conditions; an empty result gets no brackets.
        if (!replacedWhereItems.isEmpty()) {
            replacedWhereItems.add(0, new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
            replacedWhereItems.add(replacedWhereItems.size(), new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));
        }

        return replacedWhereItems;
    }

    /**
     * The query vars map is copied before blanking, so the source item keeps its values; field,
     * condition, comparator and the required flag carry over.
     */
    private WhereItem copyItemWithEmptyValue(WhereItem whereItem) {
        HashMap<String, String> newQueryVars = new HashMap<>(whereItem.getQueryVars());
        for (Map.Entry<String, String> entry : newQueryVars.entrySet()) {
            entry.setValue("");
        }

        WhereItem copy = new WhereItem(whereItem.getField(), whereItem.getCondition(), newQueryVars, whereItem.getComparator());
        copy.setRequired(whereItem.isRequired());

        return copy;
    }

    /**
     * Returns the text between the angle brackets, e.g. "<city>" gives "city"; "<>" and anything
     * not wrapped in both brackets give null. The input must not be null.
     */
    private String parseFilter(String val) {
        String varName = null;

        if (val.startsWith("<") && val.endsWith(">") && val.length() > 2) {
            varName = val.substring(1, val.length() - 1);
        }

        return varName;
    }

    /**
     * Scans every query var of every where item and the value source of every request param in
     * copies of the current lists, collecting each non-blank placeholder name; a name used twice
     * is listed twice.
     */
    public List<String> getVariables() {
        ServerSearchConditions newFilter = new ServerSearchConditions();

        if (whereItems != null) {
            newFilter.whereItems.addAll(whereItems);
        }
        if (requestParams != null) {
            newFilter.requestParams.addAll(requestParams);
        }
        newFilter.replaceVariables(null, false);

        List<String> dependencies = new ArrayList<>();

        for (WhereItem curItem : newFilter.whereItems) {
            for (String k : curItem.getQueryVars().keySet()) {
                String val = curItem.getQueryVarValue(k);

                if (val != null) {
                    String varName = parseFilter(val);
                    if (org.apache.commons.lang3.StringUtils.isNotBlank(varName)) {
                        dependencies.add(varName);
                    }
                }
            }
        }

        for (ServerRequestParam requestParam : newFilter.requestParams) {
            String varName = parseFilter(requestParam.getValueSource());
            if (org.apache.commons.lang3.StringUtils.isNotBlank(varName)) {
                dependencies.add(varName);
            }
        }

        return dependencies;
    }

    /**
     * Resolves with empties kept, so placeholder items stay in the list with blanked values and
     * can be judged as not ready instead of vanishing.
     */
    public boolean isFilterReady(String key) {
        boolean result = false;

        ServerSearchConditions replacedFilter = replaceVariables(key, false);

        boolean isReady;
        switch (searchFilterMode) {
            case ALL_REQUIRED:
            case CUSTOM:
            case ALL_NOT_REQUIRED:
                isReady = true;
                break;
            case AT_LEAST_ONE_REQUIRED:
                // Starts false so the OR below turns true only if some item is ready; the other
                // modes start true for an AND.
                isReady = false;
                break;
            default:
                isReady = true;
                break;
        }

        // Equals this instance's mode, since replaceVariables copies it.
        SearchFilterMode filterMode = replacedFilter.searchFilterMode;
        List<WhereItem> searchFiltersList = replacedFilter.whereItems;
        List<ServerRequestParam> requestParams = replacedFilter.requestParams;


        if (filterMode != SearchFilterMode.ALL_NOT_REQUIRED) {
            for (WhereItem item : searchFiltersList) {

                // Service items, such as the brackets added during replacement, are skipped.
                if (!item.isServiceItem()) {
                    switch (filterMode) {
                        case ALL_REQUIRED:
                            isReady &= item.isReadyForSearch(false);
                            break;
                        case AT_LEAST_ONE_REQUIRED:
                            // E.g. three items where only the second is ready: false, false, true,
                            // false gives true; with no non-service items the result stays false.
                            isReady |= item.isReadyForSearch(false);
                            break;
                        case CUSTOM:
                            // Differs from ALL_REQUIRED only in the flag passed to
                            // isReadyForSearch.
                            isReady &= item.isReadyForSearch(true);
                            break;
                        case ALL_NOT_REQUIRED:
                            break;
                    }
                }
            }
        }

        // Request params are checked only after the items pass, and every param must be ready; the
        // loop stops at the first param that is not.
        if (isReady) {
            if (requestParams != null && !requestParams.isEmpty()) {
                for (ServerRequestParam param : requestParams) {
                    isReady &= param.isReady();
                    if (!isReady) {
                        break;
                    }
                }
            }
            result = isReady;
        }

        return result;
    }

    /**
     * Resolves with empty values removed and writes both lists into the given query, which is
     * changed in place and returned.
     */
    public SelectDataQuery assignToQuery(String key, SelectDataQuery query) {
        ServerSearchConditions newFilter = replaceVariables(key);

        query.setRequestParams(newFilter.requestParams);
        query.setWhereItems(newFilter.whereItems);

        return query;
    }

    enum SearchFilterMode {
        ALL_NOT_REQUIRED(0), ALL_REQUIRED(1), AT_LEAST_ONE_REQUIRED(2), CUSTOM(3);
        /**
         * Numeric code that fromInt maps back to the constant.
         */
        public final int value;

        SearchFilterMode(int searchFilterMode) {
            value = searchFilterMode;
        }

        /**
         * Only codes 0 to 3 are accepted; any other number, such as 4, throws
         * IllegalArgumentException.
         */
        public static SearchFilterMode fromInt(int searchFilterMode) {
            switch (searchFilterMode) {
                case 0:
                    return ALL_NOT_REQUIRED;
                case 1:
                    return ALL_REQUIRED;
                case 2:
                    return AT_LEAST_ONE_REQUIRED;
                case 3:
                    return CUSTOM;
            }

            throw new IllegalArgumentException();
        }
    }
}
