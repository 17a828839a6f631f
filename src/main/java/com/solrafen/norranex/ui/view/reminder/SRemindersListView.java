/*
 * Shows the stored alarm reminders as a list and lets the user open, delete, toggle or add them.
 * On creation and on every refresh or accepted result the view loads all alarms from AlarmHelper
 * and builds a fresh RemindersAdapter. Each row's ViewHolder forwards clicks, delete taps and
 * switch changes to an ItemListener, which writes the change to the database and to
 * NorranexAlarmManager and then updates the adapter. Editing and adding both start
 * AddAlarmActivity through ActivityResultBus, and the returned alarm comes back through
 * onActivityResult, matched by this view's control id.
 */
package com.solrafen.norranex.ui.view.reminder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.activityresultbus.ActivityResultBus;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.config.controls.NorranexFrame;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.orm.AlarmHelper;
import com.solrafen.norranex.database.orm.AlarmRecord;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.interfaces.SViewListener;
import com.solrafen.norranex.service.alarms.NorranexAlarmManager;
import com.solrafen.norranex.ui.CustomMenuItem;
import com.solrafen.norranex.ui.activities.AddAlarmActivity;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.SBundle;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.WaitActivityResult;
import com.solrafen.norranex.ui.view.WantToAppMenu;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SValue;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Acts as an SView control, so the host screen can refresh it, route activity results to it and
 * ask it for toolbar items.
 */
public class SRemindersListView extends FrameLayout implements Refreshable, SView, WaitActivityResult, WantToAppMenu {

    private static String TAG = SRemindersListView.class.getSimpleName();
    /**
     * Frame and control id are only filled in by createView; onActivityResult calls
     * getControlId().equals, so a view built directly with the constructor has a null id there.
     */
    private NorranexFrame frame;
    private String controlId;
    private ListView listView;
    /**
     * Shared helper for loading, updating and removing alarms from list actions; onActivityResult
     * opens and closes its own helper instead.
     */
    private AlarmHelper alarmHelper;

    public SRemindersListView(Context context) {
        super(context);
        init();
    }

    /**
     * Factory used to build the view from a configured control, copying its frame and control id.
     */
    public static SView createView(Context context, Control norranexButton) {
        SRemindersListView remindersList = new SRemindersListView(context);
        remindersList.setFrame(norranexButton.getFrame());
        remindersList.setControlId(norranexButton.getControlId());
        return remindersList;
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
    public SValue getValue() {
        return null;
    }

    @Override
    public void setValue(SValue value) {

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
    public void setSViewListener(SViewListener listener) {
    }

    @Override
    public boolean isViewEnabled() {
        return isEnabled();
    }

    @Override
    public void setViewEnabled(boolean isEnabled) {
        setEnabled(isEnabled);
    }

    @Override
    public void setVisible(boolean isVisible) {
        ViewUtils.setVisible(this, isVisible);
    }

    /**
     * Registers an SBundle tagged with this control id to get a request code, so the later result
     * can be matched back in onActivityResult. The context must be a TabBottomAppActivity,
     * otherwise the cast throws ClassCastException.
     */
    private void startAlarmActivity(Intent intent) {
        SBundle sBundle = new SBundle(getControlId());
        int requestCode = ActivityResultBus.getInstance().generateRequestCode(sBundle);
        TabBottomAppActivity activity = (TabBottomAppActivity) getContext();
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The layout is inflated into this frame before the list view is looked up, and the adapter is
     * built straight away, so the list is filled as soon as the view exists.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.reminders_list, this, true);
        listView = (ListView) findViewById(R.id.reminders_list);
        alarmHelper = new AlarmHelper(getContext());
        createAdapter();
    }

    /**
     * Replaces the whole adapter with one built from a fresh query. Init, refresh and
     * onActivityResult all call it. If the query throws SQLException, the old adapter stays in
     * place and only the stack trace is printed.
     */
    private void createAdapter() {
        try {
            List<AlarmRecord> alarms = alarmHelper.getAllAlarms();
            RemindersAdapter adapter = new RemindersAdapter(getContext(), R.layout.reminders_list, alarms);
            adapter.setItemsListener(new ItemListener() {
                @Override
                public void itemClicked(final int position, final AlarmRecord record) {
                    Intent startIntent = new Intent(getContext(), AddAlarmActivity.class);
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startIntent.putExtra("alarm", record);
                    startAlarmActivity(startIntent);
                }

                @Override
                public void itemDelete(int position, AlarmRecord record) {
                    // The record is removed from the database, then its scheduled alarm is
                    // cancelled, then the row is removed from the adapter. If the database removal
                    // fails, the later steps are skipped and the row stays.
                    try {
                        alarmHelper.removeAlarm(record);
                        NorranexAlarmManager.deactivateAlarm(getContext(), record);
                        ((RemindersAdapter) listView.getAdapter()).remove(record);
                    } catch (SQLException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void itemChanged(int position, AlarmRecord record) {
                    // The record was already changed in place by the row's switch, so saving it
                    // and rescheduling it is enough before the list is redrawn.
                    try {
                        alarmHelper.updateAlarm(record);
                        NorranexAlarmManager.updateAlarm(getContext(), record);
                        ((RemindersAdapter) listView.getAdapter()).notifyDataSetChanged();
                    } catch (SQLException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            });
            listView.setAdapter(adapter);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void refresh() {
        createAdapter();
    }

    @Override
    public boolean onActivityResult(SBundle sbundle) {
        // Only results whose bundle carries this view's control id are handled, and only when the
        // activity returned RESULT_OK.
        if (getControlId().equals(sbundle.getControlId())) {
            if (sbundle.getResultCode() == Activity.RESULT_OK) {
                AlarmRecord alarm = (AlarmRecord) sbundle.getData().getSerializableExtra("alarm");
                AlarmHelper helper = new AlarmHelper(getContext());
                try {
                    // Replaces the alarm by cancelling its schedule, deleting it and inserting it
                    // again, then scheduling it anew. This path serves both new and edited alarms.
                    // The helper is closed in finally whether or not a step throws.
                    NorranexAlarmManager.deactivateAlarm(getContext(), alarm);
                    helper.removeAlarm(alarm);
                    helper.add(alarm);
                    NorranexAlarmManager.activateAlarm(getContext(), alarm);
                } catch (SQLException e) {
                    Log.e(TAG, "Errror", e);
                } finally {
                    helper.close();
                }
                // Rebuilds the list even if a step failed, so it shows whatever the database now
                // holds.
                createAdapter();
            }
        }

        // The method returns false in every case, including when it has handled the result.
        return false;
    }

    @Override
    public List<CustomMenuItem> getCustomMenuItem() {
        CustomMenuItem addItem = new CustomMenuItem();
        addItem.action = new Runnable() {
            @Override
            public void run() {
                Intent startIntent = new Intent(getContext(), AddAlarmActivity.class);
                startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startAlarmActivity(startIntent);
            }
        };
        addItem.title = "";
        addItem.icon = ContextCompat.getDrawable(getContext(), R.drawable.ic_plus);
        return Collections.singletonList(addItem);
    }

    /**
     * Holds the widgets of one inflated row so that recycled rows need no new lookups. Theme
     * colors are applied once, when the row is first created.
     */
    private static class ViewHolder {
        private ViewGroup itemView;
        private TextView reminderName;
        private TextView reminderText;
        private TextView reminderDate;
        private Switch enabler;
        private ImageButton deleteButton;

        private ItemListener itemListener;

        public ViewHolder(View itemView, ItemListener itemListener) {

            this.itemView = (ViewGroup) itemView;
            this.itemListener = itemListener;
            reminderName = (TextView) itemView.findViewById(R.id.reminder_name);
            reminderText = (TextView) itemView.findViewById(R.id.reminder_text);
            reminderDate = (TextView) itemView.findViewById(R.id.reminder_date);
            enabler = (Switch) itemView.findViewById(R.id.reminder_enabler);
            deleteButton = (ImageButton) itemView.findViewById(R.id.remove_button);

            AppTheme appTheme = NorranexApplication.getAppTheme();
            reminderName.setTextColor(appTheme.getListHeaderColor());
            reminderText.setTextColor(appTheme.getListTextColor());
            reminderDate.setTextColor(appTheme.getListTextColor());
            enabler.setTextColor(appTheme.getListHeaderColor());
            // MULTIPLY tints the delete icon with the list header color.
            deleteButton.setColorFilter(new PorterDuffColorFilter(appTheme.getListHeaderColor(), PorterDuff.Mode.MULTIPLY));
        }

        /**
         * viewType decides the background: 0 uses the normal list color and 1 the alternate one,
         * which gives striped rows.
         */
        public void bind(final int position, final AlarmRecord alarmRecord, int viewType) {
            reminderText.setText(alarmRecord.getDescription());
            reminderName.setText(alarmRecord.getName());
            // Detaches the previous listener before setChecked. On a recycled row the old listener
            // would otherwise fire itemChanged for the record that row showed before.
            enabler.setOnCheckedChangeListener(null);
            enabler.setChecked(alarmRecord.isActive());
            // ALARM records show a time plus their day ranges; ONE_SHOT and REPEATBLE records show
            // a full date and time. Any other type leaves the previous text on a recycled row.
            switch (alarmRecord.getType()) {
                case ALARM:
                    String dayNames = getDaysString(alarmRecord);
                    reminderDate.setText(DateTimeUtils.formatDateToLocalString(alarmRecord.getStartTime(), DataType.TIME)+" "+dayNames);
                    break;
                case ONE_SHOT:
                case REPEATBLE:
                    reminderDate.setText(DateTimeUtils.formatDateToLocalString(alarmRecord.getStartTime(), DataType.DATETIME));
                    break;
            }
            if (viewType == 0) {
                itemView.setBackgroundColor(NorranexApplication.getAppTheme().getListBackgroundColor());
            } else {
                itemView.setBackgroundColor(NorranexApplication.getAppTheme().getListAltBackgroundColor());
            }
            // Listeners are set on every bind so they capture this row's current position and
            // record, not those from an earlier use of the view.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemListener != null) {
                        itemListener.itemDelete(position, alarmRecord);
                    }
                }
            });
            enabler.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    alarmRecord.setActive(isChecked);
                    if (itemListener != null) {
                        itemListener.itemChanged(position, alarmRecord);
                    }
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the delete and switch handlers, this one does not check itemListener
                    // for null.
                    itemListener.itemClicked(position, alarmRecord);
                }
            });
        }

        // Builds a label of active days, collapsing consecutive days into ranges
        private String getDaysString(AlarmRecord alarmRecord) {
            // Each active day value is used as an index into DateTimeUtils.dayShortNames.
            if (alarmRecord.getActiveDays().isEmpty()) {
                return "";
            }
            boolean daysState[] = new boolean[DateTimeUtils.dayShortNames.size()];
            Arrays.fill(daysState, false);
            for (Integer index : alarmRecord.getActiveDays()) {
                daysState[index] = true;
            }
            ArrayList<String> daysStrings = new ArrayList<>();

            // The inner loop finds the next run of active days: startI is the run's first index
            // and endI is one past its last. The outer i++ then skips the inactive day that ended
            // the run. For example, with 7 names and active days {0,1,2,4}, it finds the run 0..2
            // (endI 3, diff 2), written as "name0 - name2", and then the run 4..4 (diff 0),
            // written as name 4 alone.
            for (int i=0;i<daysState.length;i++) {
                // endI keeps the array length when a run reaches the last day.
                int startI = -1, endI = daysState.length;
                while(i<daysState.length) {
                    if (daysState[i]) {
                        if (startI<0) {
                            startI = i;
                        }
                        i++;
                    } else if (startI<0){
                        i++;
                    } else {
                        endI = i;
                        break;
                    }
                }
                // No active day was found in the rest of the array, so no runs remain.
                if (startI<0) {
                    break;
                }
                String startName = DateTimeUtils.dayShortNames.get(startI);
                String endName = DateTimeUtils.dayShortNames.get(endI-1);
                int diff = endI - startI - 1;
                if (diff == 0)  {
                    daysStrings.add(startName);
                } else if (diff == 1) {
                    daysStrings.add(startName+", "+endName);
                } else {
                    daysStrings.add(startName + " - " + endName);
                }
            }

            return Joiner.on(", ").join(daysStrings);
        }
    }

    /**
     * Callbacks from a row to the list view, each passing the row position and its record.
     */
    interface ItemListener {
        void itemClicked(int position, AlarmRecord record);

        void itemDelete(int position, AlarmRecord record);

        void itemChanged(int position, AlarmRecord record);
    }

    /**
     * Uses its own getView, so rows are inflated from reminders_list_item, not from the resource
     * given to the constructor.
     */
    private static class RemindersAdapter extends ArrayAdapter<AlarmRecord> {

        private LayoutInflater inflater;

        private ItemListener itemsListener;

        public RemindersAdapter(Context context, int resource, List<AlarmRecord> objects) {
            super(context, resource, objects);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Must be set before rows are built, because each ViewHolder captures the listener when it
         * is created.
         */
        public void setItemsListener(ItemListener itemsListener) {
            this.itemsListener = itemsListener;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Even positions get view type 0 and odd positions type 1, so recycled views keep
            // matching the stripe color.
            return position % 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated and tagged with its holder. A recycled row gets its holder
            // back from the tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.reminders_list_item, parent, false);
                viewHolder = new ViewHolder(convertView, itemsListener);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            AlarmRecord item = getItem(position);

            viewHolder.bind(position, item, getItemViewType(position));
            return viewHolder.itemView;
        }
    }


}
