// Stand-in for Amazon S3: not part of the app; only for local runs and tests.
package com.solrafen.norranex.aws;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The least of S3 the app needs (AwsWrapper.uploadFile: the files of a submitted form), joined to
 * DynamoDbServer's HTTP server, path-style: PutObject (PUT /bucket/key) keeps the bytes in memory and
 * answers with the ETag the SDK checks, the hex MD5 of the body; GetObject (GET /bucket/key) serves them
 * back. A body the SDK sent in aws-chunked encoding (signed chunks) is decoded first. Signatures, ACLs and
 * buckets are not checked.
 */
public class S3Store {

    private static final String STREAMING_PAYLOAD = "STREAMING-";

    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, String> contentTypes = new HashMap<>();

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("PUT".equals(exchange.getRequestMethod())) {
            byte[] body = DynamoDbServer.readAll(exchange.getRequestBody());
            String contentSha256 = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            if (contentSha256 != null && contentSha256.startsWith(STREAMING_PAYLOAD)) {
                body = decodeChunks(body);
            }
            synchronized (this) {
                objects.put(path, body);
                contentTypes.put(path, exchange.getRequestHeaders().getFirst("Content-Type"));
            }
            exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(body) + "\"");
            respond(exchange, 200, null, new byte[0]);
            return;
        }
        byte[] object;
        String contentType;
        synchronized (this) {
            object = objects.get(path);
            contentType = contentTypes.get(path);
        }
        if (object == null) {
            respond(exchange, 404, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code>"
                    + "<Message>The specified key does not exist.</Message><Key>" + path + "</Key></Error>").getBytes(StandardCharsets.UTF_8));
        } else {
            exchange.getResponseHeaders().set("ETag", "\"" + md5Hex(object) + "\"");
            respond(exchange, 200, contentType != null ? contentType : "application/octet-stream", object);
        }
    }

    /** aws-chunked: "hex-size;chunk-signature=...\r\n" data "\r\n", up to a chunk of size 0. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int position = 0;
        while (position < body.length) {
            int lineEnd = position;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, position, lineEnd - position, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0], 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            position = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] body) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.getResponseHeaders().set("x-amz-request-id", UUID.randomUUID().toString());
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
