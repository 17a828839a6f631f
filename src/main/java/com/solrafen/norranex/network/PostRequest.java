/*
 * Sends one POST request on an AsyncTask background thread and turns the outcome into a
 * SyncCallResult. doInBackground first builds the body from the RequestParams map with
 * makeRequestBody and runs the call on the given OkHttpClient. A 200 reply then goes to
 * processSuccess, any other status to processError, and any thrown exception to processException.
 * Those three methods share the callResult field, which doInBackground returns. onPostExecute
 * passes the result to the AsyncHandler only when one was supplied at construction.
 */
package com.solrafen.norranex.network;

import android.os.AsyncTask;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.network.exceptions.NetworkException;
import com.solrafen.norranex.network.exceptions.NorranexApiException;
import com.solrafen.norranex.network.exceptions.NorranexApiExceptionHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

class PostRequest extends AsyncTask<Void, Void, SyncCallResult> {
    /**
     * Streams an InputStream as an upload part typed application/octet-stream. contentLength is
     * not overridden, so OkHttp's default of -1 applies and the part's size is unknown before
     * sending.
     */
    private static class InputStreamRequestBody extends RequestBody {
        private InputStream inputStream;

        public InputStreamRequestBody(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        public MediaType contentType() {
            return BINARY_DATA_TYPE;
        }

        /**
         * Copies from the stream's current position to its end. IOUtils.copy does not close the
         * stream, so closing it stays with whoever supplied it.
         */
        public void writeTo(BufferedSink sink) throws IOException {
            IOUtils.copy(inputStream, sink.outputStream());
        }
    }

    private static final MediaType BINARY_DATA_TYPE = MediaType.parse("application/octet-stream");
    private final AsyncHandler<String> handler;
    private final OkHttpClient client;
    private final boolean isAsync;
    private final String uri;
    private final RequestParams params;
    private ApiResponseHandler responseHandler;

    /*
    handler should be null if it's synchronous call or non-null if asynchronous
     */
    public PostRequest(final OkHttpClient client, final String uri, final RequestParams params, final ApiResponseHandler responseHandler, final AsyncHandler<String> handler) {
        this.responseHandler = responseHandler;
        this.handler = handler;
        this.client = client;
        this.uri = uri;
        this.params = params;
        // isAsync is fixed here. With a null handler, onPostExecute delivers nothing, so the
        // result reaches callers only as doInBackground's return value.
        isAsync = handler != null;
    }


    /**
     * processSuccess, processError and processException each replace this with a new object, and
     * doInBackground returns whatever was stored last.
     */
    private SyncCallResult callResult = null;

    /**
     * Looks the type up from the name's extension, for example "scan.pdf" gives "pdf" and then
     * "application/pdf". A missing or unknown extension yields null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Falls back to application/octet-stream when the extension is missing or unknown, so the file
     * part still gets a media type to parse.
     */
    private String getContentTypeFromFile(File file) {
        final String mimeType = getMimeType(file.getName());
        if (StringUtils.isBlank(mimeType)) {
            return "application/octet-stream";
        } else {
            return mimeType;
        }
    }

    @Override
    protected SyncCallResult doInBackground(Void... voids) {
        RequestBody body = makeRequestBody();

        Request httpRequest = new Request.Builder().post(body).url(uri).build();

        String requestString = httpRequest.toString();
        Log.d(NewNorranexRequestor.TAG, requestString);

        try {
            Response response = client.newCall(httpRequest).execute();
            int httpStatusCode = response.code();
            // Only exactly 200 counts as success; a 201 or 204 reply, for example, goes to
            // processError with its raw body text.
            if (httpStatusCode != 200) {
                ResponseBody responseBody = response.body();
                String responseString = responseBody.string();
                responseBody.close();

                processError(httpStatusCode, responseString);
            } else {
                ResponseBody responseBody = response.body();
                // On success the body is read through responseHandler from the character stream
                // rather than as a plain string, and is closed afterwards.
                String responseString = responseHandler.handleToString(responseBody.charStream());
                responseBody.close();

                processSuccess(httpStatusCode, responseString);
            }
        } catch (Exception e) {
            // Any exception, including one thrown while reading the body, becomes status 0 with
            // the message "Network error". That non-blank message alone makes hasError true.
            processException(0, "Network error", e);
        }

        return callResult;
    }

    /**
     * Stores the text as validResponse and leaves errorCode at 0, errorMessage empty and exception
     * null, so hasError reports false.
     */
    private void processSuccess(int httpStatusCode, String responseString) {
        try {
            callResult = new SyncCallResult();
            callResult.validResponse = responseString;
        } catch (Exception e) {
            Log.e(NewNorranexRequestor.TAG, e.getMessage(), e);

            callResult = new SyncCallResult();
            String s = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage() : "Unknown error";
            callResult.exception = new NetworkException(s, httpStatusCode);
        }
    }

    /**
     * Parses the error body into a NorranexApiException and copies its Norranex code and message
     * into the result. If parsing throws, it falls back to processException with the HTTP status
     * and raw body, so an unparsable 500 reply still yields errorCode 500 with the body text as
     * its message.
     */
    private void processError(int httpStatusCode, String responseString) {
        try {
            NorranexApiException exception = NorranexApiExceptionHelper.fromResponse(responseString, httpStatusCode);
            callResult = new SyncCallResult();
            callResult.errorCode = exception.getNorranexCode();
            callResult.errorMessage = exception.getMessage();
            callResult.exception = exception;
        } catch (Exception ex) {
            processException(httpStatusCode, responseString, ex);
        }
    }

    /**
     * Wraps the failure in a NetworkException and fills errorCode and errorMessage from the given
     * values. For a transport error that means code 0 and "Network error".
     */
    private void processException(int httpStatusCode, String responseString, Exception ex) {
        NetworkException apiException = new NetworkException(responseString, ex, httpStatusCode);
        callResult = new SyncCallResult();
        callResult.errorCode = httpStatusCode;
        callResult.errorMessage = responseString;
        callResult.exception = apiException;
    }

    /**
     * Fills a form builder and a multipart builder side by side, so no second pass over the map is
     * needed. Plain values go into both, and any File or InputStream value switches the choice to
     * multipart after the loop. For example {cmd=list, page=2} is sent form-encoded, but adding
     * one File value sends all three as multipart parts.
     */
    private RequestBody makeRequestBody() {
        final FormBody.Builder formEncodingBuilder = new FormBody.Builder();
        final MultipartBody.Builder multipartBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        boolean isMultipart = false;
        for (Map.Entry<String, Object> stringObjectEntry : params.getParams().entrySet()) {
            final String key = stringObjectEntry.getKey();
            final Object value = stringObjectEntry.getValue();

            // Entries with a blank key or a null value are skipped and only logged, together with
            // the query-string form of all string parameters.
            if (StringUtils.isNotBlank(key) && value != null) {
                if (value instanceof File) {
                    isMultipart = true;
                    final File file = (File) value;
                    final String contentType = getContentTypeFromFile(file);
                    final MediaType mediaType = MediaType.parse(contentType);
                    // The file part is named by the map key and carries the file's own name and
                    // its guessed media type.
                    multipartBuilder.addFormDataPart(key, file.getName(), RequestBody.create(mediaType, file));
                    multipartBuilder.addFormDataPart(key, key);
                } else if (value instanceof InputStream) {
                    isMultipart = true;
                    // A stream part uses the key as both the field name and the file name.
                    multipartBuilder.addFormDataPart(key, key, new InputStreamRequestBody((InputStream) value));
                } else {
                    multipartBuilder.addFormDataPart(key, value.toString());
                    formEncodingBuilder.add(key, value.toString());
                }

            } else {
                Log.e(NewNorranexRequestor.TAG, "NULL in key name: " + params.toString());
            }
        }

        RequestBody body;
        if (isMultipart) {
            body = multipartBuilder.build();
        } else {
            body = formEncodingBuilder.build();
        }
        return body;
    }

    @Override
    protected void onPostExecute(SyncCallResult callResult) {
        super.onPostExecute(callResult);

        // hasError chooses between onSuccess with the body text and onError with the stored
        // exception.
        if (isAsync) {
            if (!callResult.hasError()) {
                handler.onSuccess(callResult.validResponse);
            } else {
                handler.onError(callResult.exception);
            }
        }
    }
}
