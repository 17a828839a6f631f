/*
 * Provides a default AsyncHandler that passes success and error on to an optional parent handler.
 * Without a parent, a success is dropped and an error is logged. A subclass can override either
 * callback and call super to keep passing results up the chain.
 */
package com.solrafen.norranex.common;

import android.util.Log;

import com.solrafen.norranex.interfaces.AsyncHandler;

public class BaseAsyncHandler<T> implements AsyncHandler<T>{

    public static final String TAG = BaseAsyncHandler.class.getSimpleName();

    private AsyncHandler<T> parentHandler;

    public BaseAsyncHandler() {

    }

    public BaseAsyncHandler(AsyncHandler<T> parentHandler) {
        this.parentHandler = parentHandler;
    }

    @Override
    public void onSuccess(T result) {
        if(parentHandler != null){
            parentHandler.onSuccess(result);
        }
    }

    @Override
    public void onError(Exception exception) {
        if(parentHandler != null){
            parentHandler.onError(exception);
        } else {
            Log.e(TAG, exception.getMessage(), exception);
        }
    }
}
