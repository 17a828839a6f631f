/*
 * Holds the QR code content, an image URL and a front-camera flag for a control whose id is passed
 * to the constructor; it has only plain getters and setters.
 */
package com.solrafen.norranex.config.controls;

/**
 * Details of a scanned (or a configured) QR code.
 */
public class ScannerDetailControl extends NorranexButton {
    /**
     * Both strings start empty rather than null, so a reader gets "" for any value a setter never
     * filled.
     */
    private String qrCodeContent = "";
    private String qrCodeImageUrl = "";
    private boolean useFrontCamera = false;

    /**
     * Takes only an id, unlike the sibling buttons that are built from a whole NorranexButton.
     */
    public ScannerDetailControl(String controlId) {
        setControlId(controlId);
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    public void setQrCodeContent(String qrCodeContent) {
        this.qrCodeContent = qrCodeContent;
    }

    public String getQrCodeImageUrl() {
        return qrCodeImageUrl;
    }

    public void setQrCodeImageUrl(String qrCodeImageUrl) {
        this.qrCodeImageUrl = qrCodeImageUrl;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

    public void setUseFrontCamera(boolean useFrontCamera) {
        this.useFrontCamera = useFrontCamera;
    }
}
