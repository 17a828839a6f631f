/*
 * Handles a fired alarm on an IntentService worker thread by unwrapping the alarm record and
 * snooze count. It decides whether the alarm applies now and, if so, opens AlarmActivity as a new
 * task. It ends by releasing the wake lock taken by NorranexAlarmManager.Receiver.
 */
package com.solrafen.norranex.service.alarms;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.solrafen.norranex.database.orm.AlarmRecord;
import com.solrafen.norranex.ui.activities.AlarmActivity;

import java.util.Calendar;

/**
 *
 * Service is used to wakeup device
 * and handles alarm, so user can interact with it
 */

public class StartAlarmService extends IntentService  {
    private static final String TAG = StartAlarmService.class.getSimpleName();

    public StartAlarmService() {
        super("StartAlarmService");
    }

    /**
     * Creates an IntentService.  Invoked by your subclass's constructor.
     *
     * @param name Used to name the worker thread, important only for debugging.
     */
    public StartAlarmService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Start handle intent");
        Bundle wrapper = intent.getBundleExtra("alarm-wrapper");
        int snoozeNumber = intent.getIntExtra("snooze-number", 0);
        AlarmRecord alarm = (AlarmRecord)wrapper.getSerializable("alarm");
        boolean needAlarm = false;
        switch (alarm.getType()) {
            case ONE_SHOT:
            case REPEATBLE:
                needAlarm = true;
                break;
            case ALARM:
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives 0 to 6
                // with Sunday as 0. Since an ALARM record fires daily, this check limits it to its
                // active days.
                int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                needAlarm = alarm.getActiveDays().contains(currentDay);
                break;
        }
        if (needAlarm) {
            // start activity
            Intent startIntent = new Intent(this, AlarmActivity.class);
            startIntent.putExtra("alarm", alarm);
            startIntent.putExtra("snooze-number", snoozeNumber);
            // NEW_TASK is needed to start an activity from a service context.
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            Log.d(TAG, "Start alarm activity");
            startActivity(startIntent);
        }
        Log.d(TAG, "complete wakeful intent");
        // Must run on every path, including when no activity starts, or the wake lock stays held.
        NorranexAlarmManager.Receiver.completeWakefulIntent(intent);
    }
}
