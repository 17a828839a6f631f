/*
 * Runs a GET off the main thread and reports its body back to an AsyncHandler on the main thread.
 * doInBackground builds the URL, runs the call and saves any exception in a field. onPostExecute
 * then reads the returned string and that field to pick either onSuccess or onError.
 */
package com.solrafen.norranex.network;

import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.norranex.interfaces.AsyncHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

class GetRequest extends AsyncTask<Void, Void, String> {
    private final String uri;
    private final OkHttpClient client;
    private final RequestParams params;
    private final AsyncHandler<String> handler;

    /**
     * Written on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground finishes.
     */
    private Exception exception;

    public GetRequest(OkHttpClient client, String uri, RequestParams params, AsyncHandler<String> handler) {
        this.handler = handler;
        this.client = client;
        this.uri = uri;
        this.params = params;
    }

    @Override
    protected String doInBackground(Void... params) {
        String resultString = null;

        String requestUrl = uri + (this.params != null ? ((uri.indexOf('?') != -1 ? '&' : '?') + this.params.toString()) : "");
        Request request = new Request.Builder().
                url(requestUrl).build();

        Log.d(NewNorranexRequestor.TAG, "GET: " + requestUrl);

        try {
            Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            // The body is read whatever the status, so an error page with a body still reaches
            // onSuccess.
            resultString = body.string();
            body.close();
        } catch (Exception e) {
            Log.e(NewNorranexRequestor.TAG, e.getMessage(), e);
            exception = e;
        }

        return resultString;
    }

    @Override
    protected void onPostExecute(String resultString) {
        // A null handler turns the result into a no-op. If there is neither a result nor an
        // exception, no callback fires.
        if (resultString != null && handler != null) {
            handler.onSuccess(resultString);
        } else if (exception != null && handler != null) {
            handler.onError(exception);
        }
    }
}
