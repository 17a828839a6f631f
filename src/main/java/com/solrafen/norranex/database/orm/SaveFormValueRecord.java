/*
 * An ORMLite row that saves one SFormValue for each pair of form id and data source item key.
 * Setting either part reruns composeId, so the string id always matches the current pair. The pair
 * is also marked as a unique combination of columns.
 */
package com.solrafen.norranex.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.norranex.values.SFormValue;

@DatabaseTable(tableName = "SaveFormValue")
public class SaveFormValueRecord {

    /**
     * Not generated by the database; it is set only through composeId.
     */
    @DatabaseField(columnName = "id", id = true)
    private String id;

    @DatabaseField(columnName = "formId", uniqueCombo = true)
    private String formId;

    @DatabaseField(columnName = "dataSourceItemPrimaryKey", uniqueCombo = true)
    private String dataSourceItemPrimaryKey;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private SFormValue formValue;


    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    public void setFormId(String formId) {
        this.formId = formId;
        composeId();
    }

    public void setDataSourceItemPrimaryKey(String dataSourceItemPrimaryKey) {
        this.dataSourceItemPrimaryKey = dataSourceItemPrimaryKey;
        composeId();
    }

    private void composeId(){
        // A null part becomes empty, so form "f1" with key "7" gives "f1_7", and form "f1" alone
        // gives "f1_".
        this.id = (formId != null ? formId : "") + "_" + (dataSourceItemPrimaryKey != null ? dataSourceItemPrimaryKey : "");
    }
}
