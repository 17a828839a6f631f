/*
 * Tests a reminder's whole life in one run. The reminders control is built from a loaded config;
 * AddAlarmActivity is filled in and saved, and its result is routed to the control through
 * ActivityResultBus. The reminder must then be in the database, scheduled on AlarmManager for
 * tomorrow and shown in the list. The scheduled intent is then fired by hand through the receiver
 * and StartAlarmService into AlarmActivity. Deleting the row must remove the record and cancel its
 * PendingIntent. Steps the system would do on its own are done directly here, such as firing the
 * alarm, running the service and delivering the activity result.
 */
package com.solrafen.norranex.service.alarms;

import com.solrafen.norranex.FormTestSupport;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.database.orm.AlarmHelper;
import com.solrafen.norranex.database.orm.AlarmRecord;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.activities.AddAlarmActivity;
import com.solrafen.norranex.ui.activities.AlarmActivity;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.reminder.SRemindersListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reminders: a reminder made in AddAlarmActivity comes back to the reminders control
 * (SRemindersListView), is stored and scheduled, goes off through the alarm receiver and
 * StartAlarmService into AlarmActivity, and is unscheduled when deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    /**
     * A single ReminderButton control with id "reminders", which the test looks up to build the
     * view.
     */
    private static final String CONFIG = FormTestSupport.config("",
            " {\"tabType\": \"Custom\", \"tabId\": \"more\", \"tabName\": \"More\", \"title\": \"More\", \"controls\": ["
            + "   {\"controlType\": \"ReminderButton\", \"controlId\": \"reminders\", \"frameType\": \"fullScreenView\","
            + "    \"frame\": {\"top\": 0, \"left\": 0, \"width\": 320, \"height\": 480}, \"title\": \"Reminders\"}"
            + "  ]}");

    /**
     * A plain Activity that only hosts the control and starts AddAlarmActivity; no tab screen is
     * involved.
     */
    private Activity activity;
    private Context app;

    @Before
    public void setUp() throws Exception {
        NorranexApplication application = (NorranexApplication) RuntimeEnvironment.getApplication();
        app = application;
        // The config is loaded before any view is built, because createView reads the control from
        // NorranexApplication.getConfig().
        FormTestSupport.load(CONFIG);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void aReminderIsStoredScheduledShownRingsAndIsUnscheduledWhenDeleted() throws Exception {
        // Builds the control view straight from its config entry; the list starts out empty.
        SRemindersListView reminders = (SRemindersListView) new SViewFactory(activity, NewNorranexRequestor.getSharedInstance())
                .createView(NorranexApplication.getConfig().getControlById("reminders"), null, false);
        ListView list = (ListView) ((View) reminders).findViewById(R.id.reminders_list);
        assertEquals(0, list.getAdapter().getCount());

        // the "+" menu item of the control starts AddAlarmActivity for a result, with a request code of the bus
        SBundle request = new SBundle(reminders.getControlId());
        // The test registers the bundle under a bus request code itself, so at 550 it can fetch
        // the same bundle the app would use once AddAlarmActivity returns.
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(request);

        // the user names the reminder, picks tomorrow and saves
        ActivityController<AddAlarmActivity> addController = Robolectric.buildActivity(AddAlarmActivity.class,
                new Intent(activity, AddAlarmActivity.class)).setup();
        AddAlarmActivity add = addController.get();
        List<View> views = new ArrayList<>();
        collect(add.findViewById(android.R.id.content), views);
        // views is filled by a depth-first walk, so edits.get(0) and edits.get(1) are the first
        // two text fields in layout order: name, then text.
        List<EditText> edits = ofType(views, EditText.class);
        edits.get(0).setText("Timesheet");
        edits.get(1).setText("Send the hours of the week");
        List<Button> buttons = ofType(views, Button.class);
        buttons.get(0).performClick(); // the date
        // The click opens a date picker, which becomes ShadowDialog's latest dialog.
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Picking tomorrow puts the reminder in the future; the day-of-year check later compares
        // against the same Calendar.
        datePicker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the picked date reaches the activity before saving.
        idle();
        // the action bar's menu: its one item is "Save"
        Menu menu = new RoboMenu(add);
        // No real action bar exists here, so the test builds the menu with RoboMenu and selects
        // the item itself.
        add.onCreateOptionsMenu(menu);
        assertEquals("Save", menu.getItem(0).getTitle().toString());
        add.onOptionsItemSelected(menu.getItem(0));
        // Saving finishes the activity with RESULT_OK; that result code and intent are copied onto
        // the bus bundle below.
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // TabBottomAppActivity.onActivityResult keeps the result on the bus; the form hands it to the control
        SBundle result = ActivityResultBus.getInstance().getData(requestCode);
        // Fills the bundle the way onActivityResult would, then hands it to the control, which
        // stores and schedules the reminder.
        result.setResultCode(shadowOf(add).getResultCode());
        result.setData(shadowOf(add).getResultIntent());
        reminders.onActivityResult(result);

        // stored
        AlarmHelper helper = new AlarmHelper(app);
        List<AlarmRecord> stored = helper.getAllAlarms();
        // The helper is closed after reading, before a new helper is opened at the deletion step.
        helper.close();
        assertEquals(1, stored.size());
        AlarmRecord record = stored.get(0);
        assertEquals("Timesheet", record.getName());
        assertEquals(AlarmRecord.Type.ONE_SHOT, record.getType());
        assertTrue(record.isActive());

        // scheduled for tomorrow
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.peekNextScheduledAlarm();
        // The trigger time equals the stored start time, e.g. tomorrow's date at whatever time the
        // form sets.
        assertEquals(record.getStartTime().getTime(), scheduled.getTriggerAtMs());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(scheduled.getTriggerAtMs());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));

        // shown in the list
        list = (ListView) ((View) reminders).findViewById(R.id.reminders_list);
        assertEquals(1, list.getAdapter().getCount());
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("Timesheet", ((TextView) item.findViewById(R.id.reminder_name)).getText().toString());
        assertEquals("Send the hours of the week", ((TextView) item.findViewById(R.id.reminder_text)).getText().toString());

        // it goes off: the receiver starts StartAlarmService, which opens AlarmActivity
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WAKE_LOCK);
        // Takes the intent packed inside the scheduled PendingIntent and delivers it straight to a
        // new Receiver, as the alarm firing would.
        Intent alarmIntent = shadowOf(scheduled.operation).getSavedIntent();
        // WAKE_LOCK was granted just before this call.
        new NorranexAlarmManager.Receiver().onReceive(app, alarmIntent);
        // getNextStartedService removes the intent from the queue; it is non-null only if the
        // receiver started a service.
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull("the receiver starts StartAlarmService", serviceIntent);
        assertEquals(StartAlarmService.class.getName(), serviceIntent.getComponent().getClassName());
        StartAlarmService service = Robolectric.buildService(StartAlarmService.class, serviceIntent).create().get();
        // Robolectric does not run started services by itself, so onHandleIntent is called
        // directly.
        service.onHandleIntent(serviceIntent);
        Intent activityIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("StartAlarmService opens AlarmActivity", activityIntent);
        assertEquals(AlarmActivity.class.getName(), activityIntent.getComponent().getClassName());
        AlarmActivity ringing = Robolectric.buildActivity(AlarmActivity.class, activityIntent).setup().get();
        List<String> texts = new ArrayList<>();
        // Collects every TextView under the content view, so the check does not depend on the
        // alarm screen's ids.
        for (TextView text : ofType(collect(ringing.findViewById(android.R.id.content), new ArrayList<View>()), TextView.class)) {
            texts.add(text.getText().toString());
        }
        assertTrue(texts.toString(), texts.contains("Timesheet"));
        assertTrue(texts.toString(), texts.contains("Send the hours of the week"));

        // deleted from the list: gone from the store, its alarm cancelled
        item.findViewById(R.id.remove_button).performClick();
        // The row is gone from the adapter as soon as the click returns.
        assertEquals(0, list.getAdapter().getCount());
        helper = new AlarmHelper(app);
        assertEquals(0, helper.getAllAlarms().size());
        helper.close();
        // Cancelling the PendingIntent removes the alarm, so isCanceled on the scheduled one must
        // be true.
        assertTrue(shadowOf(scheduled.operation).isCanceled());
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists for the request code,
        // here the record's id.
        assertNull(PendingIntent.getBroadcast(app, record.getId().intValue(), alarmIntent, PendingIntent.FLAG_NO_CREATE));
    }

    /**
     * Runs the main looper's pending work once, without moving its clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds the view before its children (pre-order), so the order of the list follows the layout,
     * which the index picks above depend on.
     */
    private static List<View> collect(View view, List<View> out) {
        out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Keeps the views that are instances of the type, in their original order.
     */
    private static <T extends View> List<T> ofType(List<View> views, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (View view : views) {
            if (type.isInstance(view)) {
                out.add(type.cast(view));
            }
        }
        return out;
    }
}
