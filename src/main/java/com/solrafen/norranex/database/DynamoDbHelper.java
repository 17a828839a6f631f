/*
 * Converts between plain Java values and DynamoDB AttributeValue objects for building scan
 * conditions. Strings become S values, and Long, Integer, Float and Double become N values through
 * String.valueOf, so 3.5 becomes "3.5".
 */
package com.solrafen.norranex.database;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

public class DynamoDbHelper {

    public static AttributeValue attributeFromObject(Object value) {
        AttributeValue attributeValue = new AttributeValue();
        if (value instanceof String) {
            return attributeValue.withS((String) value);
        } else if (value instanceof Long) {
            return attributeValue.withN(String.valueOf(value));
        } else if (value instanceof Integer) {
            return attributeValue.withN(String.valueOf(value));
        } else if (value instanceof Float) {
            return attributeValue.withN(String.valueOf(value));
        } else if (value instanceof Double) {
            return attributeValue.withN(String.valueOf(value));
        }
        // Also reached for null and for any other type.
        throw new IllegalArgumentException("Invalid type of argument");
    }

    /**
     * Prefers the numeric form and falls back to the string form; returns null if neither is set.
     */
    public static String stringFromAttribute(AttributeValue attributeValue) {
        String result = attributeValue.getN();
        if (result == null) {
            result = attributeValue.getS();
        }
        return result;
    }
}
