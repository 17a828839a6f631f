/*
 * Parses a call string such as "sum(price)" into a function type and the field it applies to, then
 * renders it back for JSON output, column aliases and result typing. fromString is the parsing
 * entry point, and none() gives an empty NONE instance. Equality and hashing use only the type and
 * the field, so "SUM(x)" and "sum(x)" parse to equal instances.
 */
package com.solrafen.norranex.utils;

import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.utils.DataSourceEnums.AggregateFunctionType;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.solrafen.norranex.utils.DataSourceEnums.AggregateFunctionType.CUSTOM;
import static com.solrafen.norranex.utils.DataSourceEnums.AggregateFunctionType.NONE;
import static org.apache.commons.lang3.StringUtils.defaultString;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

public class AggregateFunction implements Serializable {

    /**
     * Defaults to NONE, so an instance from none() renders as "()" in toString and as "_" in
     * getFieldName.
     */
    private DataSourceEnums.AggregateFunctionType functionType = NONE;
    private String affectedField;
    private String rawFunctionString;

    public DataSourceEnums.AggregateFunctionType getFunctionType() {
        return functionType;
    }

    public String getAffectedField() {
        // CUSTOM functions report an empty field here, yet the text inside their parentheses is
        // still stored and still used by getFieldName.
        return functionType != CUSTOM ? affectedField : "";
    }

    public static AggregateFunction fromString(String functionString) {
        AggregateFunction result = new AggregateFunction();

        // Group 1 is the text before the first opening parenthesis and group 2 runs to the last
        // closing one, because .* is greedy: "max(a(b))" gives "max" and "a(b)". find() rather
        // than matches() lets surrounding text such as leading spaces pass.
        Pattern pattern = Pattern.compile("(\\b[^()]+)\\((.*)\\)");
        Matcher matcher = pattern.matcher(functionString);

        if (matcher.find()) {
            // Unknown names such as "median" fall back to NONE in fromValue, while the field text
            // is still kept.
            result.functionType = AggregateFunctionType.fromValue(matcher.group(1));
            String affectedFieldResult = matcher.group(2);
            // A call with empty parentheses, such as "count()", stores "" rather than null.
            result.affectedField = isNotEmpty(affectedFieldResult) ? affectedFieldResult : "";
        } else {
            // Input without parentheses leaves affectedField null, which toString and getFieldName
            // render as an empty field.
            result.functionType = NONE;
        }

        // The raw text is kept for every input because toString reproduces CUSTOM functions
        // verbatim.
        result.rawFunctionString = functionString;

        return result;
    }

    public static AggregateFunction none() {
        return new AggregateFunction();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AggregateFunction that = (AggregateFunction) o;

        // rawFunctionString is not compared, in line with hashCode, which also uses only the type
        // and the field.
        if (that.getFunctionType() != getFunctionType()) return false;
        return !(that.affectedField != null ? !that.affectedField.equals(affectedField) : affectedField != null);
    }

    @Override
    public int hashCode() {
        int result = functionType.hashCode();
        result = 31 * result + (affectedField != null ? affectedField.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Non-custom functions are rebuilt from the type's lowercase value, so "SUM(price)"
        // renders as "sum(price)"; CUSTOM returns the input unchanged.
        return functionType == CUSTOM ? rawFunctionString : functionType.getValue() + "(" + defaultString(affectedField) + ")";
    }

    /**
     * Returns the name to use as field alias for the function result.
     */
    public String getFieldName() {
        // Used as the map key in Aggregates.parseAggregates: "avg(price)" becomes "avg_price", and
        // a null field gives "avg_".
        return functionType.getValue() + "_" + defaultString(affectedField);
    }

    /**
     * Return value to use as a {@link DataField#getFieldType()} for result provided by the function.
     */
    public String getFieldType(DataSource dataSource) {
        String result = null;

        if (dataSource != null) {
            // CUSTOM and NONE have no case here, so they yield null, as does a null dataSource.
            switch (getFunctionType()) {
                case MIN:
                case MAX:
                case FIRST:
                case LAST:
                    // These functions return one of the field's own values, so the result takes
                    // that field's type; an unknown field id leaves the result null.
                    DataField affectedField = dataSource.getFieldById(getAffectedField());
                    if (affectedField != null) {
                        // if field is found, copy type of the field
                        result = affectedField.getFieldType();
                    }
                    break;
                // all aggregates that always return numeric type
                case COUNT:
                case AVG:
                case SUM:
                    result = "numeric";
                    break;
            }
        }

        return result;
    }

}
