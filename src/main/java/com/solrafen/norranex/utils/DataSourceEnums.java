/*
 * Groups enums that map data source configuration strings to constants. Each has a fromValue
 * lookup that falls back to a default instead of failing on unknown text. AggregateFunction uses
 * the aggregate type enum when parsing call strings.
 */
package com.solrafen.norranex.utils;

public class DataSourceEnums {

    public enum SubmissionType {
        UPDATE("Update"),
        ADD("Add");

        private final String value;

        SubmissionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Matches exactly and case-sensitively, so "update" and null both give ADD.
         */
        public static SubmissionType fromValue(String value) {
            for (final SubmissionType type : SubmissionType.values()) {
                if (type.getValue().equals(value)) {
                    return type;
                }
            }
            //default value
            return ADD;
        }
    }

    public enum FillFormFrom {
        CURRENT_ITEM("Current item"),
        SEARCH("search");

        private final String value;

        FillFormFrom(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /**
         * Only "Current item" and lowercase "search" match; anything else, including null, gives
         * CURRENT_ITEM.
         */
        public static FillFormFrom fromValue(String value) {
            for (final FillFormFrom type : FillFormFrom.values()) {
                if (type.getValue().equals(value)) {
                    return type;
                }
            }
            //default value
            return CURRENT_ITEM;
        }
    }

    public enum AggregateFunctionType {
        FIRST("first"),
        LAST("last"),
        COUNT("count"),
        AVG("avg"),
        MAX("max"),
        MIN("min"),
        SUM("sum"),
        CUSTOM("custom"),
        /**
         * Because NONE's value is empty, fromValue("") returns NONE through an actual match, and
         * AggregateFunction renders such calls with no name before the parentheses.
         */
        NONE("");

        private final String value;

        AggregateFunctionType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public static AggregateFunctionType fromValue(String value) {
            // Lowercasing makes this lookup case-insensitive ("MAX" gives MAX), unlike the other
            // enums here. The value must be non-null, or toLowerCase throws NullPointerException.
            String loweredCaseValue = value.toLowerCase();
            for (final AggregateFunctionType type : AggregateFunctionType.values()) {
                if (type.getValue().equals(loweredCaseValue)) {
                    return type;
                }
            }
            //default value
            return NONE;
        }
    }

}
