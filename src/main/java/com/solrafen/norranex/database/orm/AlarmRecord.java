/*
 * Stores one alarm as a row of the "alarms" table through ORMLite field annotations and reads the
 * shared repeatData integer according to the alarm's type. Instances come from the static
 * factories, which fix the type; type has no setter, so the type chosen at creation decides
 * whether setRepeating or setActiveDays may be called. For REPEATBLE alarms repeatData is a period
 * counted in repeatUnit. For ALARM it is a seven-bit mask of active days. The remaining fields are
 * plain values passed through accessors.
 */
package com.solrafen.norranex.database.orm;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@DatabaseTable(tableName = "alarms")
public class AlarmRecord  implements Serializable {
    private static final long serialVersionUID = -7842894900849495198L;

    public enum Type{ONE_SHOT, ALARM, REPEATBLE};
    public enum RepeatUnit{NONE, MINUTE, HOURLY, DAILY, WEEKLY, MONTHLY}

    public static final String ID_COLUMN = "_id";
    public static final String NAME_COLUMN = "name";
    public static final String DESCRIPTION_COLUMN = "description";
    public static final String START_TIME_COLUMN = "startTime";
    public static final String TYPE_COLUMN = "type";
    public static final String REPEAT_UNIT_COLUMN = "repeatUnit";
    public static final String REPEAT_DATA_COLUMN = "repeatData";
    public static final String IS_ACTIVE_COLUMN = "isActive";
    public static final String VIBRATE_DATA_COLUMN = "vibrate";
    public static final String RINGTONE_URI_DATA_COLUMN = "ringtoneUri";
    public static final String SNOOZE_DURATION_COLUMN = "snoozeDuraionInSec";
    public static final String APP_NAME_COLUMN = "appName";

    /**
     * Sets the type field directly because the class offers no other way to change it after
     * construction.
     */
    private static AlarmRecord create(Type type) {
        AlarmRecord result = new AlarmRecord();
        result.type = type;
        return result;
    }

    public static AlarmRecord createOnce() {
        return create(Type.ONE_SHOT);
    }

    public static AlarmRecord createAlarm() {
        return create(Type.ALARM);
    }

    public static AlarmRecord createRepeatable() {
        return create(Type.REPEATBLE);
    }

    /**
     * With generatedId the database assigns the key on insert, so a new record reads 0 until it is
     * saved.
     */
    @DatabaseField(columnName = ID_COLUMN, generatedId = true)
    private long id;

    @DatabaseField(columnName = NAME_COLUMN)
    private String name;

    @DatabaseField(columnName = DESCRIPTION_COLUMN)
    private String description;

    @DatabaseField(columnName = START_TIME_COLUMN)
    private Date startTime;

    @DatabaseField(columnName = TYPE_COLUMN)
    private Type type;

    @DatabaseField(columnName = REPEAT_UNIT_COLUMN)
    private RepeatUnit repeatUnit = RepeatUnit.NONE; //For repeatable alarm only

    @DatabaseField(columnName = REPEAT_DATA_COLUMN)
    private int repeatData = 0; //Repeat period for repeatable alarm, active days bitmask for ALARM

    @DatabaseField(columnName = IS_ACTIVE_COLUMN)
    private boolean isActive;

    @DatabaseField(columnName = VIBRATE_DATA_COLUMN)
    private boolean vibrate;

    @DatabaseField(columnName = RINGTONE_URI_DATA_COLUMN)
    private String ringtoneUri;

    @DatabaseField(columnName = SNOOZE_DURATION_COLUMN)
    private int snoozeDuraionInSec;

    @DatabaseField(columnName = APP_NAME_COLUMN)
    private String appName;

    /**
     * Private so that callers must go through a factory, while ORMLite can still use the
     * no-argument constructor to rebuild rows it reads.
     */
    private AlarmRecord() {
    }

    public Long getId() {
        return id;
    }

    /**
     * The Long is unboxed into a primitive field, so passing null throws NullPointerException.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Type getType() {
        return type;
    }

    public RepeatUnit getRepeatUnit() {
        return repeatUnit;
    }

    /**
     * Returning 0 for other types keeps an ALARM day mask from being read as a period.
     */
    public int getRepeatPeriod() {
        return (getType() != Type.REPEATBLE) ? 0 : repeatData;
    }

    /**
     * Converts the stored period into seconds, for example MINUTE with period 5 gives 300 and
     * WEEKLY with period 2 gives 1209600. Non-repeatable alarms skip the switch and return 0.
     */
    public int getRepeatPeriodInSec() {
        int result = 0 ;
        if(getType() == Type.REPEATBLE)
            switch(getRepeatUnit()) {
                case MINUTE:   result = 60 * getRepeatPeriod();
                    break;
                case HOURLY:   result = 60 * 60 * getRepeatPeriod();
                    break;
                case DAILY:    result = 24 * 60 * 60 * getRepeatPeriod();
                    break;
                case WEEKLY:   result = 7 * 24 * 60 * 60 * getRepeatPeriod();
                    break;
                case MONTHLY:   throw new IllegalStateException("Not implemented Yet");
                default: throw new IllegalStateException("Unknown repeat period");
            }
        return result;
    }

    /**
     * Only the type is checked; the period and unit are stored as given, replacing any earlier
     * values.
     */
    public void setRepeating(int repeatPeriod, RepeatUnit repeatUnit) throws IllegalStateException{
        if (getType() != Type.REPEATBLE)
            throw new IllegalStateException("Type of alarm is not REPEATABLE");

        repeatData = repeatPeriod;
        this.repeatUnit = repeatUnit;
    }

    /**
     * For ALARM type  only
     */
    public Set<Integer> getActiveDays() {

        Set<Integer> result;

        // Other types get an immutable empty set, so callers cannot add days to it.
        if (type != Type.ALARM) {
            result = Collections.emptySet();
        } else {
            result = new HashSet<Integer>();
            // Bit i stands for day index i, so a mask of 5 (binary 101) yields {0, 2}.
            for (int i = 0; i < 7; i++) {
                if ((repeatData & 1 << i) != 0) {
                    result.add(i);
                }
            }
        }

        return result;
    }

    /**
     * For ALARM type only
     */
    public void setActiveDays(Set<Integer> activeDays) throws IllegalStateException {

        // Guarded like setRepeating because both methods write the same repeatData field.
        if (getType() != Type.ALARM)
            throw new IllegalStateException("Type of alarm is not ALARM");

        // Starts from zero so the new set fully replaces the old mask; integers outside 0 to 6 are
        // ignored, for example {1, 3, 9} gives 2 + 8 = 10.
        int data = 0;
        for (int i = 0; i < 7; i++) {
            if (activeDays.contains(i)) {
                data |= 1 << i;
            }
        }

        this.repeatData = data;
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isVibrate() {
        return vibrate;
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    public String getRingtoneUri() {
        return ringtoneUri;
    }

    public void setRingtoneUri(String ringtoneUri) {
        this.ringtoneUri = ringtoneUri;
    }

    public int getSnoozeDuraionInSec() {
        return snoozeDuraionInSec;
    }

    public void setSnoozeDuraionInSec(int snoozeDuraionInSec) {
        this.snoozeDuraionInSec = snoozeDuraionInSec;
    }

    /**
     * A duration of zero or below means the alarm offers no snooze.
     */
    public boolean canSnooze() {
        return snoozeDuraionInSec > 0;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
