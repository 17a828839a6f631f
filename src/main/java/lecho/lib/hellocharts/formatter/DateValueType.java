/*
 * Maps a small set of value kinds to lowercase string tags and back, so a kind can be stored or
 * passed as text and restored with fromString.
 */
package lecho.lib.hellocharts.formatter;

public enum DateValueType {

    TEXT("text"),

    /**
     * Default number format.
     */
    NUMBER("number"),

    DATETIME("datetime"),

    DATE("date"),

    TIME("time");

    /**
     * Tag returned by toString and compared against in fromString.
     */
    private String type;

    DateValueType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

    public static DateValueType fromString(String stringType) {
        // Starts from NUMBER, so null, unknown or differently cased input such as "Date" falls
        // back to NUMBER, because each check uses case-sensitive equals on the tag.
        DateValueType type = DateValueType.NUMBER;
        if (DateValueType.TEXT.toString().equals(stringType)) {
            type = DateValueType.TEXT;
        } else if (DateValueType.NUMBER.toString().equals(stringType)) {
            type = DateValueType.NUMBER;
        } else if (DateValueType.DATE.toString().equals(stringType)) {
            type = DateValueType.DATE;
        } else if (DateValueType.TIME.toString().equals(stringType)) {
            type = DateValueType.TIME;
        } else if (DateValueType.DATETIME.toString().equals(stringType)) {
            type = DateValueType.DATETIME;
        }

        return type;
    }
}
