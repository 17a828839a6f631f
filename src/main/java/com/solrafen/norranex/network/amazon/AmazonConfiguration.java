/*
 * Carries the bucket label, bucket name and role ARN for Amazon S3 access. It is built either
 * directly or from a JSON configuration object.
 */
package com.solrafen.norranex.network.amazon;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public class AmazonConfiguration {
    private static final String TAG = AmazonConfiguration.class.getSimpleName();

    /**
     * Gson fills these fields by name, so the JSON keys must be bucketLabel, bucketName and
     * authenticatedRoleARN. The no-argument constructor serves that path.
     */
    private String bucketLabel;
    private String bucketName;
    private String authenticatedRoleARN;

    public AmazonConfiguration() {

    }

    public AmazonConfiguration(
            final String bucketLabel,
            final String bucketName,
            final String authenticatedRoleARN
    ) {
        this.bucketLabel = bucketLabel;
        this.bucketName = bucketName;
        this.authenticatedRoleARN = authenticatedRoleARN;
    }

    public String getBucketLabel() {
        return bucketLabel;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getAuthenticatedRoleARN() {
        return authenticatedRoleARN;
    }

    /**
     * When configJson has an amazonS3Settings entry, that element is mapped onto this class, and
     * any key the entry lacks leaves the matching field null. Without the entry, a fixed default
     * configuration labelled APP_STORAGE is returned instead.
     */
    public static AmazonConfiguration fromJson(final JsonObject configJson) throws JsonSyntaxException {
        final AmazonConfiguration result;
        if (configJson.has("amazonS3Settings")) {
            final JsonElement amazonConfigurationJson = configJson.get("amazonS3Settings");

            final Gson gson = new GsonBuilder()
                    .serializeNulls()
                    .create();
            result = gson.fromJson(amazonConfigurationJson, AmazonConfiguration.class);
        } else {
            result = new AmazonConfiguration(
                    "APP_STORAGE",
                    "<BUCKET_NAME>",
                    "arn:aws:iam::<ACCOUNT_ID>:role/<ROLE_NAME>"
            );
        }

        Log.d(TAG, "fromJson = " + result.toString());

        return result;
    }
}
