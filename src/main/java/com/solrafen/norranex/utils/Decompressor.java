package com.solrafen.norranex.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Compressed server responses: a 4-byte little-endian length of the uncompressed data (which the
 * caller skips), then the data in GZIP format. A server writes them as
 * int32 length (little-endian) + GZIP(data), and encrypts that whole when the response is also encrypted.
 */
public class Decompressor {

    private Decompressor() {
    }

    /**
     * @param compressed the GZIP data, after the length prefix
     * @return the uncompressed data, read as they are asked for
     */
    public static InputStream decompress(InputStream compressed) throws IOException {
        return new GZIPInputStream(compressed);
    }
}
