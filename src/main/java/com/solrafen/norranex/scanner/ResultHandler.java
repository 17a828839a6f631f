package com.solrafen.norranex.scanner;

/**
 * Receives the result of {@link EncodeCodeAsyncTask}: the scanned code and its image, or null when the
 * scan gave no code that could be drawn.
 */
public interface ResultHandler {

    void onCompleted(DecodeResult result);
}
