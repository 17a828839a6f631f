/*
 * Downloads a URL to a local file with a blocking OkHttp GET. The two convenience overloads end up
 * in the HttpUrl version, which builds a default client through HttpClientFactory when the caller
 * does not pass one in. A non-success status raises NetworkException carrying the HTTP code, and
 * the file is written only after that check.
 */
package com.solrafen.norranex.network;

import android.util.Log;

import com.solrafen.norranex.network.exceptions.NetworkException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.IOUtils;

public class FileDownloader {
    private static final String TAG = FileDownloader.class.getSimpleName();

    public static void download(String url, File downloadTo) throws IOException, NetworkException {
        OkHttpClient httpClient = HttpClientFactory.createHttpClient();
        download(url, downloadTo, httpClient);
    }

    public static void download(String url, File downloadTo, OkHttpClient httpClient) throws IOException, NetworkException {
        download(HttpUrl.parse(url), downloadTo, httpClient);
    }

    /**
     * Blocks the calling thread until the body is fully copied, so keep it off the main thread.
     */
    public static void download(HttpUrl url, File downloadTo, OkHttpClient httpClient) throws IOException, NetworkException {
        Log.i(TAG, "Downloading file: " + url.toString());

        Request request = new Request.Builder().get().url(url).build();
        Call call = httpClient.newCall(request);
        Response response = call.execute();
        // Any status outside 2xx is thrown with its code, and downloadTo is not touched.
        if (!response.isSuccessful()) {
            throw new NetworkException("Request unsuccessful. Error loading file " + url.toString(), response.code());
        }

        // An existing file is truncated and overwritten.
        FileOutputStream out = new FileOutputStream(downloadTo);
        try {
            IOUtils.copy(response.body().byteStream(), out);
        } finally {
            // The file stream is closed even when the copy fails, which may leave a partial file
            // behind.
            out.close();
        }
    }
}
