package com.solrafen.norranex.utils;

import android.util.Log;

import com.solrafen.norranex.config.controls.DataType;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Dates in two forms:
 * - local strings, shown to the user and written by formulas: "M/d/yyyy", "h:mm a", "M/d/yyyy h:mm a"
 *   in the device's time zone;
 * - stored strings, sent to the server and kept in datasources (the "UTC" form):
 *   datetime "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" in UTC; date "yyyy-MM-dd" and time "HH:mm:ss" as calendar
 *   date and clock time (a day or a time of day has no time zone, so it is not shifted).
 * The field type is the datasource's one: "date", "time" or "datetime" (a DataType maps to it).
 * Reading a stored string accepts ISO forms with or without seconds, fractions and a zone
 * (no zone on a datetime means UTC).
 */
public class DateTimeUtils {

    private static final String TAG = DateTimeUtils.class.getSimpleName();

    private static final String DATE_FORMAT = "M/d/yyyy";
    private static final String TIME_FORMAT = "h:mm a";
    private static final String DATETIME_FORMAT = DATE_FORMAT + " " + TIME_FORMAT;

    private static final String UTC_DATETIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    private static final String STORED_DATE_FORMAT = "yyyy-MM-dd";
    private static final String STORED_TIME_FORMAT = "HH:mm:ss";

    private static final String DATE = "date";
    private static final String TIME = "time";
    private static final String DATETIME = "datetime";

    private static final Pattern ISO_DATE_TIME = Pattern.compile(
            "^(\\d{4})-(\\d{1,2})-(\\d{1,2})(?:[T ](\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?$");
    private static final Pattern ISO_TIME = Pattern.compile(
            "^(\\d{1,2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d+))?)?\\s*(Z|[+-]\\d{2}:?\\d{2})?$");

    /**
     * Short names of the week days, Sunday first (index = Calendar.DAY_OF_WEEK - 1).
     */
    public static final List<String> dayShortNames = createDayShortNames();

    private DateTimeUtils() {
    }

    public static String getDateFormat() {
        return DATE_FORMAT;
    }

    public static String getTimeFormat() {
        return TIME_FORMAT;
    }

    public static String getDateTimeFormat() {
        return DATETIME_FORMAT;
    }

    /**
     * @return "date", "time" or "datetime" for the data type (datetime for any other type)
     */
    public static String getDateFieldType(DataType dataType) {
        String result;
        if (dataType == DataType.DATE) {
            result = DATE;
        } else if (dataType == DataType.TIME) {
            result = TIME;
        } else {
            result = DATETIME;
        }
        return result;
    }

    public static String formatDateToLocalString(Date date, DataType dataType) {
        return formatDateToLocalString(date, getDateFieldType(dataType));
    }

    public static String formatDateToLocalString(Date date, String fieldType) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(getLocalFormat(fieldType)).format(date);
    }

    /**
     * @return the date of a local string, or null when it is not one
     */
    public static Date localStringToDate(String value, String fieldType) {
        return localStringToDateWithFormat(value, getLocalFormat(fieldType));
    }

    /**
     * @return the date of a string in the given format (device time zone), or null when it is not one
     */
    public static Date localStringToDateWithFormat(String value, String format) {
        Date result = null;
        if (StringUtils.isNotBlank(value)) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(format);
                formatter.setLenient(false);
                result = formatter.parse(value.trim());
            } catch (ParseException e) {
                Log.d(TAG, "Not a local date: " + value);
            }
        }
        return result;
    }

    public static String formatLocalDateTimeToUTC(DataType dataType, Date date) {
        return formatLocalDateTimeToUTC(getDateFieldType(dataType), date);
    }

    /**
     * @return the stored form of the date for a field of the type, "" for no date
     */
    public static String formatLocalDateTimeToUTC(String fieldType, Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat formatter;
        if (DATE.equals(fieldType)) {
            formatter = new SimpleDateFormat(STORED_DATE_FORMAT, Locale.US);
        } else if (TIME.equals(fieldType)) {
            formatter = new SimpleDateFormat(STORED_TIME_FORMAT, Locale.US);
        } else {
            formatter = new SimpleDateFormat(UTC_DATETIME_FORMAT, Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return formatter.format(date);
    }

    /**
     * Turns a local string (as typed or shown) into the stored form. A value that is already in the
     * stored form is written again in it; anything else is returned as it is.
     */
    public static String formatLocalDateTimeToUTC(String fieldType, String localValue) {
        if (StringUtils.isBlank(localValue)) {
            return "";
        }
        Date date = localStringToDate(localValue, fieldType);
        if (date == null) {
            try {
                date = parseUTCStringDate(localValue, fieldType);
            } catch (ParseException e) {
                Log.w(TAG, "Not a date of type " + fieldType + ": " + localValue);
                return localValue;
            }
        }
        return formatLocalDateTimeToUTC(fieldType, date);
    }

    /**
     * @return the date of a stored string
     * @throws ParseException when it is not one
     */
    public static Date parseUTCStringDate(String value, String fieldType) throws ParseException {
        return parseStored(value, fieldType).getTime();
    }

    /**
     * A date in a formula (DATE{...}), which is a stored string of any of the three types.
     */
    public static Date parseUTCStringDateForFormulas(String value) throws ParseException {
        return parseStored(value, null).getTime();
    }

    /**
     * @return the stored string as a calendar, or null when it is not one
     */
    public static Calendar parseUTCDateTime(String fieldType, String value) {
        Calendar result = null;
        if (StringUtils.isNotBlank(value)) {
            try {
                result = parseStored(value, fieldType);
            } catch (ParseException e) {
                Log.w(TAG, "Not a date of type " + fieldType + ": " + value);
            }
        }
        return result;
    }

    /**
     * @return a calendar in the device's time zone for a stored string (or, failing that, a local string);
     * null when the value is neither
     */
    public static Calendar parseLocalDateTime(String fieldType, String value) {
        Calendar result = parseUTCDateTime(fieldType, value);
        if (result == null && StringUtils.isNotBlank(value)) {
            Date date = localStringToDate(value, fieldType);
            if (date != null) {
                result = Calendar.getInstance();
                result.setTime(date);
            }
        }
        return result;
    }

    /**
     * @return the first millisecond of the month of the given calendar
     */
    public static Calendar getFirstSecondOfMonth(Calendar month) {
        Calendar result = (Calendar) month.clone();
        result.set(Calendar.DAY_OF_MONTH, 1);
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    /**
     * @return the last millisecond of the month of the given calendar
     */
    public static Calendar getLastSecondOfMonth(Calendar month) {
        Calendar result = (Calendar) month.clone();
        result.set(Calendar.DAY_OF_MONTH, result.getActualMaximum(Calendar.DAY_OF_MONTH));
        result.set(Calendar.HOUR_OF_DAY, 23);
        result.set(Calendar.MINUTE, 59);
        result.set(Calendar.SECOND, 59);
        result.set(Calendar.MILLISECOND, 999);
        return result;
    }

    private static String getLocalFormat(String fieldType) {
        String result;
        if (DATE.equals(fieldType)) {
            result = DATE_FORMAT;
        } else if (TIME.equals(fieldType)) {
            result = TIME_FORMAT;
        } else {
            result = DATETIME_FORMAT;
        }
        return result;
    }

    /**
     * @param fieldType "date" keeps only the calendar date of the string; null or another type reads it by its shape
     */
    private static Calendar parseStored(String value, String fieldType) throws ParseException {
        if (value == null || StringUtils.isBlank(value)) {
            throw new ParseException("Empty date string", 0);
        }
        String text = value.trim();
        Calendar result = Calendar.getInstance();
        result.clear();

        Matcher dateTime = ISO_DATE_TIME.matcher(text);
        Matcher time = ISO_TIME.matcher(text);
        if (dateTime.matches()) {
            int year = Integer.parseInt(dateTime.group(1));
            int month = Integer.parseInt(dateTime.group(2)) - 1;
            int day = Integer.parseInt(dateTime.group(3));
            boolean hasTime = dateTime.group(4) != null;
            if (!hasTime || DATE.equals(fieldType)) {
                result.set(year, month, day, 0, 0, 0);
            } else {
                String zone = dateTime.group(8);
                Calendar zoned = Calendar.getInstance(zone == null ? TimeZone.getTimeZone("UTC") : toTimeZone(zone));
                zoned.clear();
                zoned.set(year, month, day, Integer.parseInt(dateTime.group(4)), Integer.parseInt(dateTime.group(5)),
                        toInt(dateTime.group(6)));
                zoned.set(Calendar.MILLISECOND, toMillis(dateTime.group(7)));
                result.setTimeInMillis(zoned.getTimeInMillis());
            }
        } else if (time.matches()) {
            int hour = Integer.parseInt(time.group(1));
            int minute = Integer.parseInt(time.group(2));
            int second = toInt(time.group(3));
            String zone = time.group(5);
            if (zone == null) {
                result.set(1970, Calendar.JANUARY, 1, hour, minute, second);
                result.set(Calendar.MILLISECOND, toMillis(time.group(4)));
            } else {
                Calendar zoned = Calendar.getInstance(toTimeZone(zone));
                zoned.clear();
                zoned.set(1970, Calendar.JANUARY, 1, hour, minute, second);
                zoned.set(Calendar.MILLISECOND, toMillis(time.group(4)));
                result.setTimeInMillis(zoned.getTimeInMillis());
            }
        } else {
            throw new ParseException("Unparseable date: \"" + value + "\"", 0);
        }
        return result;
    }

    private static TimeZone toTimeZone(String zone) {
        if ("Z".equals(zone)) {
            return TimeZone.getTimeZone("UTC");
        }
        String offset = zone.contains(":") ? zone : zone.substring(0, 3) + ":" + zone.substring(3);
        return TimeZone.getTimeZone("GMT" + offset);
    }

    private static int toInt(String digits) {
        return digits == null ? 0 : Integer.parseInt(digits);
    }

    private static int toMillis(String fraction) {
        if (fraction == null) {
            return 0;
        }
        String millis = (fraction + "00").substring(0, 3);
        return Integer.parseInt(millis);
    }

    private static List<String> createDayShortNames() {
        String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
        List<String> names = new ArrayList<>();
        for (int day = Calendar.SUNDAY; day <= Calendar.SATURDAY; day++) {
            names.add(weekdays[day]);
        }
        return Collections.unmodifiableList(names);
    }
}
