// Stand-in for Google Cloud Messaging's GoogleCloudMessaging (com.google.android.gms.gcm, not able to run here): only the token scope.
package com.google.android.gms.gcm;

public final class GoogleCloudMessaging {

    /** The scope of InstanceID tokens that GCM messages are sent to. */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
