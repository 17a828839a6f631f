/*
 * Button built from another NorranexButton that holds a QR code image URL and content. Its
 * front-camera flag stays false because the class has no setter for it.
 */
package com.solrafen.norranex.config.controls;

public class QRCodeButton extends NorranexButton {
    private static final String TAG = QRCodeButton.class.getName();
    /**
     * Empty-string defaults mean getQrCodeContent returns null only if a caller sets null.
     */
    private String qrCodeImageUrl = "";
    private String qrCodeContent = "";
    private boolean useFrontCamera = false;

    public QRCodeButton(NorranexButton norranexButton) {
        super(norranexButton);
    }

    public void setQrCodeImageUrl(String qrCodeImageUrl) {
        this.qrCodeImageUrl = qrCodeImageUrl;
    }

    public void setQrCodeContent(String qrCodeContent) {
        this.qrCodeContent = qrCodeContent;
    }

    public String getQrCodeContent() {
        return qrCodeContent;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }
}
