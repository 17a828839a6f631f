/*
 * Turns a JSON error body from the API into a typed exception and then classifies such exceptions.
 * fromResponse picks a subclass from the nested codes, getLocalizedMessageError swaps in localized
 * text for three codes, and the two predicates test a caught Throwable. The private nested classes
 * mirror the JSON shape that Gson fills by field name.
 */
package com.solrafen.norranex.network.exceptions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.solrafen.norranex.json.adapters.primitives.BooleanAdapter;
import com.solrafen.norranex.utils.Utils;

public class NorranexApiExceptionHelper {

    /**
     * A new Gson is built on every call. The body must contain an error object, since its fields
     * are read without a check.
     */
    public static NorranexApiException fromResponse(String responseString, int httpStatusCode) {
        Gson gson = new GsonBuilder()
                .serializeNulls()
                .registerTypeAdapter(boolean.class, new BooleanAdapter())
                .create();

        ApiErrorContainer apiErrorContainer = gson.fromJson(responseString, ApiErrorContainer.class);
        ApiError apiError = apiErrorContainer.error;

        int norranexCode = apiError.code;
        String message  = apiError.message;
        InternalErrorInfo internalErrorInfo = apiError.internalErrorInfo;

        // Only a data-source error with an internal block can yield a subclass. For internal code
        // -2 that internal code is stored in place of the top-level one, so getNorranexCode
        // returns -2.
        NorranexApiException exception = null;

        //noinspection SwitchStatementWithTooFewBranches
        if (norranexCode == NorranexApiErrorCode.DATA_SOURCE_ERROR.apiCode && internalErrorInfo != null) {
            switch (internalErrorInfo.code) {
                case -2:
                    exception = new AuthenticationTokenExpiredException(message, httpStatusCode, internalErrorInfo.code);
                    break;
            }
        }

        // Any other case, such as no internal block or a different internal code, falls back to
        // the base exception with the top-level code.
        if (exception == null) {
            exception = new NorranexApiException(message, httpStatusCode, norranexCode);
        }

        return exception;
    }

    /**
     * Starts from the exception's own message and, only for the three listed codes, looks up a
     * localized string by key, passing the original message along.
     */
    public static String getLocalizedMessageError(NorranexApiException exception) {
        String localizedMessage = exception.getMessage() ;

        switch (exception.getNorranexApiErrorCode()) {
            case USER_ID_DISABLED:
                localizedMessage = Utils.getLocalString("CommandExceptionCode21", localizedMessage);
                break;
            case APP_IS_DISABLED:
                localizedMessage = Utils.getLocalString("CommandExceptionCode22", localizedMessage);
                break;
            case PDF_PASSWORD_PROTECTED:
                localizedMessage = Utils.getLocalString("CommandExceptionCode31", localizedMessage);
                break;
        }

        return localizedMessage;
    }

    /**
     * The instanceof check guards the cast, and because equals is called on the constant, a null
     * enum value yields false.
     */
    public static boolean isUserDisabledException(Throwable throwable) {
        return throwable instanceof NorranexApiException && NorranexApiErrorCode.USER_ID_DISABLED.equals(((NorranexApiException) throwable).getNorranexApiErrorCode());
    }

    public static boolean isAppDisabledException(Throwable throwable) {
        return throwable instanceof NorranexApiException && NorranexApiErrorCode.APP_IS_DISABLED.equals(((NorranexApiException) throwable).getNorranexApiErrorCode());
    }

    private static class ApiErrorContainer {
        ApiError error;
    }

    private static class ApiError {
        int code;
        String message;
        InternalErrorInfo internalErrorInfo;
    }

    private static class InternalErrorInfo {
        int code;
    }
}
