/*
 * Edits one calendar event through a form with a title, description, start and end date and time
 * fields, and an all-day switch, shown in a separate inner AlertDialog rather than in this
 * dialog's own window. The caller passes the event's values to updateData and then calls show,
 * which fills the fields from them. Tapping a date or time field opens a shared picker, which
 * writes the chosen value back as formatted text and moves the other end of the range if it would
 * fall out of order. The field texts are the working state: saving parses them back into times,
 * checks that the start comes before the end and hands the result to the edit listener, while
 * cancelling reports the values first passed in.
 */
package com.solrafen.norranex.calendar;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Serves as the listener for the inner dialog, both pickers and the form widgets; instances come
 * from the nested Builder because the constructor is private.
 */
public class AddEventDialog extends AlertDialog implements
        DatePickerDialog.OnDateSetListener,
        TimePickerDialog.OnTimeSetListener,
        DialogInterface.OnClickListener,
        DialogInterface.OnShowListener,
        View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    public View addEventView;
    /**
     * Overwritten by show with the stored times and by saveChanges with the parsed result.
     */
    private final Calendar calendarStart = Calendar.getInstance();
    private final Calendar calendarEnd = Calendar.getInstance();
    /**
     * One picker of each kind serves both the start and end fields; selectedDateView and
     * selectedTimeView record which field the picker is editing.
     */
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;

    private TextView evtStartDate;
    private TextView evtEndDate;
    private TextView evtStartTime;
    private TextView evtEndTime;
    private EditText evtTitle;
    private EditText evtDesc;

    /**
     * Field text is written with these patterns and parsed back with the same ones, so changing a
     * pattern changes both directions at once.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    private TextView selectedDateView;
    private TextView selectedTimeView;

    /**
     * Button labels and the placeholder title, assigned by Builder.create before its second init
     * call so that the inner dialog's buttons receive them.
     */
    public String okText;
    public String cancelText;
    public String noTitleText;

    /**
     * Values from updateData: show copies them into the fields, and revertChanges reports them
     * unchanged to the listener on cancel.
     */
    private String title;
    private String desc;
    private long timeInMillisStart;
    private long timeInMillisEnd;
    private boolean isNewElement = true;

    private CalendarListeners.OnEditEventListener onAddEventListener;
    private SwitchCompat allDayCheckbox;
    private AlertDialog addEventDialog;

    private AddEventDialog(Context ctx) {
        super(ctx);

        dateFormat = new SimpleDateFormat("EEE, MMM d, yyyy");
        timeFormat = new SimpleDateFormat("hh:mm aa");

        // The three text fields are still null at this point, so this inner dialog has no button
        // labels; Builder.create sets them and runs init again.
        init();
    }

    public void init() {
        // Each call inflates a fresh view and rebuilds the inner dialog, replacing the widgets and
        // listeners from any earlier call.
        addEventView = getLayoutInflater().inflate(R.layout.add_event, null, false);

        evtTitle = (EditText) addEventView.findViewById(R.id.event_title);
        evtDesc = (EditText) addEventView.findViewById(R.id.event_desc);
        evtStartDate = (TextView) addEventView.findViewById(R.id.date_picker_start);
        evtStartTime = (TextView) addEventView.findViewById(R.id.time_picker_start);
        evtEndDate = (TextView) addEventView.findViewById(R.id.date_picker_end);
        evtEndTime = (TextView) addEventView.findViewById(R.id.time_picker_end);
        allDayCheckbox = (SwitchCompat) addEventView.findViewById(R.id.all_day);

        // The starting date and time are placeholders; onClick loads the field's current value
        // with updateDate or updateTime before each show.
        datePickerDialog = new DatePickerDialog(getContext(), this, 1970, 1, 1);
        timePickerDialog = new TimePickerDialog(getContext(), this, 0, 0, false);

        // Clicks on the switch reach onClick(View) but match neither branch there; the time
        // fields' visibility follows onCheckedChanged instead.
        allDayCheckbox.setOnClickListener(this);
        allDayCheckbox.setOnCheckedChangeListener(this);
        evtStartDate.setOnClickListener(this);
        evtEndDate.setOnClickListener(this);
        evtStartTime.setOnClickListener(this);
        evtEndTime.setOnClickListener(this);

        // The inner dialog is what the user sees; onShow is registered here so it can take over
        // that dialog's positive button.
        addEventDialog = getBuilder(getContext()).create();
        addEventDialog.setOnShowListener(this);
    }

    private AlertDialog.Builder getBuilder(Context context) {
        // Of the two setCancelable calls the later one wins, so the dialog stays cancelable; the
        // positive button gets no listener because onShow installs one that can keep the dialog
        // open.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(addEventView)
                .setCancelable(false)
                .setCancelable(true)
                .setPositiveButton(okText, null)
                .setNegativeButton(cancelText, this);
        return builder;
    }

    /**
     * Hides both time fields in all-day mode, where saveChanges ignores their text and uses the
     * bounds of the day.
     */
    private void setTimeVisibility() {
        if (allDayCheckbox.isChecked()) {
            evtStartTime.setVisibility(View.GONE);
            evtEndTime.setVisibility(View.GONE);
        } else {
            evtStartTime.setVisibility(View.VISIBLE);
            evtEndTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only stores the values; nothing on screen changes until the next show.
     */
    public void updateData(String title, String desc, long timeInMillisStart, long timeInMillisEnd, boolean isNew) {
        this.isNewElement = isNew;
        this.title = title;
        this.desc = desc;
        this.timeInMillisStart = timeInMillisStart;
        this.timeInMillisEnd = timeInMillisEnd;
    }

    @Override
    public void show() {
        addEventDialog.show();
        evtTitle.setText(title);
        evtDesc.setText(desc);

        calendarStart.setTimeInMillis(timeInMillisStart);
        calendarEnd.setTimeInMillis(timeInMillisEnd);

        updatePicker(evtStartDate, evtStartTime, calendarStart);
        updatePicker(evtEndDate, evtEndTime, calendarEnd);

        // setChecked fires onCheckedChanged only when the state actually changes, so the explicit
        // setTimeVisibility call keeps the time fields correct when the state stays the same.
        allDayCheckbox.setChecked(CalendarHelper.isAllDay(calendarStart, calendarEnd));
        setTimeVisibility();
    }

    private void updatePicker(TextView datePicker, TextView timePicker, Calendar calendar) {
        datePicker.setText(dateFormat.format(calendar.getTime()));
        timePicker.setText(timeFormat.format(calendar.getTime()));
    }

    /**
     * Returns false and leaves the dialog open unless the end is strictly after the start, so
     * equal times are rejected.
     */
    private boolean saveChanges() {
        boolean isValid = true;
        String title = evtTitle.getText().toString();

        // An empty title is saved as noTitleText, which is "(No title)" under the Builder default.
        if (title.length() == 0) {
            title = noTitleText;
        }

        // In all-day mode the start is midnight of the start date, built via formatTime(0, 0), and
        // the end is 23:59 of the end date, whatever the hidden time fields show.
        if (allDayCheckbox.isChecked()) {
            calendarStart.setTimeInMillis(parseToCalendar(evtStartDate).getTimeInMillis());
            calendarEnd.setTimeInMillis(parseToCalendar(evtEndDate, formatTime(23, 59)).getTimeInMillis());
        } else {
            calendarStart.setTimeInMillis(parseToCalendar(evtStartDate, evtStartTime).getTimeInMillis());
            calendarEnd.setTimeInMillis(parseToCalendar(evtEndDate, evtEndTime).getTimeInMillis());
        }

        if (!calendarStart.before(calendarEnd)) {
            Toast toast = Toast.makeText(getContext(), "End time should be greater then start time", Toast.LENGTH_SHORT);
            toast.show();
            isValid = false;
        } else {
            // The listener gets both times in milliseconds; with no listener set, the input is
            // still validated and the dialog still closes.
            if (onAddEventListener != null)
                onAddEventListener.onSave(
                        title,
                        evtDesc.getText().toString(),
                        calendarStart.getTimeInMillis(),
                        calendarEnd.getTimeInMillis()
                );
        }
        return isValid;
    }

    /**
     * Reads a date field at midnight, using the 12:00 AM text built by formatTime(0, 0).
     */
    private Calendar parseToCalendar(TextView view) {
        return parseToCalendar(view.getText().toString(), formatTime(0, 0));
    }

    /**
     * Only the hour and minute of today's calendar are replaced, and only the formatted time is
     * returned; for example (23, 59) becomes 11:59 with the PM marker, which timeFormat parses
     * back to hour 23.
     */
    private String formatTime(int hourOfDay, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        return timeFormat.format(cal.getTime());
    }

    private Calendar parseToCalendar(TextView view, String time) {
        return parseToCalendar(view.getText().toString(), time);
    }

    private Calendar parseToCalendar(TextView evtDate, TextView evtTime) {
        return parseToCalendar(evtDate.getText().toString(), evtTime.getText().toString());
    }

    /**
     * Parses the date text to midnight of that day and the time text to hours and minutes, then
     * copies only the hours and minutes onto the date, leaving seconds at zero. If either string
     * fails to parse, the error is logged and the current moment is returned instead.
     */
    private Calendar parseToCalendar(String datetime, String time) {
        Calendar cal = Calendar.getInstance();
        try {
            Date date = dateFormat.parse(datetime);
            Date timeO = timeFormat.parse(time);
            date.setHours(timeO.getHours());
            date.setMinutes(timeO.getMinutes());
            cal.setTime(date);
        } catch (ParseException e) {
            Log.d("Parse exception", e.getMessage());
        }
        return cal;
    }

    /**
     * Sends the values given to updateData, not the edited field contents.
     */
    private void revertChanges() {
        if (onAddEventListener != null)
            onAddEventListener.onCancel(title, desc, timeInMillisStart, timeInMillisEnd);
    }

    public void setOnEditListener(CalendarListeners.OnEditEventListener listener) {
        this.onAddEventListener = listener;
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.date_picker_start || viewId == R.id.date_picker_end) {
            selectedDateView = (TextView) view;
            Calendar calDate = parseToCalendar(selectedDateView);
            // Calendar.MONTH is zero-based, as the month argument of DatePickerDialog.updateDate
            // is, so the value passes through unchanged.
            datePickerDialog.updateDate(calDate.get(Calendar.YEAR),
                    calDate.get(Calendar.MONTH),
                    calDate.get(Calendar.DATE)
            );
            datePickerDialog.setTitle("");
            datePickerDialog.show();
        } else if (viewId == R.id.time_picker_start || viewId == R.id.time_picker_end) {
            selectedTimeView = (TextView) view;
            // Only the hour and minute of the result are used, so pairing the time with the start
            // date also works for the end field.
            Calendar calTime = parseToCalendar(evtStartDate, selectedTimeView);
            timePickerDialog.updateTime(calTime.get(Calendar.HOUR_OF_DAY),
                    calTime.get(Calendar.MINUTE));
            timePickerDialog.show();
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = CalendarHelper.getCalendar(year, monthOfYear, dayOfMonth);
        // The field text is rewritten first so the checks below parse the new value from it.
        selectedDateView.setText(dateFormat.format(cal.getTime()));
        // A chosen start that is not before the end date's midnight is copied to the end field,
        // and a chosen end before the start date's midnight is copied to the start field.
        if (selectedDateView.getId() == R.id.date_picker_start) {
            Calendar calEnd = parseToCalendar(evtEndDate);
            if (!cal.before(calEnd))
                evtEndDate.setText(dateFormat.format(cal.getTime()));
        } else {
            Calendar calStart = parseToCalendar(evtStartDate);
            if (cal.before(calStart))
                evtStartDate.setText(dateFormat.format(cal.getTime()));
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar cal = CalendarHelper.getTimeCalendar(hourOfDay, minute);
        // Writing the chosen time first lets the parse below read it back from selectedTimeView.
        selectedTimeView.setText(timeFormat.format(cal.getTime()));
        // Only time fields move here, never dates. For example, with equal dates, start set to
        // 10:00 AM and end showing 09:00 AM, the end time becomes 10:00 AM.
        if (selectedTimeView.getId() == R.id.time_picker_start) {
            Calendar calEnd = parseToCalendar(evtEndDate, evtEndTime);
            if (!parseToCalendar(evtStartDate, selectedTimeView).before(calEnd))
                evtEndTime.setText(timeFormat.format(cal.getTime()));
        } else {
            Calendar calStart = parseToCalendar(evtStartDate, evtStartTime);
            if (parseToCalendar(evtEndDate, selectedTimeView).before(calStart))
                evtStartTime.setText(timeFormat.format(cal.getTime()));
        }
    }

    /**
     * Replacing the positive button's click handler after the dialog appears prevents
     * AlertDialog's automatic dismiss, so the dialog closes only when saveChanges accepts the
     * input.
     */
    @Override
    public void onShow(DialogInterface dialog) {
        Button b = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);

        b.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (saveChanges())
                    addEventDialog.dismiss();
            }
        });
    }

    /**
     * Handles the inner dialog's negative button, registered in getBuilder; other buttons fall to
     * the default branch.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        switch (which) {
            case BUTTON_NEGATIVE:
                revertChanges();
                break;

            default:
                break;
        }
    }

    /**
     * Runs on every state change of the switch, whether it comes from the user or from setChecked
     * in show.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        setTimeVisibility();
    }

    /**
     * Collects the button labels; the placeholder title keeps its default because it has no
     * setter.
     */
    public static class Builder extends AlertDialog.Builder {
        private String okText = "Ok";
        private String cancelText = "Cancel";
        private String noTitleText = "(No title)";

        public Builder(Context ctx) {
            super(ctx);
        }

        public Builder setOkText(String text) {
            this.okText = text;
            return this;
        }

        public String getOkText() {
            return okText;
        }

        public Builder setCancelText(String text) {
            this.cancelText = text;
            return this;
        }

        public String getCancelText() {
            return cancelText;
        }

        public String getNoTitleText() {
            return noTitleText;
        }

        @Override
        public AddEventDialog create() {
            // The constructor already runs init once, before the labels below are assigned.
            AddEventDialog dialog = new AddEventDialog(getContext());

            this
                    .setCancelable(false)
                    .setCancelable(true)
                    .setPositiveButton(okText, null)
                    .setNegativeButton(cancelText, dialog);

            dialog.okText = getOkText();
            dialog.cancelText = getCancelText();
            dialog.noTitleText = getNoTitleText();
            // Rebuilds the view and inner dialog now that the labels are set.
            dialog.init();
            return dialog;
        }
    }
}
