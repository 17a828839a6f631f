/*
 * Makes Cognito credentials refreshable from the app's own backend identity. Each refresh records
 * the device id as the login for this provider, asks the configuration provider for an identity id
 * and token, and pushes both into the base class before returning the token.
 */
package com.solrafen.norranex.network.amazon;

import android.util.Log;

import com.amazonaws.auth.AWSAbstractCognitoIdentityProvider;
import com.amazonaws.regions.Regions;

class NorranexCognitoIdentityProvider extends AWSAbstractCognitoIdentityProvider {

    private static final String TAG = NorranexCognitoIdentityProvider.class.getSimpleName();

    private final AmazonConfigurationProvider configurationProvider;

    NorranexCognitoIdentityProvider(AmazonConfigurationProvider configurationProvider) {
        // Account id and identity pool id are passed as null, and the region is fixed to US East
        // 1.
        super(null, null, Regions.US_EAST_1);
        this.configurationProvider = configurationProvider;
    }

    @Override
    public String getProviderName() {
        return "Norranex";
    }

    @Override
    public String refresh() {
        Log.d(TAG, "refresh()");
        // Both stay empty if getIdentity throws, so refresh then stores and returns an empty token
        // instead of propagating the failure.
        String identityId = "";
        String token = "";

            // This overwrites any existing developer information
        loginsMap.put(getProviderName(), configurationProvider.getDeviceId());

        try {
            AmazonConfigurationProvider.Identity identity = configurationProvider.getIdentity();
            identityId = identity.identityId;
            token= identity.token;

            Log.d(TAG,"refresh() " + identityId);

        } catch (Exception e) {
            Log.d(TAG, "on getAmazonToken", e);
        }

        // Updates identity id and token (but NOT developer information) in super
        setIdentityId(identityId);
        setToken(token);

        update(identityId, token);

        return token;
    }

}
