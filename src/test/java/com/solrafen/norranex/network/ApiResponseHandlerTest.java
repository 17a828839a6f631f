/*
 * Builds an answer the way the server does: compress puts a 4-byte little-endian length in front
 * of the GZIP stream, Encryptor encrypts it, and base64 encodes the result. ApiResponseHandler,
 * with encryption and compression on, must give back the original text.
 */
package com.solrafen.norranex.network;

import android.app.Application;

import com.google.common.base.Charsets;
import com.google.common.io.BaseEncoding;
import com.solrafen.norranex.utils.Encryptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertEquals;

/**
 * A server answer as the server writes it (int32 length + GZIP, then AES, then base64) comes out of
 * ApiResponseHandler as the text it was; text that is not encrypted decrypts to nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiResponseHandlerTest {

    /**
     * The non-ASCII note checks that the round trip keeps UTF-8 text whole.
     */
    private static final String ANSWER = "{\"taxAmount\":\"1.25\",\"shippingAmount\":\"4.00\",\"note\":\"Grüße\"}";

    private static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The length is that of the uncompressed bytes; for a 10-byte body the prefix is 0A 00 00
        // 00.
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array());
        // Closing the GZIP stream writes its trailer; reading out before the close would give a
        // cut-off stream.
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(data);
        }
        return out.toByteArray();
    }

    @Test
    public void encryptedAndCompressedAnswer() throws IOException {
        byte[] body = compress(ANSWER.getBytes(Charsets.UTF_8));
        String wire = BaseEncoding.base64().encode(Encryptor.encrypt(body));

        ApiResponseHandler handler = new ApiResponseHandler.Builder().useEncryption(true).useCompression(true).build();
        assertEquals(ANSWER, handler.handleToString(new StringReader(wire)));
        // Input that was never encrypted gives an empty string rather than an exception.
        assertEquals("", Encryptor.decryptToString("not encrypted"));
    }
}
