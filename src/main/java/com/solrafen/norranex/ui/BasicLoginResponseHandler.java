/*
 * Turns the server's reply to a login, sign-up or user update into a call of either
 * listener.onLogin or listener.onError. Synchronous replies come in as a SyncCallResult and
 * asynchronous ones through the returned AsyncHandler. A reply body goes through handleResponse,
 * and every failure goes through onLoginError. Subclasses hook into the two protected methods, and
 * the listener's onError gets no message: the message is only logged here.
 */
package com.solrafen.norranex.ui;

import android.util.Log;

import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.network.exceptions.NorranexApiExceptionHelper;
import com.solrafen.norranex.utils.Utils;

/**
 * Reads the server's answer to a login, sign-up or user update ({"user":{...}}, or an error)
 * and tells the listener.
 */
public class BasicLoginResponseHandler {

    private static final String TAG = BasicLoginResponseHandler.class.getSimpleName();

    public interface LoginResponseListener {

        void onLogin(UserLoginInfo userInfo);

        void onError();
    }

    private final LoginResponseListener listener;

    public BasicLoginResponseHandler(LoginResponseListener listener) {
        this.listener = listener;
    }

    /**
     * Handles the answer of a request that was sent synchronously.
     */
    public void handleSyncLogin(SyncCallResult response) {
        if (response == null) {
            // No response at all is reported as a network error, with an English fallback text.
            onLoginError(Utils.getLocalString("networkErrorTitle", "Network error"));
        } else if (response.hasError()) {
            // An API exception gets its localized text; any other error keeps the result's own
            // message.
            onLoginError(getErrorMessage(response.exception, response.errorMessage));
        } else {
            handleResponse(response.validResponse);
        }
    }

    /**
     * @return the handler to give to an asynchronous request
     */
    public AsyncHandler<String> getAsyncHandler() {
        return new AsyncHandler<String>() {
            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            @Override
            public void onError(Exception exception) {
                // Asynchronous failures use the same message mapping as synchronous ones.
                onLoginError(getErrorMessage(exception, exception.getMessage()));
            }
        };
    }

    private void handleResponse(String response) {
        UserLoginInfo userInfo;
        // A body that cannot be parsed becomes a generic error instead of an exception thrown to
        // the caller.
        try {
            userInfo = UserLoginInfo.parseFromString(response);
        } catch (RuntimeException e) {
            Log.e(TAG, "on login response " + response, e);
            onLoginError(Utils.getLocalString("error", "Unknown error"));
            return;
        }
        // A body that parses can still carry an error, whose message is passed on unchanged.
        if (userInfo.hasError()) {
            onLoginError(userInfo.getErrorMessage());
        } else {
            onLoginSuccess(userInfo);
        }
    }

    /**
     * Overrides must call super, or the listener never hears of the login.
     */
    protected void onLoginSuccess(UserLoginInfo userInfo) {
        listener.onLogin(userInfo);
    }

    /**
     * @param message the server's message, localized where the app has a text for its code
     */
    protected void onLoginError(String message) {
        // The message stops here: it is logged but not passed to the listener.
        Log.w(TAG, "Login failed: " + message);
        listener.onError();
    }

    /**
     * Returns the localized text for a NorranexApiException and the given message for any other
     * exception; that message may be null.
     */
    private static String getErrorMessage(Exception exception, String message) {
        return exception instanceof NorranexApiException
                ? NorranexApiExceptionHelper.getLocalizedMessageError((NorranexApiException) exception) : message;
    }
}
