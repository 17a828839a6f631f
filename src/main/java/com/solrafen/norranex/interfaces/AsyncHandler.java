package com.solrafen.norranex.interfaces;

/**
 * Receives the result of an asynchronous operation.
 */
public interface AsyncHandler<T> {

    void onSuccess(T result);

    void onError(Exception exception);
}
