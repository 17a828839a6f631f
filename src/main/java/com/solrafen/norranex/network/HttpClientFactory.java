/*
 * Builds one shared OkHttp client whose interceptor catches TLS handshake failures and retries the
 * same request through a second client limited to TLS 1.2 with one cipher suite. That second
 * client is derived from the shared one with its interceptors cleared, so a handshake failure
 * there is thrown to the caller.
 */
package com.solrafen.norranex.network;

import android.util.Log;

import java.io.IOException;
import java.util.Collections;

import javax.net.ssl.SSLHandshakeException;

import okhttp3.CipherSuite;
import okhttp3.ConnectionSpec;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class HttpClientFactory {
    public static final String TAG = HttpClientFactory.class.getSimpleName();

    /**
     * Built lazily on the first createHttpClient call and reused afterwards, under the class lock.
     */
    private static OkHttpClient client;

    public synchronized static OkHttpClient createHttpClient() {
        if (client == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.addInterceptor(new TlsInterceptor());
            client = builder.build();
        }
        return client;
    }

    /**
     * Builds a new client on each call, starting from the shared client's settings.
     */
    public static OkHttpClient createHttpsClient() {
        OkHttpClient.Builder builder = createHttpClient().newBuilder();

        ConnectionSpec spec = new ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                .tlsVersions(TlsVersion.TLS_1_2)
                .cipherSuites(CipherSuite.TLS_RSA_WITH_AES_128_GCM_SHA256)
                .build();
        builder.connectionSpecs(Collections.singletonList(spec));
        // Removes the TlsInterceptor copied from the shared client; keeping it would start another
        // fallback on each handshake failure here.
        builder.interceptors().clear();

        return builder.build();
    }

    private static class TlsInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response;

            try {
                response = chain.proceed(request);
            } catch (SSLHandshakeException e) {
                Log.w(TAG, "Handshake error. Try to use TLS");
                // Only SSLHandshakeException reaches this retry; other IOExceptions propagate
                // unchanged.
                response = createHttpsClient().newCall(request).execute();
            }

            return response;
        }
    }

}
