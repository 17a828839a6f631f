/*
 * Configures a form input that captures a code, QR or otherwise, with the field ids that take the
 * decoded data and the code image, an image parameter name, and whether the front camera is used.
 * Strings start empty and field ids start as FieldId.EMPTY, so getters return non-null values
 * unless a setter is given null.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

public class CodeInput extends FormInput {

    private final static String TAG = CodeInput.class.getSimpleName();

    /**
     * getName and setName are overridden to use this field, so the name this input reports is the
     * one held here.
     */
    private String name = "";
    private boolean isQRCode;

    private String parameterImageName = "";

    /**
     * Both start as FieldId.EMPTY and stay so until their setters are called.
     */
    private FieldId codeDataFieldId = FieldId.EMPTY;
    private FieldId codeImageFieldId = FieldId.EMPTY;

    private boolean useFrontCamera = false;

    public CodeInput(NorranexButton button) {
        super(button);
    }

    public String getParameterImageName() {
        return parameterImageName;
    }

    public void setParameterImageName(String parameterImageName) {
        this.parameterImageName = parameterImageName;
    }

    public FieldId getCodeDataFieldId() {
        return codeDataFieldId;
    }

    public void setCodeDataFieldId(FieldId fieldId) {
        this.codeDataFieldId = fieldId;
    }

    public FieldId getCodeImageFieldId() {
        return codeImageFieldId;
    }

    public void setCodeImageFieldId(FieldId fieldId) {
        this.codeImageFieldId = fieldId;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    public boolean isQRCode() {
        return isQRCode;
    }

    public void setQRCode(boolean QRCode) {
        isQRCode = QRCode;
    }

    public void setUseFrontCamera(boolean use) {
        this.useFrontCamera = use;
    }

    public boolean isUseFrontCamera() {
        return useFrontCamera;
    }

}
