/*
 * Stores a date or time as a Calendar plus a DataType format, defaulting to DATETIME. Text is read
 * and written through DateTimeUtils in that format, so the format should be set before
 * setTextValue parses a string. Equality adds only the calendar to the base fields, and the format
 * is not compared.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.Utils;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class SCalendarValue extends SValue {
    private Calendar calendar;
    private DataType format = DataType.DATETIME;

    public SCalendarValue() {
    }

    public SCalendarValue(String controlId) {
        super(controlId);
    }

    protected final void copyTo(SCalendarValue other) {
        super.copyTo(other);
        other.format = format;
        // Both values share the same Calendar object after copying.
        other.calendar = calendar;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public DataType getFormat() {
        return format;
    }

    public void setFormat(DataType format) {
        this.format = format;
    }

    @Override
    public SCalendarValue clone(String newControlId) {
        SCalendarValue cloned = new SCalendarValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }

    @Override
    public String getTextValue() {
        String value = "";
        Calendar calend = getCalendar();

        // Returns "" when the value is flagged empty or has no calendar, even if the other one is
        // set.
        if (!isEmpty() && calend != null) {
            value = DateTimeUtils.formatDateToLocalString(calend.getTime(), getFormat());
        }

        return value;
    }

    @Override
    public void setTextValue(String value) {
        if (StringUtils.isNotBlank(value)) {
            // Tries the local display format first, then falls back to formula-result parsing with
            // the same field type.
            Date date = DateTimeUtils.localStringToDate(value, DateTimeUtils.getDateFieldType(getFormat()));

            if (date == null) {
                date = Utils.parseFormulaResult(value, DateTimeUtils.getDateFieldType(getFormat()));
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);

            setCalendar(calendar);
        } else {
            // A null or whitespace-only string clears the calendar, which makes getTextValue
            // return "".
            setCalendar(null);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof here, so this check alone lets subclasses through; super.equals still
        // runs afterwards.
        if (!(o instanceof SCalendarValue)) return false;
        if (!super.equals(o)) return false;

        SCalendarValue value = (SCalendarValue) o;

        if (calendar != null ? !calendar.equals(value.calendar) : value.calendar != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (calendar != null ? calendar.hashCode() : 0);
        return result;
    }

    public static SCalendarValue createEmpty() {
        SCalendarValue sCalendarValue = new SCalendarValue();
        sCalendarValue.setEmpty(true);

        return sCalendarValue;
    }
}
