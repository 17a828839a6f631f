/*
 * Defines the row stored in the SubmitTasks table. It holds a generated id, the form value and
 * action list saved as serialized objects, the report format the user chose, creation and
 * last-update times, and a finished flag. The copy constructor copies every field except the id,
 * so the copy can be inserted as a new row.
 */
package com.solrafen.norranex.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.norranex.database.Actions;
import com.solrafen.norranex.values.SFormValue;

import java.util.Date;

@DatabaseTable(tableName = "SubmitTasks")
public class FormSubmitTaskRecord {


    /**
     * Report format kept in the user_format column; each constant carries a fixed number that
     * fromValue maps back from.
     */
    public enum UserChosenReportType {
        DEFAULT (0),
        XLS (1),
        PDF (2),
        BOTH (3);

        private final int value;

        UserChosenReportType(int value) {
            this.value = value;
        }

        /**
         * Scans the constants for a matching number and falls back to DEFAULT: 2 gives PDF, while
         * 7 gives DEFAULT.
         */
        public static UserChosenReportType fromValue(int value) {
            for (UserChosenReportType type : UserChosenReportType.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return DEFAULT;
        }
    }

    @DatabaseField(columnName = "id", generatedId = true)
    private Integer id;

    /**
     * Saved as Java-serialized bytes in a single column rather than as separate columns.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Actions actions = new Actions();

    @DatabaseField(columnName = "user_format")
    private UserChosenReportType userChosenReportType = UserChosenReportType.DEFAULT;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private SFormValue formValue;


    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }

    @DatabaseField(columnName = "createdAt")
    private Date createdAt;

    @DatabaseField(columnName = "lastUpdateAt")
    private Date lastUpdateAt;

    @DatabaseField(columnName = "finished")
    private boolean finished;

    /**
     * No-argument constructor, which OrmLite uses to build instances when it reads rows.
     */
    public FormSubmitTaskRecord() {
    }


    public FormSubmitTaskRecord(FormSubmitTaskRecord r) {
        // The source's formValue, createdAt and lastUpdateAt must all be non-null, or this
        // constructor throws NullPointerException.
        formValue = r.formValue.clone(r.formValue.getControlId());
        this.createdAt = new Date(r.createdAt.getTime());
        this.lastUpdateAt = new Date(r.lastUpdateAt.getTime());
        this.finished = r.finished;
        this.userChosenReportType = r.userChosenReportType;
        // A fresh Actions is filled with the source's entries; the entries themselves are the same
        // objects in both records.
        this.actions = new Actions();
        this.actions.getList().addAll(r.getActions().getList());
    }

    public Integer getId() {
        return id;
    }

    public Actions getActions() {
        return actions;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public void setLastUpdateAt(Date lastUpdateAt) {
        this.lastUpdateAt = lastUpdateAt;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public UserChosenReportType getUserChosenReportType() {
        return userChosenReportType;
    }

    public void setUserChosenReportType(UserChosenReportType userChosenReportType) {
        this.userChosenReportType = userChosenReportType;
    }
}
