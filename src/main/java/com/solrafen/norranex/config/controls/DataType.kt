/*
 * Lists the kinds of value a control can hold and maps two sets of type strings onto them.
 * resolveType reads labels such as "email address" or "phone number", while dataFieldToDataType
 * reads data field types. Both fall back to TEXT for any string they do not match.
 */
package com.solrafen.norranex.config.controls

enum class DataType {
    TEXT,
    NUMBER,
    EMAIL,
    PASSWORD,
    DATETIME,
    DATE,
    TIME,
    BOOLEAN,
    DATASOURCE,
    CURRENCY,
    WEB_SITE,
    PHONE,
    CUSTOM;

    companion object {

        @JvmStatic
        fun resolveType(stringType: String): DataType {
            // Matching is exact and case-sensitive, so "Text" or " text" falls through to TEXT;
            // BOOLEAN and DATASOURCE are never returned here.
            var type = TEXT
            if ("text" == stringType) {
                type = TEXT
            } else if ("number" == stringType) {
                type = NUMBER
            } else if ("email address" == stringType) {
                type = EMAIL
            } else if ("password" == stringType) {
                type = PASSWORD
            } else if ("date" == stringType) {
                type = DATE
            } else if ("time" == stringType) {
                type = TIME
            } else if ("datetime" == stringType) {
                type = DATETIME
            } else if ("currency" == stringType) {
                type = CURRENCY
            } else if ("web site" == stringType) {
                type = WEB_SITE
            } else if ("phone number" == stringType) {
                type = PHONE
            } else if ("custom" == stringType) {
                type = CUSTOM
            }
            return type
        }

        @JvmStatic
        fun dataFieldToDataType(fieldType: String): DataType {

            // Only five field types are recognised; for example "string" or "Numeric" yields TEXT,
            // and EMAIL, CURRENCY and the rest never come from this method.
            var result = TEXT

            when (fieldType) {
                "numeric" -> result = NUMBER
                "date" -> result = DATE
                "time" -> result = TIME
                "boolean" -> result = BOOLEAN
                "datetime" -> result = DATETIME
            }

            return result
        }
    }

}
