/*
 * Schedules device-waking alarms with the system AlarmManager from stored alarm records and turns
 * each firing into a service start. sheduleAlarms reads the active records and passes each to
 * activateAlarm. activateAlarm builds a broadcast PendingIntent keyed by the record id and
 * registers it either as a one-shot exact alarm or as a repeating alarm whose first trigger is
 * moved into the future. deactivateAlarm and updateAlarm cancel by rebuilding the same
 * PendingIntent, so the id and the intent's shape must match those used when scheduling. When an
 * alarm fires, the nested Receiver forwards the serialized record to StartAlarmService under a
 * wake lock.
 */
package com.solrafen.norranex.service.alarms;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.solrafen.norranex.database.orm.AlarmHelper;
import com.solrafen.norranex.database.orm.AlarmRecord;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 *
 * Handle alarms that should wake up device
 */

public class NorranexAlarmManager {

    private static final String TAG = NorranexAlarmManager.class.getSimpleName();

    /**
     * Set by createAlarmIntent and checked by the receiver, which ignores broadcasts with any
     * other action.
     */
    private static final String ACTION_START_ALARM =
            "com.solrafen.norranex.service.alarms.NorranexAlarmManager.START_ALARM_ACTION";

    /**
     * A database error is logged and leaves the remaining records unscheduled; the helper is
     * closed on every path.
     */
    public static void sheduleAlarms(Context context) {
        AlarmHelper dbHelper = new AlarmHelper(context);
        try {
            List<AlarmRecord> alarms = dbHelper.getActiveAlarms();
            for (AlarmRecord alarm : alarms) {
                activateAlarm(context, alarm);
            }
        } catch (SQLException ex) {
            Log.e(TAG, "", ex);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * A ONE_SHOT record whose start time is not after now is not scheduled. ALARM and REPEATBLE
     * share one repeating registration and differ only in first trigger and period. Any other type
     * falls through the switch and schedules nothing.
     */
    public static void activateAlarm(Context context, AlarmRecord alarm) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = getPendingAlarmIntent(context, alarm);
        switch (alarm.getType()) {
            case ONE_SHOT:
                if (alarm.getStartTime().compareTo(Calendar.getInstance().getTime()) > 0) {
                    setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, alarm.getStartTime().getTime(),
                            pendingIntent);
                }
                break;
            case ALARM:
            case REPEATBLE:
                Date firstOccurence = calcFirstOccurence(alarm);
                am.setRepeating(AlarmManager.RTC_WAKEUP, firstOccurence.getTime(), getRepeatPeriod(alarm), pendingIntent);

        }
    }

    /**
     * The rebuilt PendingIntent matches the scheduled one because it has the same request code
     * (the id), action and target class; extras play no part in that match.
     */
    public static void deactivateAlarm(Context context, AlarmRecord alarm) {
        PendingIntent pendingIntent = getPendingAlarmIntent(context, alarm);
        pendingIntent.cancel();
    }

    /**
     * Cancels first so a changed time or type replaces the old registration instead of adding a
     * second one, then reschedules only active records.
     */
    public static void updateAlarm(Context context, AlarmRecord alarm) {
        deactivateAlarm(context, alarm);
        if (alarm.isActive()) {
            activateAlarm(context, alarm);
        }
    }

    /**
     * Schedules one inexact wake-up the record's snooze duration from now. For non-one-shot types
     * the negated id gives a distinct request code, so FLAG_UPDATE_CURRENT does not overwrite the
     * repeating alarm's PendingIntent; a one-shot record reuses its own.
     */
    public static void snoozeAlarm(Context context, AlarmRecord alarm, int snoozeNumber) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // set alarm id to negative
        if (alarm.getType() != AlarmRecord.Type.ONE_SHOT) {
            alarm.setId(-alarm.getId());
        }
        Intent intent = createAlarmIntent(context, alarm);
        // StartAlarmService reads this back and defaults it to 0 when absent.
        intent.putExtra("snooze-number", snoozeNumber);
        PendingIntent pendingIntent = createPendingIntent(context, intent, alarm);
        // Restores the original id so the caller's record keeps the id it had.
        if (alarm.getType() != AlarmRecord.Type.ONE_SHOT) {
            alarm.setId(-alarm.getId());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, alarm.getSnoozeDuraionInSec());

        am.set(AlarmManager.RTC_WAKEUP, calendar.getTime().getTime(), pendingIntent);
    }

    /**
     * ALARM steps by whole days (INTERVAL_DAY / 1000 = 86400 s) and REPEATBLE by its own period in
     * seconds; any other type keeps its start time.
     */
    private static Date calcFirstOccurence(AlarmRecord alarm) {
        Date res;
        if (alarm.getType() == AlarmRecord.Type.ALARM) {
            res = addSecondsWhileInPast(alarm.getStartTime(), (int) (AlarmManager.INTERVAL_DAY / 1000));
        } else if (alarm.getType() == AlarmRecord.Type.REPEATBLE) {
            res = addSecondsWhileInPast(alarm.getStartTime(), alarm.getRepeatPeriodInSec());
        } else {
            res = alarm.getStartTime();
        }
        return res;
    }

    /**
     * A future date is returned unchanged; a past one jumps forward by whole periods to the first
     * one after now. Example: start 08:00:00 yesterday, now 10:30 today, period 86400 s gives diff
     * 95400 s and missedPeriods 1, so adding 2 × 86400 s yields 08:00 tomorrow. A period of 0
     * throws ArithmeticException.
     */
    private static Date addSecondsWhileInPast(Date date, int additionalSecond) {
        Date now = Calendar.getInstance().getTime();
        Calendar res = Calendar.getInstance();
        res.setTime(date);
        if (date.compareTo(now) <= 0) {
            long diffInSec = (now.getTime() - date.getTime()) / 1000;
            int missedPeriods = (int)(diffInSec / additionalSecond);
            res.add(Calendar.SECOND, (missedPeriods + 1) * additionalSecond);
            // Truncates the result to the whole minute.
            res.set(Calendar.SECOND, 0);
            res.set(Calendar.MILLISECOND, 0);
            date = res.getTime();
        }
        return date;
    }

    private static PendingIntent getPendingAlarmIntent(Context context, AlarmRecord alarm) {
        Intent intent = createAlarmIntent(context, alarm);
        return createPendingIntent(context, intent, alarm);
    }

    private static PendingIntent createPendingIntent(Context context, Intent intent, AlarmRecord alarm) {
        // The id is the request code, so each id maps to its own PendingIntent; intValue truncates
        // a long id to int.
        return PendingIntent.getBroadcast(context, alarm.getId().intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static Intent createAlarmIntent(Context context, AlarmRecord alarm) {
        Intent res = new Intent(ACTION_START_ALARM);
        res.setClass(context, Receiver.class);
        // StartAlarmService unwraps the record with these same two keys.
        Bundle wrapper = new Bundle();
        wrapper.putSerializable("alarm", alarm);
        res.putExtra("alarm-wrapper", wrapper);
        return res;
    }

    /**
     * Returns milliseconds. For example, MINUTE is INTERVAL_FIFTEEN_MINUTES / 15 = 60000 ms, and
     * HOURLY with repeat period 3 gives 3 × 3600000 = 10800000 ms. A unit not listed leaves the
     * multiplier at 0, so the period is 0.
     */
    private static long getRepeatPeriod(AlarmRecord alarm) {
        long res;

        if (alarm.getType() == AlarmRecord.Type.ALARM) {
            res = AlarmManager.INTERVAL_DAY;
        } else {
            long multipler = 0;
            switch (alarm.getRepeatUnit()) {
                case MINUTE:
                    multipler = AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15;
                    break;
                case HOURLY:
                    multipler = AlarmManager.INTERVAL_HOUR;
                    break;
                case DAILY:
                    multipler = AlarmManager.INTERVAL_DAY;
                    break;
                case WEEKLY:
                    multipler = AlarmManager.INTERVAL_DAY * 7;
                    break;
            }
            res = multipler * alarm.getRepeatPeriod();
        }
        return res;
    }

    /**
     * Uses the most exact call the API level offers: from 23, setExactAndAllowWhileIdle, which
     * also fires in Doze idle; from 19, setExact; below that, plain set.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void setExactAndAllowWhileIdle(AlarmManager am, int type, long triggerAtMillis,
                                                  PendingIntent operation) {
        if (isAtLeastMarshmallow()) {
            am.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(type, triggerAtMillis, operation);
        } else {
            am.set(type, triggerAtMillis, operation);
        }
    }

    private static boolean isAtLeastMarshmallow() {
        return Build.VERSION.SDK_INT >= 23;
    }

    /**
     * startWakefulService holds a wake lock until StartAlarmService calls completeWakefulIntent,
     * keeping the device awake between the broadcast and the service's work.
     */
    public static class Receiver extends WakefulBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Call receiver");
            boolean isGranted = true;
            if (context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
            }

            if (!isGranted) {
                Log.d(TAG, "Reminder permission is not granted");
            } else if (intent.getAction().equals(NorranexAlarmManager.ACTION_START_ALARM)) {
                Log.d(TAG, "Start service");
                Intent startServiceIntent = new Intent(context, StartAlarmService.class);
                // Copies every extra, including the alarm wrapper and any snooze number, to the
                // service intent.
                startServiceIntent.putExtras(intent.getExtras());
                startWakefulService(context, startServiceIntent);
            } else {
                Log.d(TAG, "not start service");
            }
        }
    }

}
