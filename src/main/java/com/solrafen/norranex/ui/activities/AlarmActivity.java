/*
 * Builds the alarm screen in code and drives the ringing through two fields, ringtone and
 * vibrator, which startRinging fills and stopRinging clears. onCreate must read the alarm before
 * anything else, because the title, the layout and the ringing all read it; without one the
 * activity closes at once. Snooze, dismiss and onDestroy all go through stopRinging, so sound and
 * vibration end however the screen is left, and snooze hands the alarm to NorranexAlarmManager
 * with the next snooze count.
 */
package com.solrafen.norranex.ui.activities;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.database.orm.AlarmRecord;
import com.solrafen.norranex.service.alarms.NorranexAlarmManager;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.Utils;

import java.util.Calendar;

import org.apache.commons.lang3.StringUtils;

/**
 * Shows a reminder that went off (service/alarms/StartAlarmService starts it with the "alarm" and how
 * many times it was snoozed, "snooze-number"), also over the lock screen. It rings the reminder's
 * ringtone (none when it has none) and vibrates when the reminder says so, until the user dismisses
 * it or snoozes it (when the reminder has a snooze duration).
 */
public class AlarmActivity extends AppCompatActivity {

    /**
     * Repeating vibration pattern of no delay, then 800 ms on and 800 ms off; startRinging passes
     * repeat index 0, so it loops from the start until cancelled.
     */
    private static final long[] VIBRATE_PATTERN = {0, 800, 800};

    private AlarmRecord alarm;
    /**
     * Snoozes already done for this ringing; 0 when the extra is missing, so the first snooze
     * reports 1.
     */
    private int snoozeNumber;
    /**
     * Set only while sound or vibration runs; stopRinging nulls both, so later calls to it do
     * nothing.
     */
    private Ringtone ringtone;
    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added before the content is set, so the screen wakes, shows over the lock screen and
        // stays on while the alarm rings.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        alarm = (AlarmRecord) getIntent().getSerializableExtra("alarm");
        snoozeNumber = getIntent().getIntExtra("snooze-number", 0);
        // Without an alarm there is nothing to show or ring; onDestroy still runs stopRinging,
        // which does nothing because both fields are null.
        if (alarm == null) {
            finish();
            return;
        }
        if (StringUtils.isNotBlank(alarm.getAppName())) {
            setTitle(alarm.getAppName());
        }
        setContentView(createContentView());
        startRinging();
    }

    private View createContentView() {
        int padding = dpToPx(16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        layout.setPadding(padding, padding, padding, padding);

        TextView timeView = new TextView(this);
        timeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        timeView.setGravity(Gravity.CENTER);
        // Shows the time the screen opened, not the alarm's scheduled time.
        timeView.setText(DateTimeUtils.formatDateToLocalString(Calendar.getInstance().getTime(), DataType.TIME));
        layout.addView(timeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView nameView = new TextView(this);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        nameView.setGravity(Gravity.CENTER);
        nameView.setText(alarm.getName());
        layout.addView(nameView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView descriptionView = new TextView(this);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        descriptionView.setGravity(Gravity.CENTER);
        descriptionView.setPadding(0, padding, 0, padding);
        descriptionView.setText(alarm.getDescription());
        // Height 0 with weight 1 lets the description take the spare height, which pushes the
        // buttons to the bottom.
        layout.addView(descriptionView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f));

        // The snooze button exists only when the alarm allows snoozing.
        if (alarm.canSnooze()) {
            Button snoozeButton = new Button(this);
            snoozeButton.setText(Utils.getLocalString("snoozeButton", "Snooze"));
            snoozeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    snooze();
                }
            });
            layout.addView(snoozeButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        Button dismissButton = new Button(this);
        dismissButton.setText(Utils.getLocalString("dismissButton", "Dismiss"));
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        layout.addView(dismissButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private void startRinging() {
        if (StringUtils.isNotBlank(alarm.getRingtoneUri())) {
            ringtone = RingtoneManager.getRingtone(this, Uri.parse(alarm.getRingtoneUri()));
            // When no ringtone comes back for the URI, nothing plays and only the vibration below
            // can run.
            if (ringtone != null) {
                // Alarm stream, so the sound follows the alarm volume rather than the ringer
                // volume.
                ringtone.setStreamType(AudioManager.STREAM_ALARM);
                ringtone.play();
            }
        }
        if (alarm.isVibrate()) {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(VIBRATE_PATTERN, 0);
            }
        }
    }

    private void stopRinging() {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    /**
     * Rings again after the reminder's snooze duration.
     */
    private void snooze() {
        stopRinging();
        // The alarm is rescheduled with the next count, e.g. a first snooze (count 0) passes 1.
        NorranexAlarmManager.snoozeAlarm(this, alarm, snoozeNumber + 1);
        finish();
    }

    private void dismiss() {
        stopRinging();
        finish();
    }

    @Override
    protected void onDestroy() {
        // Covers leaving the screen other than by the buttons, so the alarm does not keep ringing
        // after it is gone.
        stopRinging();
        super.onDestroy();
    }

    private int dpToPx(int dp) {
        // Truncates toward zero, e.g. 16 dp at density 2.625 is 42.0 and gives 42 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
