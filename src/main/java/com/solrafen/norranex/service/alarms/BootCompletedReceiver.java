package com.solrafen.norranex.service.alarms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Schedules the active reminders again after the device started (the alarm manager forgets them on
 * a reboot); the reminders ask for RECEIVE_BOOT_COMPLETED for it (RemindersClickListener).
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String TAG = BootCompletedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            Log.d(TAG, "Schedule the reminders");
            NorranexAlarmManager.sheduleAlarms(context);
        }
    }
}
