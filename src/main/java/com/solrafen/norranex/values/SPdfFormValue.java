/*
 * Document value that also carries a list of PDF form fields and one datasource item. Cloning
 * builds a fresh field list and copies each field through PdfField's copy constructor, while the
 * datasource item object is shared between original and clone.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SPdfFormValue extends SDocumentValue implements Serializable {

    /**
     * Starts as an empty list rather than null, so a new instance can be filled without a null
     * check.
     */
    private List<PdfField> pdfFormFields = new ArrayList<>();
    private DatasourceItem dataSourceItem = null;

    public static SPdfFormValue createEmpty() {
        SPdfFormValue value = new SPdfFormValue();
        value.setEmpty(true);
        return value;
    }

    public DatasourceItem getDataSourceItem() {
        return dataSourceItem;
    }

    public void setDataSourceItem(DatasourceItem dataSourceItem) {
        this.dataSourceItem = dataSourceItem;
    }

    public List<PdfField> getPdfFormFields() {
        return pdfFormFields;
    }

    public void setPdfFormFields(List<PdfField> pdfFormFields) {
        this.pdfFormFields = pdfFormFields;
    }

    @Override
    public SPdfFormValue clone(String controlId) {
        SPdfFormValue clone = new SPdfFormValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }

    protected final void copyTo(SPdfFormValue target) {
        super.copyTo(target);
        // With a null source list the target keeps the empty list it was created with.
        if (pdfFormFields != null) {
            target.pdfFormFields = new ArrayList<>();
            for (PdfField field : pdfFormFields) {
                target.pdfFormFields.add(new PdfField(field));
            }
        }
        target.dataSourceItem = dataSourceItem;
    }
}
