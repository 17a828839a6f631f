/*
 * Lists the form field kinds as pairs of a type string and a subtype string, where constants built
 * with one argument get an empty subtype; fromString maps a parsed pair back to its constant.
 */
package com.solrafen.norranex.ui.view.PDFForms;

public enum FieldType {
    TEXT("text"),
    TEXT_NUMBER("text", "number"),
    TEXT_DATETIME("text", "datetime"),
    TEXT_TIME("text", "time"),
    TEXT_DATE("text", "date"),
    TEXT_LOCATION("text", "location"),
    TEXT_ADDRESS("text", "address"),
    TEXT_IMAGE("text", "image"),
    AUDIO("audio"),
    IMAGE("image"),
    SIGNATURE("image", "signature"),
    BARCODE_IMAGE("image", "barcode"),
    QR_CODE_IMAGE("image", "qrcode"),
    MAP_IMAGE("image", "map"),
    CHECKBOX("checkbox"),
    RADIO("radio"),
    DROPDOWN("dropdown"),
    STATIC_TEXT("staticText");


    /**
     * Both strings must match exactly, so ("text", "number") gives TEXT_NUMBER and ("text", "")
     * gives TEXT. A null subtype or an unknown pair throws IllegalArgumentException.
     */
    public static FieldType fromString(String typeString, String subtype) throws Exception {
        for (FieldType ft : FieldType.values()) {
            if (ft.value.equals(typeString) && ft.subtype.equals(subtype)) {
                return ft;
            }
        }
        throw  new IllegalArgumentException("Unknown field type");
    }

    public final String value;
    public final String subtype;

    FieldType(String value) {
        this.value = value;
        this.subtype = "";
    }

    FieldType(String value, String subtype) {
        this.value = value;
        this.subtype = subtype;
    }




}
