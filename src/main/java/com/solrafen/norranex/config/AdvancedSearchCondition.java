/*
 * Maps search operators between three forms: the enum's own tokens, the server's operator strings
 * and localized UI labels. fromServerOperator and getServerOperator translate to and from server
 * strings, with location fields turning "<=" and ">=" into the within and beyond distance
 * conditions. getByOperator resolves a stored token. getOperatorUI builds display text and reads
 * the app's distance units for the distance conditions. Unknown input falls back to DEFAULT_VALUE
 * or an empty string.
 */
package com.solrafen.norranex.config;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.utils.Utils;

public enum AdvancedSearchCondition {

    DEFAULT_VALUE(""),
    EQUALS("="),
    NOT_EQUALS("!="),
    CONTAINS("LIKE"),
    DOES_NOT_CONTAIN("NOT LIKE"),
    LESS("<"),
    GREATER(">"),
    LESS_OR_EQUAL("<="),
    GREATER_OR_EQUAL(">="),
    RANGE("<->"),
    WITHIN_X_MILES("<-"),
    BEYOND_X_MILES("->"),
    LEFT_BRACKET("("),
    RIGHT_BRACKET(")"),
    IS_NULL("IS NULL");

    /**
     * The token held by each constant; getByOperator and getOperatorUI both match on it.
     */
    private String operator;

    AdvancedSearchCondition(String operator) {
        this.operator = operator;
    }

    /**
     * Unrecognised strings map to DEFAULT_VALUE; server_operator must be non-null because equals
     * is called on it. field may be null, in which case "<=" and ">=" stay plain comparisons.
     */
    public static AdvancedSearchCondition fromServerOperator(String server_operator, DataField field) {
        AdvancedSearchCondition result;
        if (server_operator.equals("=")) {
            result = EQUALS;
        } else if (server_operator.equals("!=")) {
            result = NOT_EQUALS;
        } else if (server_operator.equals("<")) {
            result = LESS;
        } else if (server_operator.equals("<=")) {
            // For a field of type "location", "<=" means within a distance, so it becomes
            // WITHIN_X_MILES rather than LESS_OR_EQUAL.
            if (field != null && field.getFieldType().equals("location")) {
                result = WITHIN_X_MILES;
            } else {
                result = LESS_OR_EQUAL;
            }
        } else if (server_operator.equals(">")) {
            result = GREATER;
        } else if (server_operator.equals(">=")) {
            if (field != null && field.getFieldType().equals("location")) {
                result = BEYOND_X_MILES;
            } else {
                result = GREATER_OR_EQUAL;
            }
        } else if (server_operator.equals("contains")) {
            result = CONTAINS;
        } else if (server_operator.equals("notContains")) {
            result = DOES_NOT_CONTAIN;
        } else {
            result = DEFAULT_VALUE;
        }
        return result;
    }

    /**
     * Linear scan over values(): the first constant with an equal token wins, and no match,
     * including a null operator, leaves DEFAULT_VALUE.
     */
    public static AdvancedSearchCondition getByOperator(String operator) {

        AdvancedSearchCondition condition = DEFAULT_VALUE;

        for (AdvancedSearchCondition elem : values()) {
            if (elem.operator.equals(operator)) {
                condition = elem;
                break;
            }
        }

        // Accepts the server spelling "contains" as well as the token "LIKE"; "notContains" gets
        // no such branch and yields DEFAULT_VALUE.
        if("contains".equals(operator))
            condition = CONTAINS;

        return condition;
    }

    public String getOperator() {
        return operator;
    }

    /**
     * Inverse of fromServerOperator, except that the distance conditions collapse back to "<=" and
     * ">=", so the field type is needed to recover them. RANGE, the brackets, IS_NULL and
     * DEFAULT_VALUE give an empty string.
     */
    public static String getServerOperator(AdvancedSearchCondition operator) {
        String result;
        if (operator.equals(EQUALS)) {
            result = "=";
        } else if (operator.equals(NOT_EQUALS)) {
            result = "!=";
        } else if (operator.equals(GREATER)) {
            result = ">";
        } else if (operator.equals(GREATER_OR_EQUAL)) {
            result = ">=";
        } else if (operator.equals(LESS)) {
            result = "<";
        } else if (operator.equals(LESS_OR_EQUAL)) {
            result = "<=";
        } else if (operator.equals(CONTAINS)) {
            result = "contains";
        } else if (operator.equals(DOES_NOT_CONTAIN)) {
            result = "notContains";
        } else if (operator.equals(WITHIN_X_MILES)) {
            result = "<=";
        } else if (operator.equals(BEYOND_X_MILES)) {
            result = ">=";
        } else {
            result = "";
        }
        return result;
    }

    /*
    * Getting localized String value for operator
    * */
    public String getOperatorUI() {
        // Each token is tested with an independent if; at most one matches, so their order does
        // not matter. Comparison symbols come back unlocalized, and tokens without a branch, such
        // as the brackets and "IS NULL", give an empty string.
        String result = "";

        if (operator.equals("")) {
            result = "";
        }
        if (operator.equals("=")) {
            result = "=";
        }
        if (operator.equals("!=")) {
            result = Utils.getLocalString("notEqualSearchOperator", "NOT =");
        }
        if (operator.equals("LIKE")) {
            result = Utils.getLocalString("containsSearchOperator", "contains");
        }
        if (operator.equals("NOT LIKE")) {
            result = Utils.getLocalString("notContainSearchOperator", "does not contain");
        }
        if (operator.equals("<")) {
            result = "<";
        }
        if (operator.equals(">")) {
            result = ">";
        }
        if (operator.equals("<=")) {
            result = "<=";
        }
        if (operator.equals(">=")) {
            result = ">=";
        }
        if (operator.equals("<->")) {
            result = Utils.getLocalString("rangeSearchOperator", "range");
        }
        if (operator.equals("<-")) {
            // Units are read on every call, and any setting other than exactly "Miles" shows the
            // kilometre label.
            boolean isMiles = "Miles".equals(NorranexApplication.getInstance().getDistanceUnits());
            if (isMiles) {
                result = Utils.getLocalString("withinXMilesSearchOperator", "within X miles");
            } else {
                result = Utils.getLocalString("withinXKilometersSearchOperator", "within X kilometers");
            }
        }
        if (operator.equals("->")) {
            boolean isMiles = "Miles".equals(NorranexApplication.getInstance().getDistanceUnits());
            if (isMiles) {
                result = Utils.getLocalString("beyondXMilesSearchOperator", "beyond X miles");
            } else {
                result = Utils.getLocalString("beyondXKilometersSearchOperator", "beyond X Kilometers");
            }
        }

        return result;
    }

}
