/*
 * Turns a raw response body into readable bytes by optionally base64-decoding and decrypting it,
 * then optionally dropping a prefix and decompressing it. The two flags are fixed at construction,
 * either directly, through Builder, or through bypass. handleToString wraps a Reader in the same
 * pipeline and reads the result back as UTF-8 text.
 */
package com.solrafen.norranex.network;

import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.solrafen.norranex.utils.Decompressor;
import com.solrafen.norranex.utils.Encryptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.io.input.ReaderInputStream;

public class ApiResponseHandler {
    private static final String TAG = ApiResponseHandler.class.getSimpleName();

    private final boolean useCompression;
    private final boolean useEncryption;

    /**
     * With both flags off, handle returns the given stream as it is.
     */
    public static ApiResponseHandler bypass() {
        return new ApiResponseHandler(false, false);
    }

    public ApiResponseHandler(boolean useCompression, boolean useEncryption) {
        this.useCompression = useCompression;
        this.useEncryption = useEncryption;
    }

    public InputStream handle(InputStream rawData) {
        InputStream result;

        // A null stream yields null rather than an exception.
        if (rawData == null) {
            result = null;
        } else {
            result = rawData;

            // Decryption has to come before decompression, since the compressed bytes are inside
            // the encrypted payload. The input is read as UTF-8 base64 text first. Exceptions from
            // this step are outside the try and reach the caller.
            if (useEncryption) {
                result = Encryptor.decrypt(BaseEncoding.base64().decodingStream(new InputStreamReader(result, Charsets.UTF_8)));
            }
            try {
                if (useCompression) {
                    //skip the 4-byte prefix before the compressed data
                    ByteStreams.skipFully(result, 4);
                    result = Decompressor.decompress(result);
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return result;
    }

    public String handleToString(Reader rawData) throws IOException {
        // Turns the characters back into UTF-8 bytes through an 8196-char buffer so they can go
        // through handle.
        InputStream result = handle(new ReaderInputStream(rawData, Charsets.UTF_8, 8196));
        return result != null ? CharStreams.toString(new InputStreamReader(result, Charsets.UTF_8)) : null;
    }

    public static class Builder {
        /**
         * Like useCompression, this starts out false when the builder is created.
         */
        private boolean useEncryption;
        private boolean useCompression = false;

        public Builder useCompression(boolean flag) {
            this.useCompression = flag;
            return this;
        }

        public Builder useEncryption(boolean flag) {
            this.useEncryption = flag;
            return this;
        }

        public ApiResponseHandler build() {
            return new ApiResponseHandler(useCompression, useEncryption);
        }
    }
}
