/*
 * QR scanning button whose constructor string becomes its control id. It holds flags for showing a
 * scan button, loading a QR code list, hiding actions and using the front camera.
 */
package com.solrafen.norranex.config.controls;

public class QRScannerButton extends NorranexButton {
    private static final String TAG = QRScannerButton.class.getName();
    /**
     * All three flags start false until their setters are called.
     */
    private boolean showScanButton;
    private boolean loadQRCodeList;
    private boolean notShowActions;
    private boolean useFrontCamera = false;

    /**
     * The argument is stored as the control id, not as display text.
     */
    public QRScannerButton(String text) {
        setControlId(text);
    }

    public void setShowScanButton(boolean showScanButton) {
        this.showScanButton = showScanButton;
    }

    public boolean getShowScanButton() {
        return showScanButton;
    }

    public void setLoadQRCodeList(boolean loadQRCodeLeft) {
        this.loadQRCodeList = loadQRCodeLeft;
    }

    /**
     * Despite its name, this reads the same loadQRCodeList field written by setLoadQRCodeList.
     */
    public boolean getLoadQRCodeLeft() {
        return loadQRCodeList;
    }

    public void setNotShowActions(boolean notShowActions) {
        this.notShowActions = notShowActions;
    }

    public boolean getNotShowActions() {
        return notShowActions;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

}
