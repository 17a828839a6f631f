/*
 * Picks a date, a time or both for a PDF form field through Android picker dialogs and reports the
 * result as a formatted string. The constructor seeds a shared Calendar from the field's current
 * value. run clears the chosen flags and opens the first picker that is needed. Each picker's
 * callback writes its fields into that Calendar and calls notifyChosen, which either opens the
 * time picker next or formats and sends the value. When a date is needed, its picker always comes
 * before the time picker.
 */
package com.solrafen.norranex.ui.view.PDFForms.actions;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.ui.view.PDFForms.PdfField;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.Utils;

import java.util.Calendar;
import java.util.Date;

public class SetDateTimeValueAction extends SetItemValueAction {
	/**
	 * Set by the picker callbacks and cleared by run; notifyChosen compares them with the need
	 * flags to tell which step is still pending.
	 */
	private boolean isDateChosen = false;
	private boolean isTimeChosen = false;

	private boolean needChooseDate = false;
	private boolean needChooseTime = false;
	/**
	 * Holds both the parsed initial value and every pick, so each picker opens on the field's
	 * current value or on the last choice.
	 */
	private Calendar calendar;

	private Context context;

	public SetDateTimeValueAction(Context context, String title, PdfField itemOptions, boolean chooseDate,
			boolean chooseTime) {
		super(title, itemOptions);
		needChooseDate = chooseDate;
		needChooseTime = chooseTime;
		calendar = Calendar.getInstance();
		this.context = context;
		initCalendar();
	}

	private void initCalendar() {
		String valueType;
		if (needChooseDate && needChooseTime) {
			valueType = "datetime";
		} else if (needChooseDate) {
			valueType = "date";
		} else {
			valueType = "time";
		}

		// The type string has to match how the field's value was stored; if parsing gives null,
		// the Calendar keeps the current moment.
		Date date = DateTimeUtils.localStringToDate(getItemOptions().value, valueType);
		if (date != null) {
			calendar.setTime(date);
		}
	}

	@Override
	public int getIcon() {
		int iconId = R.drawable.datetime;
		if (needChooseDate && needChooseTime) {
			iconId = R.drawable.datetime;
		} else if (needChooseDate) {
			iconId = R.drawable.date;
		} else if (needChooseTime) {
			iconId = R.drawable.time;
		}
		return iconId;
	}

	public void notifyChosen() {
		// Returns while a needed date is still unpicked. Example with both flags set: after Done
		// on the date picker, the date check passes and the time check fails, so chooseTime opens;
		// after onTimeSet both checks pass and a DATETIME string is sent.
		if (needChooseDate != isDateChosen) {
			return;
		}

		// date is done, continue with the time picker if it is still pending
		if (needChooseTime != isTimeChosen) {
			chooseTime();
			return;
		}

		DataType dataType = DataType.DATETIME;
		if (needChooseDate && needChooseTime) {
			dataType = DataType.DATETIME;
		} else if (needChooseDate) {
			dataType = DataType.DATE;
		} else if (needChooseTime) {
			dataType = DataType.TIME;
		}
		String newValue = DateTimeUtils.formatDateToLocalString(calendar.getTime(), dataType);

		notifyValueChanged(newValue);
	}

	@Override
	public void run() {
		isDateChosen = false;
		isTimeChosen = false;

		if (needChooseDate) {
			chooseDate();
		} else if (needChooseTime) {
			chooseTime();
		}
	}

	private void chooseDate() {
		// The date listener is null, so only the Done button below copies the date; closing the
		// dialog any other way sends no value.
		DatePickerDialog alert = new DatePickerDialog(context,
				null, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		alert.setButton(DatePickerDialog.BUTTON_POSITIVE, Utils.getLocalString("doneButton", "Done"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						DatePicker datePicker = ((DatePickerDialog) dialogInterface).getDatePicker();
						calendar.set(Calendar.YEAR, datePicker.getYear());
						calendar.set(Calendar.MONTH, datePicker.getMonth());
						calendar.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());
						isDateChosen = true;
						notifyChosen();
					}
				});

		alert.show();
	}

	private void chooseTime() {
		// The dialog shows a 12-hour clock because the last argument is false, but hourOfDay still
		// arrives as 0 to 23 and goes straight into HOUR_OF_DAY.
		TimePickerDialog alert = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				isTimeChosen = true;
				notifyChosen();
			}
		}, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);

		alert.show();
	}
}
