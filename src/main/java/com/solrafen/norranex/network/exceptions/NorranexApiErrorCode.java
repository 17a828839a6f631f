package com.solrafen.norranex.network.exceptions;

public enum NorranexApiErrorCode {
    UNKNOWN_ERROR(0),
    ACCOUNT_NOT_ACTIVATED(7),
    USER_IS_PREDEFINED(18),
    MEMBER_ID_NOT_FOUND(19),
    MEMBER_ID_NOT_AVAILABLE(20),
    USER_ID_DISABLED(21),
    APP_IS_DISABLED(22),
    UPLOAD_DATA_DUPLICATE_COLUMN(23),
    UPLOAD_DATA_NO_COLUMN(24),
    UPLOAD_DATA_INCORRECT_FILE_FORMAT(25),
    UPLOAD_DATA_INCORRECT_COLUMN_FORMAT(26),
    NORRANEX_USER_ALREADY_EXISTS(29),
    USER_EMAIL_IS_INVALID(30),
    PDF_PASSWORD_PROTECTED(31),
    DATA_SOURCE_ERROR(37);

    public final int apiCode;

    NorranexApiErrorCode(int apiCode) {
        this.apiCode = apiCode;
    }

    public static NorranexApiErrorCode fromInt(int apiCode) {
        for (NorranexApiErrorCode code : NorranexApiErrorCode.values()) {
            if (code.apiCode == apiCode) {
                return code;
            }
        }
        return NorranexApiErrorCode.UNKNOWN_ERROR;
    }
}
