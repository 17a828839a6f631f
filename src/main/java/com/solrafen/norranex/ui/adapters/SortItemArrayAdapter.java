/*
 * Binds SortOption entries to rows with a checkbox carrying the localized field name and a toggle
 * for ASC or DESC. The listeners write each change straight back into sortOptionList, and
 * unchecked rows are dimmed together with their toggle. Picking a sort direction also checks the
 * field. onDrop reorders the same list by moving one element, and getSortOptionList hands that
 * list back, so it reflects every edit made in the rows.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.ui.view.draganddrop.DropListener;
import com.solrafen.norranex.ui.view.draganddrop.RemoveListener;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;

public class SortItemArrayAdapter extends ArrayAdapter<SortOption> implements DropListener, RemoveListener {
    private static final String TAG = SortItemArrayAdapter.class.getName();
    private Context context = null;
    private ArrayList<SortOption> sortOptionList = null;
    private DataSource dataSource = null;
    private Config config = null;
    private AdvancedControl advancedControl;

    public SortItemArrayAdapter(Context context, DataSource ds, ArrayList<SortOption> values,
                                AdvancedControl advancedControl) {
        super(context, R.layout.sort_item_layout, values);
        this.context = context;
        this.dataSource = ds;
        this.advancedControl = advancedControl;
        this.config = NorranexApplication.getConfig();

        // Keeps the caller's list reference, so the listeners and onDrop change the very list the
        // caller passed in and the adapter displays.
        this.sortOptionList = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Stays null, and is returned as null, if any step below throws; the exception is only
        // logged.
        View rowView = null;

        try {
            final Typeface appTypeFace = StylingUtils.getAppTypeFace();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A fresh row is inflated on every call and convertView is not reused.
            rowView = inflater.inflate(R.layout.sort_item_layout, parent, false);

            SortOption sortOption = sortOptionList.get(position);

            final CheckBox fieldCheckBox = (CheckBox)rowView.findViewById(R.id.sort_item_field);
            fieldCheckBox.setTypeface(appTypeFace);
            fieldCheckBox.setTag(position);
            // Resolves the option's field id through the data source, then asks the control for
            // the localized field name.
            String fieldName = advancedControl.getLocalizedFieldName(dataSource.getFieldById(sortOption.getFieldId()));
            fieldCheckBox.setText(fieldName);
            // Size in pixels is the configured text size times the scale, e.g. 16 at scale 1.5
            // gives 24 px.
            fieldCheckBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(config.getInitTextSize() * config.getScale()));
            fieldCheckBox.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());
            fieldCheckBox.setChecked(sortOption.isChecked());
            fieldCheckBox.setAlpha(fieldCheckBox.isChecked() ? 1f : 0.27450982f);

            final ToggleButton sortTypeBtn = (ToggleButton)rowView.findViewById(R.id.sort_item_order);
            sortTypeBtn.setTypeface(appTypeFace);
            sortTypeBtn.setTag(position);
            sortTypeBtn.setTextOn(Utils.getLocalString("sortByAsc", "ASC"));
            sortTypeBtn.setTextOff(Utils.getLocalString("sortByDesc", "DESC"));
            // Only the exact string "ASC" shows as checked; any other value shows the DESC state.
            sortTypeBtn.setChecked(sortOption.getSortType().equals("ASC"));
            sortTypeBtn.setAlpha(fieldCheckBox.isChecked() ? 1f : 0.27450982f);

            // Listeners are attached after the initial setChecked calls, so loading the saved
            // state does not fire them or write back to the list.
            sortTypeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = Integer.parseInt(buttonView.getTag().toString());
                    // Choosing a direction also enables the field. Checking the box fires its own
                    // listener, which marks the option checked and restores full opacity.
                    fieldCheckBox.setChecked(true);
                    sortOptionList.get(pos).setSortType(isChecked ? "ASC" : "DESC");
                }
            });

            fieldCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The position comes from the tag set at bind time.
                    int pos = Integer.parseInt(buttonView.getTag().toString());
                    sortOptionList.get(pos).setChecked(isChecked);

                    fieldCheckBox.setAlpha(isChecked ? 1f : 0.27450982f);
                    sortTypeBtn.setAlpha(isChecked ? 1f : 0.27450982f);
                }
            });

        } catch (Exception exc) {
            Log.e(TAG, "On SortItemArrayAdapter(GetView):", exc);
        }
        return rowView;
    }

    public ArrayList<SortOption> getSortOptionList() {
        return sortOptionList;
    }

    @Override
    public void onDrop(int from, int to) {
        // Removes, then inserts at to, which counts positions in the shortened list. For example
        // [A,B,C] with from 0 and to 2 becomes [B,C,A]. No redraw is requested here.
        SortOption temp = sortOptionList.get(from);
        sortOptionList.remove(from);
        sortOptionList.add(to, temp);
    }
}
