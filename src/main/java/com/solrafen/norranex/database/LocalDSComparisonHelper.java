/*
 * Decides in memory whether one row's field value satisfies one WhereItem filter. The entry method
 * handles IS_NULL first, then replaces a null value with an empty string and picks a comparer by
 * the field type string: boolean, text-like, date/time, location or numeric. Each comparer reads
 * the condition and the query values from the WhereItem and returns a plain boolean. A field type
 * not listed there leaves the result false. All methods are static and share no state.
 */
package com.solrafen.norranex.database;

import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.DistanceUtils;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.values.SLocationValue;

import java.util.Calendar;

class LocalDSComparisonHelper {
	
	/**
	 * IS_NULL is tested before the null-to-empty substitution so that it still sees a real null.
	 * Every other branch gets "" instead, so no comparer receives null. An unrecognised field type
	 * falls out of the switch with false.
	 */
	public static boolean rowWasPassedFilterItem(String rowFieldValue, WhereItem filterItem) {
		boolean compareResult = false;

        if (AdvancedSearchCondition.IS_NULL.equals(filterItem.getCondition())) {
            compareResult = applyIsNullComparation(rowFieldValue);
        } else {
            final String fieldType = filterItem.getField().getFieldType();
            final String safeRowFieldValue = rowFieldValue != null ? rowFieldValue : "";

            switch (fieldType) {
                case "boolean":
                    compareResult = applyBooleanComparison(filterItem, safeRowFieldValue);
                    break;
                case "address":
                case "text":
                case "enum":
                    compareResult = applyTextComparison(filterItem, safeRowFieldValue);
                    break;
                case "datetime":
                case "date":
                case "time":
                    compareResult = applyDateTimeComparison(filterItem, safeRowFieldValue);
                    break;
                case "location":
                    compareResult = applyLocationComparison(filterItem, safeRowFieldValue);
                    break;
                case "numeric":
                    compareResult = applyNumericComparison(filterItem, safeRowFieldValue);
                    break;
            }
        }

		return compareResult;
	}

    private static boolean applyIsNullComparation(String rowFieldValue) {
        // Both a Java null and the four-character text "null" count as null. An empty string does
        // not.
        return rowFieldValue == null || "null".equals(rowFieldValue);
    }

    private static boolean applyNumericComparison(WhereItem filterItem, String safeRowFieldValue) {
        boolean matches = true;

        // An empty value never matches any numeric condition, not even NOT_EQUALS. This includes a
        // null row value, which the caller has already turned into "".
        if (safeRowFieldValue.length() == 0) {
            matches = false;
        } else {
            // Double.parseDouble throws NumberFormatException on non-numeric text, and nothing in
            // this method catches it.
            double rowFieldValueDouble = Double.parseDouble(safeRowFieldValue);

            switch (filterItem.getCondition()) {
                case EQUALS:
                    if (rowFieldValueDouble != Double.parseDouble(filterItem.getQuerySingleVarValue())) {
                        matches = false;
                    }
                    break;
                case NOT_EQUALS:
                    if (rowFieldValueDouble == Double.parseDouble(filterItem.getQuerySingleVarValue())) {
                        matches = false;
                    }
                    break;
                case LESS:
                    if (!(rowFieldValueDouble < Double.parseDouble(filterItem.getQuerySingleVarValue()))) {
                        matches = false;
                    }
                    break;
                case GREATER:
                    if (!(rowFieldValueDouble > Double.parseDouble(filterItem.getQuerySingleVarValue()))) {
                        matches = false;
                    }
                    break;
                case LESS_OR_EQUAL:
                    if (!(rowFieldValueDouble <= Double.parseDouble(filterItem.getQuerySingleVarValue()))) {
                        matches = false;
                    }
                    break;

                case GREATER_OR_EQUAL:
                    if (!(rowFieldValueDouble >= Double.parseDouble(filterItem.getQuerySingleVarValue()))) {
                        matches = false;
                    }
                    break;
                // RANGE is inclusive at both ends, with the single value as the lower bound and
                // the "to" variable as the upper. With bounds 5 and 10, the rows 5, 7.5 and 10
                // match, but 10.01 does not.
                case RANGE:
                    double from = Double.parseDouble(filterItem.getQuerySingleVarValue());
                    double to = Double.parseDouble(filterItem.getQueryVarValue("to"));

                    if (!(rowFieldValueDouble >= from && rowFieldValueDouble <= to)) {
                        matches = false;
                    }

                    break;
                // Conditions without a case here, such as CONTAINS, never match a numeric field.
                default:
                    matches = false;
                    break;
            }
        }

        return matches;
    }

    private static boolean applyDateTimeComparison(WhereItem filterItem, String safeRowFieldValue) {
        boolean result = false;

        // An empty value, and any value the parser turns into null, leaves the result false for
        // every condition.
        if (safeRowFieldValue.length() != 0) {
            final String fieldType = filterItem.getField().getFieldType();
            String singleDateTimeStr = null;
            Calendar rowFieldValueCal = DateTimeUtils.parseUTCDateTime(fieldType, safeRowFieldValue);

            if (rowFieldValueCal != null) {

                // Seconds and milliseconds are cleared on the row value only, so 10:30:45 is
                // compared as 10:30:00. The query value is used exactly as parsed.
                rowFieldValueCal.set(Calendar.SECOND, 0);
                rowFieldValueCal.set(Calendar.MILLISECOND, 0);

                if (filterItem.getQuerySingleVarValue() != null) {
                    singleDateTimeStr = filterItem.getQuerySingleVarValue();
                }

                // Calendar.equals compares calendar settings such as time zone as well as the
                // instant. EQUALS and the inclusive cases therefore rely on both sides being
                // parsed the same way.
                switch (filterItem.getCondition()) {
                    case EQUALS:
                        result = rowFieldValueCal.equals(DateTimeUtils.parseUTCDateTime(fieldType, singleDateTimeStr));
                        break;
                    case NOT_EQUALS:
                        result = !rowFieldValueCal.equals(DateTimeUtils.parseUTCDateTime(fieldType, singleDateTimeStr));
                        break;
                    case LESS:
                        result = rowFieldValueCal.before(DateTimeUtils.parseUTCDateTime(fieldType, singleDateTimeStr));
                        break;
                    case GREATER:
                        result = rowFieldValueCal.after(DateTimeUtils.parseUTCDateTime(fieldType, singleDateTimeStr));
                        break;
                    case LESS_OR_EQUAL:
                        Calendar toCompareCal = DateTimeUtils.parseUTCDateTime(fieldType, singleDateTimeStr);
                        // Calendar has no before-or-equal method, so the inclusive test is built
                        // from before() and equals().
                        result = rowFieldValueCal.before(toCompareCal) || rowFieldValueCal.equals(toCompareCal);
                        break;
                    case GREATER_OR_EQUAL:
                        toCompareCal = DateTimeUtils.parseUTCDateTime(fieldType, singleDateTimeStr);
                        result = rowFieldValueCal.after(toCompareCal) || rowFieldValueCal.equals(toCompareCal);
                        break;
                    case RANGE:
                        // RANGE ignores the single parsed value above and parses both bounds
                        // afresh, "to" from its own variable. Both ends are inclusive.
                        Calendar toCal = DateTimeUtils.parseUTCDateTime(fieldType, filterItem.getQueryVarValue("to"));
                        Calendar fromCal = DateTimeUtils.parseUTCDateTime(fieldType, filterItem.getQuerySingleVarValue());
                        result = (rowFieldValueCal.after(fromCal) || rowFieldValueCal.equals(fromCal)) &&
                                (rowFieldValueCal.before(toCal) || rowFieldValueCal.equals(toCal));
                        break;
                    // Conditions without a case here leave the result false.
                    default:
                        break;
                }
            }
        }

        return result;
    }

    /**
     * EQUALS and NOT_EQUALS are case-sensitive, while CONTAINS and DOES_NOT_CONTAIN lower-case
     * both sides first. For example, "Main Street" CONTAINS "main" is true, but "Main Street"
     * EQUALS "main street" is false. An empty row value matches NOT_EQUALS for any non-empty query
     * value.
     */
    private static boolean applyTextComparison(WhereItem filterItem, String safeRowFieldValue) {
        boolean matches = true;

        switch (filterItem.getCondition()) {
            case EQUALS:
                matches = safeRowFieldValue.equals(filterItem.getQuerySingleVarValue());
                break;
            case NOT_EQUALS:
                if (safeRowFieldValue.equals(filterItem.getQuerySingleVarValue())) {
                    matches = false;
                }
                break;
            case CONTAINS:
                matches = safeRowFieldValue.toLowerCase().contains(filterItem.getQuerySingleVarValue().toLowerCase());
                break;

            case DOES_NOT_CONTAIN:
                if (safeRowFieldValue.toLowerCase().contains(filterItem.getQuerySingleVarValue().toLowerCase())) {
                    matches = false;
                }
                break;
            // Ordering conditions such as LESS or RANGE never match a text-like field.
            default:
                matches = false;
                break;
        }

        return matches;
    }

    /**
     * Both locations are parsed the same way, and if either fails to parse the row does not match.
     * The query point comes from the "location" variable and the radius from the "distance"
     * variable.
     */
    private static boolean applyLocationComparison(WhereItem filterItem, String safeRowFieldValue) {
        SLocationValue rowFieldValueLoc = LocationUtils.parseLocation(safeRowFieldValue, "");
        SLocationValue toCompareLoc = LocationUtils.parseLocation(filterItem.getQueryVarValue("location"), "");
        boolean matches;
        if (rowFieldValueLoc == null) {
            matches = false;
        } else if (toCompareLoc == null) {
            matches = false;
        } else {
            double distanceToCompare = Double.parseDouble(filterItem.getQueryVarValue("distance"));
            double dist = DistanceUtils.calcDistance(rowFieldValueLoc.getLatitude(),
                    rowFieldValueLoc.getLongitude(),
                    toCompareLoc.getLatitude(),
                    toCompareLoc.getLongitude());

            // The calcDistance result goes through km2mi, so it is treated as kilometres and the
            // query distance as miles.
            dist = DistanceUtils.km2mi(dist);

            // WITHIN_X_MILES matches at or inside the radius, and every other condition matches at
            // or beyond it. With a distance of "10", a row 8 miles away passes WITHIN_X_MILES
            // only, and a row exactly 10 miles away passes both.
            matches = filterItem.getCondition().equals(AdvancedSearchCondition.WITHIN_X_MILES) ?
                    dist <= distanceToCompare : dist >= distanceToCompare;
        }

        return matches;
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any letter case, and false for anything
     * else. A row holding "yes" therefore counts as false and matches EQUALS "false". Empty
     * values, and conditions other than EQUALS and NOT_EQUALS, give false.
     */
    private static boolean applyBooleanComparison(WhereItem filterItem, String safeRowFieldValue) {
        boolean matches = false;

        if (safeRowFieldValue.length() != 0) {
            Boolean rowFieldValueBool = Boolean.parseBoolean(safeRowFieldValue);
            Boolean queryBoolVal = Boolean.parseBoolean(filterItem.getQuerySingleVarValue());

            switch (filterItem.getCondition()) {
                case EQUALS:
                    matches = rowFieldValueBool.equals(queryBoolVal);
                    break;
                case NOT_EQUALS:
                    if (!rowFieldValueBool.equals(queryBoolVal)) {
                        matches = true;
                    }
                    break;
            }
        }

        return matches;
    }
}
