/*
 * Shows a chosen date, time or date and time as read-only text, and lets the user change it only
 * through the platform picker dialogs. A click on the field or its text runs onClick. onClick
 * seeds a Calendar from the current value, or from the current moment, and opens the time picker
 * for TIME or the date picker otherwise. The date picker goes on to the time picker unless the
 * type is DATE. Every confirmed pick ends in onPicked, which builds a new SCalendarValue and
 * passes it to setValue; setValue stores a copy, refreshes the text and notifies the
 * SViewListener.
 */
package com.solrafen.norranex.ui.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.DatetimeInput;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.ui.listeners.UserInputListener;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SCalendarValue;

import org.apache.commons.lang3.StringUtils;

import java.util.Calendar;

/**
 * The date, time or date and time input ("DatetimeInput"): a field that shows the chosen moment in the
 * local format of its data type and opens the date and/or time picker when clicked.
 */
public class SDateInputView extends SEditTextView implements View.OnClickListener, SCanBeCleared, SView<SCalendarValue> {

    /**
     * Null until setValue or a pick first runs, so readers check for null; after any setValue call
     * it holds a copy, never the caller's object.
     */
    private SCalendarValue value;
    /**
     * The default DATETIME makes a click open the date picker and then the time picker.
     */
    private DataType dataType = DataType.DATETIME;
    /**
     * Starts as the DUMMY listener so setValue can call it without a null check.
     */
    private SViewListener sViewListener = SViewListener.DUMMY;
    /**
     * Kept here because setUserInputListener is overridden without calling super; it may stay
     * null, and onPicked checks for that.
     */
    private UserInputListener userInputListener;

    public SDateInputView(Context context, String themeName) {
        super(context, themeName);
    }

    /**
     * Builds the field from its config control; the control's format decides which pickers a click
     * opens.
     */
    public static SView createView(Context context, DatetimeInput control) {
        SDateInputView view = new SDateInputView(context, control.getInputThemeName());
        view.setControlId(control.getControlId());
        view.setFrame(control.getFrame());
        view.setDataType(control.getFormat());
        view.setRequired(control.isRequired());
        if (StringUtils.isNotBlank(control.getPlaceHolder())) {
            view.setHint(control.getPlaceHolder());
        }
        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // No input type and no focus keep the keyboard away, so the text changes only through the
        // pickers, clear and setValue.
        view.setInputType(InputType.TYPE_NULL);
        view.setFocusable(false);
        view.setTypeface(StylingUtils.getTypeFaceOneOf(control.getCustomFontName()),
                StylingUtils.getStyleByName(control.getCustomFontStyle()));
        // The view is its own click listener; the parent's setOnClickListener also forwards clicks
        // on the inner text here.
        view.setOnClickListener(view);
        return view;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    @Override
    public void onClick(View v) {
        // A disabled field ignores clicks and opens no picker.
        if (!isViewEnabled()) {
            return;
        }
        // Starts from now; a stored, non-empty value with a calendar replaces that, so the picker
        // opens on the stored moment. Copying the millis into a new Calendar keeps the picker
        // callbacks from changing the stored value's Calendar.
        final Calendar calendar = Calendar.getInstance();
        if (value != null && !value.isEmpty() && value.getCalendar() != null) {
            calendar.setTimeInMillis(value.getCalendar().getTimeInMillis());
        }
        // TIME opens only the time picker; DATE, DATETIME and any other type start with the date
        // picker.
        if (dataType == DataType.TIME) {
            pickTime(calendar);
        } else {
            pickDate(calendar);
        }
    }

    /**
     * Opens the date picker at the calendar's date. On confirm, the same calendar object gets the
     * chosen date. DATE finishes here; other types hand the calendar to the time picker, so
     * DATETIME keeps both choices. Cancelling calls nothing and leaves the value as it was.
     */
    private void pickDate(final Calendar calendar) {
        new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth) {
                calendar.set(Calendar.YEAR, year);
                // DatePicker months are zero-based like Calendar.MONTH, so the value is set as is;
                // March arrives as 2.
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                if (dataType == DataType.DATE) {
                    onPicked(calendar);
                } else {
                    pickTime(calendar);
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Opens the time picker at the calendar's hour and minute, in the device's 12- or 24-hour
     * mode. Seconds and milliseconds are zeroed, so picking 14:30 stores exactly 14:30:00.000.
     */
    private void pickTime(final Calendar calendar) {
        new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker picker, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                onPicked(calendar);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                DateFormat.is24HourFormat(getContext())).show();
    }

    private void onPicked(Calendar calendar) {
        // Cloning the old value keeps its other settings; the lines below then mark the clone as a
        // user choice, neither empty nor default.
        SCalendarValue newValue = value != null ? value.clone(getControlId()) : new SCalendarValue(getControlId());
        newValue.setFormat(dataType);
        newValue.setCalendar(calendar);
        newValue.setEmpty(false);
        newValue.setDefault(false);
        // setValue notifies the value listener before the user-input listener below is told.
        setValue(newValue);
        if (userInputListener != null) {
            userInputListener.onUserInput();
        }
    }

    @Override
    public void clear() {
        // Keeps a copy of the current value, or a new one, with no calendar and marked empty. It
        // goes through setValue so the text and the value listener update, but the user-input
        // listener is not called.
        SCalendarValue cleared = getValue() != null ? getValue().clone(getControlId()) : new SCalendarValue(getControlId());
        cleared.setCalendar(null);
        cleared.setEmpty(true);
        setValue(cleared);
    }

    @Override
    public NorranexFrame getFrame() {
        return frame;
    }

    @Override
    public void setFrame(NorranexFrame frame) {
        this.frame = frame;
    }

    @Override
    public boolean isVisible() {
        return ViewUtils.isVisible(this);
    }

    @Override
    public SCalendarValue getValue() {
        return value;
    }

    @Override
    public void setValue(SCalendarValue value) {
        // A null value becomes an empty one in the field's format, so the stored value is not null
        // after this call.
        if (value == null) {
            value = SCalendarValue.createEmpty();
            value.setFormat(dataType);
        }
        // Stored as a copy under this field's control id, so later changes to the caller's object
        // do not reach the view.
        this.value = value.clone(getControlId());
        setText(this.value.getTextValue());
        // The listener is asked first whether it wants the event.
        if (sViewListener.wantReceive()) {
            sViewListener.onValueChanged(this);
        }
    }

    @Override
    public String getControlId() {
        return controlId;
    }

    @Override
    public void setControlId(String controlId) {
        this.controlId = controlId;
    }

    @Override
    public void setSViewListener(SViewListener sViewListener) {
        this.sViewListener = sViewListener;
    }

    @Override
    public void setUserInputListener(UserInputListener userInputListener) {
        this.userInputListener = userInputListener;
    }

    @Override
    public boolean isViewEnabled() {
        return super.isViewEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        super.setViewEnabled(isEnabled);
        // The value counts as enabled only while the view is both enabled and visible; setVisible
        // keeps the same rule from the other side.
        if (value != null) {
            value.setEnabled(isEnabled && isVisible());
        }
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
        if (value != null) {
            value.setEnabled(isVisible && isViewEnabled());
        }
    }
}
