/*
 * Obtains a GCM registration token for a sender and reports it to the app's request-processor
 * server. start packs senderId, appGuid and the push channel into an intent, and onHandleIntent
 * reads them on the IntentService worker thread. It then fetches the token and calls
 * sendRegistrationToServer, which posts it asynchronously with OkHttp. A successful response
 * stores the token in the "appconfig" preferences, while a thrown exception or a network failure
 * calls unregister, which deletes the token on a separate thread.
 */
package com.solrafen.norranex.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.network.HttpClientFactory;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.utils.Utils;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = RegistrationIntentService.class.getName();

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "GCM start registration");
        Bundle data = intent.getExtras();
        // Missing extras leave senderId and appGuid null, which the check below rejects, and the
        // channel falls back to 0.
        String senderId = data != null ? data.getString("senderId", null) : null;
        String appGuid = data != null ? data.getString("appGuid", null) : null;
        int pushChannelType = data != null ? data.getInt("pushChannel", 0) : 0;
        if (!StringUtils.isEmpty(senderId) && !StringUtils.isEmpty(appGuid)) {
            try {
                InstanceID instanceID = InstanceID.getInstance(this);

                Log.v(TAG, "InstanceID: " + instanceID.getId());
                // getToken blocks on network I/O, which is acceptable here because onHandleIntent
                // runs off the main thread.
                String token = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                Log.i(TAG, String.format("SenderId: %s, GCM Registration Token: %s", senderId, token));
                sendRegistrationToServer(token, appGuid, senderId, pushChannelType, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            } catch (Exception e) {
                // Any exception thrown before the request is enqueued, from token retrieval or
                // from building the request, lands here.
                Log.e(TAG, "Failed to complete token refresh", e);
                //clear any existing registration token
                unregister(this, senderId);
            }
        } else {
            Log.e(TAG, "Unable to register for GCM without senderId or appGuid");
        }
    }

    /**
     * Builds a form-encoded registration POST and enqueues it, so this returns before the server
     * answers; the outcome is handled only in the callback. It returns early without sending
     * anything when the application has no Config.
     */
    private void sendRegistrationToServer(final String token, String appGuid, final String senderId, int pushChannelType, String tokenEmittingSystem) {

        final Config config = NorranexApplication.getConfig();
        if (config == null) {
            Log.e(TAG, "Config is null. Goodbye");
            return;
        }
        final String deviceId = Utils.getDeviceId();
        String url = config.getRequestProcessorUrl();
        String appId = getPackageName();

        Log.i(TAG, "On register notification (new API): appId=" + appId + ", deviceId=" + deviceId);

        HttpUrl httpUrl = HttpUrl.parse(url);

        OkHttpClient client = HttpClientFactory.createHttpClient();
        FormBody body = new FormBody.Builder()
                .add("cmd", "registerForNotification")
                .add("appId", appId)
                .add("deviceId", deviceId)
                .add("deviceToken", token)
                .add("platform", Integer.toString(2))
                .add("appGUID", appGuid)
                .add("tokenEmittingSystem", tokenEmittingSystem)
                .add("deviceTokenType", String.valueOf(pushChannelType))
                .build();

        Request request = new Request.Builder()
                .post(body)
                .url(httpUrl)
                .build();
        // The start time tags both the outgoing request log and the failure log, so the two lines
        // can be matched.
        final long startTime = System.currentTimeMillis();
        Log.d(TAG, "--> " + startTime + formBodyToString(body));
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "<-- " + startTime + " " + e.getMessage(), e);
                // A network failure deletes the freshly issued token; a non-successful HTTP
                // response does not, and only skips saving it.
                unregister(RegistrationIntentService.this, senderId);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only a 2xx status saves the token under "registration_id"; apply writes it to
                // disk asynchronously.
                if (response.isSuccessful()) {
                    // consider that a new GCM was registered
                    SharedPreferences settings = PreferenceManager.getSharedPreferences("appconfig");
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("registration_id", token);
                    editor.apply();
                }

                // we need to do this simply to close connection
                response.body().close();
            }
        });
    }

    /**
     * Deletes the token for senderId in the GCM scope. The blocking call runs on a new thread so
     * that callers, including the OkHttp callback and the service worker, return at once; errors
     * there are only logged.
     */
    public static void unregister(Context context, final String senderId) {
        Log.d(TAG, "Unregister notifications from " + senderId);
        final InstanceID instanceID = InstanceID.getInstance(context);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    instanceID.deleteToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                } catch (Exception bug) {
                    Log.e(TAG, bug.getMessage(), bug);
                }
            }
        });
        thread.start();
    }

    /**
     * The extra keys must match those read in onHandleIntent, and the service is started with a
     * plain startService call.
     */
    public static void start(Context context, String senderId, String appGuid, int pushChannel) {
        Intent intent = new Intent(context, RegistrationIntentService.class);
        intent.putExtra("senderId", senderId);
        intent.putExtra("appGuid", appGuid);
        intent.putExtra("pushChannel", pushChannel);
        context.startService(intent);
    }

    /**
     * Joins the already-encoded name=value pairs with "&" for logging, in the same shape as the
     * request body, e.g. "cmd=registerForNotification&appId=...".
     */
    private String formBodyToString(FormBody body) {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < body.size(); i++) {
            ret.append(i > 0 ? "&" : "").append(body.encodedName(i)).append("=").append(body.encodedValue(i));
        }
        return ret.toString();
    }
}
