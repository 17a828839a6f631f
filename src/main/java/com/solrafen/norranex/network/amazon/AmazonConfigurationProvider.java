/*
 * Supplies the S3 configuration plus the app and device ids, keeping them in a private
 * SharedPreferences file, and fetches identity credentials. The short constructor restores that
 * state from the file. The full constructor takes explicit values and overwrites the file with
 * them. getIdentity then uses the held appDbId and deviceId to request a token through
 * NewNorranexRequestor and parses the reply into an Identity.
 */
package com.solrafen.norranex.network.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.GetAmazonTokenCommand;

import java.io.IOException;

public class AmazonConfigurationProvider {
    private static final String TAG = AmazonConfigurationProvider.class.getSimpleName();

    private final String DEFAULT_SHAREDPREFERENCES_NAME = "AmazonCachingConfigurationProvider";

    private final NewNorranexRequestor requestor;

    private AmazonConfiguration configuration;
    private String appDbId;
    private String deviceId;

    /**
     * If the cache lacks any of its keys, configuration, appDbId and deviceId stay null.
     */
    public AmazonConfigurationProvider(final Context context, final NewNorranexRequestor requestor) {
        this.requestor = requestor;
        loadCachedCredentials(context);
    }

    public AmazonConfigurationProvider(
            final Context context,
            final AmazonConfiguration amazonConfiguration,
            final NewNorranexRequestor requestor,
            final String appDbId,
            final String deviceId
    ) {
        this.configuration = amazonConfiguration;
        this.requestor = requestor;
        this.appDbId = appDbId;
        this.deviceId = deviceId;

        saveCredentials(context);
    }

    /**
     * Relies on the ids set by one of the constructors. Because the reply goes through fromJson, a
     * reply that is not the expected JSON shape makes this throw from the parser.
     */
    public Identity getIdentity() throws IOException {
        final GetAmazonTokenCommand command = new GetAmazonTokenCommand.Builder(appDbId, deviceId).build();
        final String result = requestor.getAmazonToken(command);
        return fromJson(result);
    }

    /**
     * Expects a top-level object that holds a result object, such as
     * {"result":{"identityId":…,"token":…}}, and maps that inner object onto Identity by field
     * name.
     */
    protected Identity fromJson(final String rawJson) throws JsonSyntaxException {
        final JsonObject resultJson = new JsonParser().parse(rawJson).getAsJsonObject().getAsJsonObject("result");

        final Gson gson = new GsonBuilder()
                .serializeNulls()
                .create();
        final Identity result = gson.fromJson(resultJson, Identity.class);

        Log.d(TAG, "fromJson = " + result.toString());

        return result;
    }

    public AmazonConfiguration getConfiguration() {
        return configuration;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Loads values only when all five keys exist, so a partly written cache is ignored as a whole
     * rather than producing a half-filled configuration.
     */
    private void loadCachedCredentials(final Context context) {
        Log.d(TAG, "Loading credentials from SharedPreferences");

        final SharedPreferences prefs = getSharedPreferences(context);
        final boolean hasAppDbId = prefs.contains("appDbId");
        final boolean hasDeviceId = prefs.contains("deviceId");
        final boolean hasBucketLabel = prefs.contains("bucketLabel");
        final boolean hasBucketName = prefs.contains("bucketName");
        final boolean hasRole = prefs.contains("authenticatedRoleARN");
        if (hasAppDbId && hasDeviceId && hasBucketLabel && hasBucketName && hasRole) {
            appDbId = prefs.getString("appDbId", null);
            deviceId = prefs.getString("deviceId", null);

            final String authenticatedRoleARN = prefs.getString("authenticatedRoleARN", null);
            final String bucketLabel = prefs.getString("bucketLabel", null);
            final String bucketName = prefs.getString("bucketName", null);
            configuration = new AmazonConfiguration(bucketLabel, bucketName, authenticatedRoleARN);
        } else {
            Log.d(TAG, "No valid credentials found in SharedPreferences");
        }
    }

    /**
     * Clears the file before writing, so a null configuration or id leaves the cache empty and the
     * next short-constructor load finds nothing. Both edits use apply, which updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private void saveCredentials(final Context context) {
        Log.d(TAG, "Save credentials to SharedPreferences");

        final SharedPreferences prefs = getSharedPreferences(context);
        prefs.edit().clear().apply();
        if (configuration != null && appDbId != null && deviceId != null) {
            prefs.edit()
                    .putString("appDbId", appDbId)
                    .putString("deviceId", deviceId)
                    .putString("bucketLabel", configuration.getBucketLabel())
                    .putString("bucketName", configuration.getBucketName())
                    .putString("authenticatedRoleARN", configuration.getAuthenticatedRoleARN())
                    .apply();
        }
    }

    private SharedPreferences getSharedPreferences(final Context context) {
        return context.getSharedPreferences(DEFAULT_SHAREDPREFERENCES_NAME, Context.MODE_PRIVATE);
    }


    /**
     * The field names match the keys of the result object, and Gson sets them directly, so there
     * are no setters.
     */
    public class Identity {
        String identityId;
        String token;
    }

}
