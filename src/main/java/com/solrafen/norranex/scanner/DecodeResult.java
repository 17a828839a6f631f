package com.solrafen.norranex.scanner;

/**
 * A code read by the scan screen: its text and whether it is a QR code (else a bar code or another
 * two-dimensional code).
 */
public class DecodeResult {

    private final String codeData;
    private final boolean qrCode;

    public DecodeResult(String codeData, boolean qrCode) {
        this.codeData = codeData;
        this.qrCode = qrCode;
    }

    public String getCodeData() {
        return codeData;
    }

    public boolean isQrCode() {
        return qrCode;
    }
}
