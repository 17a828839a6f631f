/*
 * Opens a scanner detail screen for a QR code button. It pushes a form keyed by the button's
 * control id, and that form holds one scanner detail value with the button's content and
 * front-camera setting.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.QRCodeButton;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SScannerDetailValue;

public class QrCodeButtonListener implements Executor {

    Context context = null;
    private String controlId = "";
    private String qrCodeContent = "";
    private final QRCodeButton qrCodeButton;

    public QrCodeButtonListener(Context context, QRCodeButton qrCodeButton) {
        this.context = context;
        this.controlId = qrCodeButton.getControlId();
        this.qrCodeButton = qrCodeButton;

        // The content is read once, at construction; later changes to the button are not seen on
        // click.
        qrCodeContent = qrCodeButton.getQrCodeContent();
    }

    @Override
    public void execute() {
        SScannerDetailValue value = new SScannerDetailValue();
        // The value uses the fixed id "scanner-detail", while the form around it uses the button's
        // own id.
        value.setControlId("scanner-detail");
        value.setContent(qrCodeContent);
        value.setNotShowActions(false);
        value.setUseFrontCamera(qrCodeButton.isUseFrontCamera());

        SFormValue formValue = new SFormValue(controlId);
        formValue.addControlValue(value);
        NorranexApplication.getFormManager().pushForm(formValue);
    }
}
