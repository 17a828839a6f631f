/*
 * Holds one condition of an advanced search: a data field, a condition, named string inputs and an
 * AND/OR comparator that links it to the next item. Inputs live in one map keyed by the constants
 * below. A range keeps its lower bound under SINGLE and its upper bound under TO, and distance
 * conditions use LOCATION, DISTANCE and DISTANCE_UNIT. isFullReady and isReadyForSearch check that
 * the inputs the condition needs are non-empty, and getWhereClauseItem turns the item into JSON
 * objects of fieldId, operator, value and comparator. equals and hashCode cover all five fields,
 * so items can be compared or kept in hash collections.
 */
package com.solrafen.norranex.config;

import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.utils.DistanceUtils;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.values.SLocationValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhereItem implements Serializable {

    /**
     * Keys for queryVars: distance conditions read LOCATION, DISTANCE and DISTANCE_UNIT,
     * single-value conditions and the lower bound of a range read SINGLE, and the range upper
     * bound reads TO.
     */
    public static final String LOCATION = "location";
    public static final String DISTANCE = "distance";
    public static final String DISTANCE_UNIT = "distanceUnit";
    public static final String FROM = "from";
    public static final String TO = "to";
    public static final String SINGLE = "single";

    /**
     * Values for comparator; getWhereClauseItem upper-cases whatever is stored, so a lower-case
     * "or" is sent as OR.
     */
    public static final String COMPARATOR_AND = "AND";
    public static final String COMPARATOR_OR = "OR";

    private DataField field = null;
    /**
     * Starts at DEFAULT_VALUE, which both readiness checks treat as never ready.
     */
    private AdvancedSearchCondition condition = AdvancedSearchCondition.DEFAULT_VALUE;
    private HashMap<String, String> queryVars = new HashMap<>();
    private String comparator = COMPARATOR_AND;
    private boolean isRequired = false;

    public WhereItem(DataField field) {
        this.field = field;
    }

    public WhereItem(DataField field, AdvancedSearchCondition condition, String singleValue, String comparator) {
        this.field = field;
        this.condition = condition;
        // The value goes under SINGLE, which getWhereClauseItem sends as the value for every
        // non-range, non-location condition.
        queryVars.put(SINGLE, singleValue);
        this.comparator = comparator;
    }

    public WhereItem(DataField field, AdvancedSearchCondition condition, HashMap<String, String> queryVars, String comparator) {
        this.field = field;
        this.condition = condition;
        // Keeps the caller's map itself, not a copy, so later changes through either reference are
        // shared.
        this.queryVars = queryVars;
        this.comparator = comparator;
    }

    public DataField getField() {
        return field;
    }

    public void setField(DataField field) {
        this.field = field;
    }

    public AdvancedSearchCondition getCondition() {
        return condition;
    }

    public void setCondition(AdvancedSearchCondition condition) {
        this.condition = condition;
    }

    public String getQueryVarValue(String varName) {
        return queryVars.get(varName);
    }

    public String getQuerySingleVarValue() {
        return queryVars.get(SINGLE);
    }

    /**
     * Returns the value the key held before, or null if it had none, as HashMap.put does.
     */
    public String setQueryVarValue(String varName, String value) {
        return queryVars.put(varName, value);
    }

    /**
     * Maps the condition to the operator string sent to the server; the RANGE branch does not use
     * it and writes >= and <= itself.
     */
    private String getOperator() {
        return AdvancedSearchCondition.getServerOperator(condition);
    }

    /**
     * Requires every input the condition uses, including the unit for distance conditions; for
     * example RANGE with SINGLE "5" and TO "" gives false because TO is empty.
     */
    public boolean isFullReady() {
        boolean fullReady;
        if (condition.equals(AdvancedSearchCondition.RANGE)) {
            String to = queryVars.get(TO);
            String from = queryVars.get(SINGLE);
            fullReady = StringUtils.isNotEmpty(to) && StringUtils.isNotEmpty(from);
        } else if (condition.equals(AdvancedSearchCondition.WITHIN_X_MILES) || condition.equals(AdvancedSearchCondition.BEYOND_X_MILES)) {
            String distance = queryVars.get(DISTANCE);
            String location = queryVars.get(LOCATION);
            String distanceUnit = queryVars.get(DISTANCE_UNIT);
            fullReady = StringUtils.isNotEmpty(distance) && StringUtils.isNotEmpty(location) && StringUtils.isNotEmpty(distanceUnit);
        } else if (condition.equals(AdvancedSearchCondition.DEFAULT_VALUE)) {
            fullReady = false;
        } else {
            fullReady = StringUtils.isNotEmpty(queryVars.get(SINGLE));
        }
        return fullReady;
    }

    public boolean isServiceItem() {
        return condition == AdvancedSearchCondition.LEFT_BRACKET || condition == AdvancedSearchCondition.RIGHT_BRACKET;
    }

    /**
     * Returns one JSON object for most conditions and two for RANGE, because a range is sent as a
     * >= bound joined by AND to a <= bound; only the second bound carries this item's comparator,
     * which links the pair to the next item.
     */
    public JSONArray getWhereClauseItem() throws JSONException {
        JSONArray whereClauseItem = new JSONArray();
        if (!condition.equals(AdvancedSearchCondition.RANGE)) {
            JSONObject object = new JSONObject();
            object.put("fieldId", field.getId());
            object.put("operator", getOperator());
            object.put("comparator", comparator.toUpperCase());
            whereClauseItem.put(object);
            // Location fields take their value from the distance inputs, not SINGLE, and expect
            // LOCATION and DISTANCE to be present.
            if (field.getFieldType().equals("location")) {
                SLocationValue loc = LocationUtils.parseLocation(queryVars.get(LOCATION), null);
                // Locale.US with %f gives six decimals and a dot separator; the replace on the
                // distance also turns a typed comma into a dot.
                String lat = String.format(Locale.US, "%f", loc.getLatitude()).replace(",", ".");
                String lon = String.format(Locale.US, "%f", loc.getLongitude()).replace(",", ".");
                String r = queryVars.get(DISTANCE).replace(",", ".");
                String distanceUnit = queryVars.get(DISTANCE_UNIT);
                // The radius is sent in miles, so only kilometres are converted; any other unit
                // string passes the number through unchanged.
                if ("Kilometers".equals(distanceUnit)) {
                    r = String.valueOf(DistanceUtils.km2mi(Double.valueOf(r)));
                }
                // For latitude 52.5, longitude 13.4 and DISTANCE "10" in miles the value is
                // "52.500000,13.400000:10".
                String fieldValue = String.format("%s,%s:%s", lat, lon, r);
                object.put("value", fieldValue);
            } else {
                String fieldValue = queryVars.get(SINGLE);
                object.put("value", fieldValue);
            }
        } else {
            String from = queryVars.get(SINGLE);
            String to = queryVars.get(TO);
            JSONObject object = new JSONObject();
            object.put("fieldId", field.getId());
            object.put("operator", ">=");
            object.put("value", from);
            object.put("comparator", COMPARATOR_AND);
            whereClauseItem.put(object);
            JSONObject object5 = new JSONObject();
            object5.put("fieldId", field.getId());
            object5.put("operator", "<=");
            object5.put("value", to);
            object5.put("comparator", comparator.toUpperCase());
            whereClauseItem.put(object5);
        }
        return whereClauseItem;
    }

    public String getComparator() {
        return comparator;
    }

    public void setComparator(String comparator) {
        this.comparator = comparator;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public void setRequired(boolean isRequired) {
        this.isRequired = isRequired;
    }

    /**
     * Returns the live map, so edits through it change this item and its hash code.
     */
    public HashMap<String, String> getQueryVars() {
        return queryVars;
    }

    /**
     * When considerRequiredFlag is true, an item not marked required counts as ready whatever its
     * inputs; otherwise the same checks as isFullReady apply, except that distance conditions do
     * not need DISTANCE_UNIT.
     */
    public boolean isReadyForSearch(final boolean considerRequiredFlag) {
        boolean fullReady = true;
        if (!considerRequiredFlag || isRequired) {
            fullReady = false;
            if (condition.equals(AdvancedSearchCondition.RANGE)) {
                String to = queryVars.get(TO);
                String from = queryVars.get(SINGLE);
                fullReady = StringUtils.isNotEmpty(to) && StringUtils.isNotEmpty(from);
            } else if (condition.equals(AdvancedSearchCondition.WITHIN_X_MILES) || condition.equals(AdvancedSearchCondition.BEYOND_X_MILES)) {
                String distance = queryVars.get(DISTANCE);
                String location = queryVars.get(LOCATION);
                fullReady = StringUtils.isNotEmpty(distance) && StringUtils.isNotEmpty(location);
            } else if (condition.equals(AdvancedSearchCondition.DEFAULT_VALUE)) {
                fullReady = false;
            } else {
                fullReady = StringUtils.isNotEmpty(queryVars.get(SINGLE));
            }
        }
        return fullReady;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;
        if (this == o) {
            result = true;
        }
        else if (o == null || getClass() != o.getClass()) {
            result = false;
        }
        else {
            WhereItem item = (WhereItem) o;
            // Each field is compared with null allowed on both sides; condition is compared by
            // reference.
            if(comparator != null ? !comparator.equals(item.comparator) : item.comparator != null) {
                result = false;
            }
            else if (condition != item.condition) {
                result = false;
            }
            else if(field != null ? !field.equals(item.field) : item.field != null) {
                result = false;
            }
            else if(queryVars != null ? !queryVars.equals(item.queryVars) : item.queryVars != null) {
                result = false;
            }
            else if(isRequired != item.isRequired()) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = field != null ? field.hashCode() : 0;
        result = 31 * result + (condition != null ? condition.hashCode() : 0);
        // Entry hashes are summed, so the result does not depend on iteration order and two equal
        // maps hash the same, matching the map comparison in equals.
        int queryVarsHashCode = 1;
        if(queryVars != null) {
            for (Map.Entry<String, String> entry : queryVars.entrySet()) {
                queryVarsHashCode += entry.hashCode();
            }
        }
        result = 31 * result + queryVarsHashCode;
        result = 31 * result + (comparator != null ? comparator.hashCode() : 0);
        result = 31 * result + (isRequired ? 1 : 0);
        return result;
    }

}
