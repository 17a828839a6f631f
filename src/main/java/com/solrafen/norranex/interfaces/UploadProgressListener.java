package com.solrafen.norranex.interfaces;

/**
 * Told how the upload of a file goes.
 */
public interface UploadProgressListener {

    enum UploadEvent {
        STARTED,
        FINISHED,
        CANCELED
    }

    void uploadEvent(UploadEvent event);

    /**
     * @param progressValue bytes sent so far
     * @param maxValue      size of the file
     */
    void uploadProgressChanged(long progressValue, long maxValue);
}
