package com.solrafen.norranex.application;

import android.content.Context;

import com.solrafen.norranex.network.NewNorranexRequestor;

/**
 * Makes the loader of this build's app for a load request.
 */
public class AppLoaderFactoryImpl {

    public AppLoader create(Context context, NewNorranexRequestor requestor, AppLoadRequest request) {
        return new DefaultAppLoader(new DefaultAppModule(context, requestor, request));
    }
}
