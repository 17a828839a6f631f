package com.solrafen.norranex.scanner;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;

/**
 * Builds the intent that starts the scan screen ({@link ScanActivity}). The extras and the result follow
 * the zxing client's Intents.Scan convention: the screen answers RESULT_OK with the code's text in
 * {@link #RESULT} and its format name in {@link #RESULT_FORMAT}.
 */
public class ScannerIntentBuilder {

    public static final String ACTION = "com.google.zxing.client.android.SCAN";
    /** Which codes to look for; without it any format is read. */
    public static final String MODE = "SCAN_MODE";
    public static final String QR_CODE_MODE = "QR_CODE_MODE";
    /** Whether the scanned code is kept in the scan history ({@link HistoryManagerWrapper}). */
    public static final String SAVE_HISTORY = "SAVE_HISTORY";
    /** The id of the camera to scan with. */
    public static final String CAMERA_ID = "SCAN_CAMERA_ID";

    public static final String RESULT = "SCAN_RESULT";
    public static final String RESULT_FORMAT = "SCAN_RESULT_FORMAT";

    private final Context context;
    private String mode;
    private boolean saveHistory;
    private boolean frontCamera;

    public ScannerIntentBuilder(Context context) {
        this.context = context;
    }

    public ScannerIntentBuilder qrMode() {
        mode = QR_CODE_MODE;
        return this;
    }

    public ScannerIntentBuilder saveHistory() {
        saveHistory = true;
        return this;
    }

    public ScannerIntentBuilder useFrontCamera() {
        frontCamera = true;
        return this;
    }

    public Intent build() {
        Intent intent = new Intent(context, ScanActivity.class);
        intent.setAction(ACTION);
        if (mode != null) {
            intent.putExtra(MODE, mode);
        }
        intent.putExtra(SAVE_HISTORY, saveHistory);
        if (frontCamera) {
            int cameraId = getFrontCameraId();
            if (cameraId >= 0) {
                intent.putExtra(CAMERA_ID, cameraId);
            }
        }
        return intent;
    }

    @SuppressWarnings("deprecation")
    private static int getFrontCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }
}
