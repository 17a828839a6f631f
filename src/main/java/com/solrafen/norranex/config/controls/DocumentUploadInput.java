/*
 * Configures a form input for uploading documents: the cloud storage name, the allowed
 * DocumentType, whether the upload is used for import, and the field ids that receive the
 * document's URL and image. HasFieldId is met by the URL field id, so callers asking for this
 * input's field get where the URL is stored. It also carries options for showing actions on added
 * elements and a help message mode and URL.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;
import com.solrafen.norranex.config.HelpMessageMode;

public class DocumentUploadInput extends FormInput implements HasFieldId {
    private String cloudStorage;
    private FieldId urlFieldId = FieldId.EMPTY;
    private FieldId imageFieldId = FieldId.EMPTY;
    public enum DocumentType {
        INVALID,
        PDF,
        ANY
    }
    /**
     * Null until setDocumentType is called; INVALID is a separate value that must be set
     * explicitly.
     */
    private DocumentType documentType;
    private boolean useForImport;

    private boolean showActionForAddedElements = false;
    /**
     * Starts null, unlike helpMessageUrl which starts empty, so callers must handle a missing
     * mode.
     */
    private HelpMessageMode helpMessageMode = null;
    private String helpMessageUrl = "";


    public DocumentUploadInput() {
    }

    public DocumentUploadInput(NorranexButton button) {
        super(button);
    }

    public void setCloudStorage(String cloudStorage) {
        this.cloudStorage = cloudStorage;
    }

    public FieldId getUrlFieldId() {
        return urlFieldId;
    }

    public void setUrlFieldId(FieldId urlFieldId) {
        this.urlFieldId = urlFieldId;
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public void setDocumentType(DocumentType documentType) {
        this.documentType = documentType;
    }

    public boolean isUseForImport() {
        return useForImport;
    }

    public void setUseForImport(boolean useForImport) {
        this.useForImport = useForImport;
    }

    public FieldId getImageFieldId() {
        return imageFieldId;
    }

    public void setImageFieldId(FieldId imageFieldId) {
        this.imageFieldId = imageFieldId;
    }

    /**
     * Returns the URL field id, not imageFieldId, so changing the URL field also changes what this
     * reports.
     */
    @Override
    public FieldId getFieldId() {
        return getUrlFieldId();
    }

    public boolean isShowActionForAddedElements() {
        return showActionForAddedElements;
    }

    public void setShowActionForAddedElements(boolean showActionForAddedElements) {
        this.showActionForAddedElements = showActionForAddedElements;
    }

    public HelpMessageMode getHelpMessageMode() {
        return helpMessageMode;
    }

    public void setHelpMessageMode(HelpMessageMode helpMessageMode) {
        this.helpMessageMode = helpMessageMode;
    }

    public String getHelpMessageUrl() {
        return helpMessageUrl;
    }

    public void setHelpMessageUrl(String helpMessageUrl) {
        this.helpMessageUrl = helpMessageUrl;
    }
}
