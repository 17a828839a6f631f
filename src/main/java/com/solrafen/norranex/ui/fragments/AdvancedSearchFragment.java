/*
 * Shows a dialog where the user builds an advanced search over the searchable fields of one
 * control's data source. onCreate finds the control from the "guid" argument and builds a map of
 * WhereItem objects keyed by field id. onStart then rebuilds the rows from that map, each time
 * through generateLayout. Spinner, text and dialog listeners write conditions, AND/OR comparators
 * and values back into those same items, so the map is the single state that every view shares.
 * Search checks the items, hands the complete ones to the control and calls the optional
 * Refreshable; location values arrive through onActivityResult.
 */
package com.solrafen.norranex.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.AdvancedControlBase;
import com.solrafen.norranex.config.controls.DataType;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.interfaces.Refreshable;
import com.solrafen.norranex.ui.activities.LocationInActivity;
import com.solrafen.norranex.ui.adapters.AdvancedSearchSpinnerAdapter;
import com.solrafen.norranex.ui.listeners.SearchValueChangeListener;
import com.solrafen.norranex.ui.view.SDateInputView;
import com.solrafen.norranex.ui.view.SEditTextView;
import com.solrafen.norranex.ui.view.SLocationInputView;
import com.solrafen.norranex.ui.view.styled.SSpinnerAdapter;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SCalendarValue;
import com.solrafen.norranex.values.SLocationValue;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Must be created with an arguments bundle holding "guid". Call setRefreshable before showing it
 * if the caller needs to react to a finished search.
 */
public class AdvancedSearchFragment extends DialogFragment {

    /**
     * Log tag for the exceptions caught while building the layout, on the Search button and in the
     * location click handler.
     */
    public static final String TAG = AdvancedSearchFragment.class.getSimpleName();

    /**
     * True only when onCreate restored state from a bundle; onActivityResult uses it to decide
     * whether to rebuild the rows.
     */
    private boolean fromSavedState = false;

    /**
     * Read again from the application on every onStart, before the layout is built, because
     * createLocationInput copies it into each location item.
     */
    private String distanceUnit;

    /**
     * Field id of the location item whose picker was opened last. It is saved and restored so that
     * onActivityResult updates the right item even after the fragment is recreated.
     */
    private String imageItemId;

    /**
     * One WhereItem per field id. Its insertion order decides the order of the list given to the
     * control on Search. Clear replaces the whole map.
     */
    private Map<String, WhereItem> searchQueryItemMap;

    private Config config;

    /**
     * Resolved from the config by the "guid" argument; it supplies the starting items and receives
     * the result of Search or Clear.
     */
    private AdvancedControlBase advancedControl;

    private DataSource dataSource;

    /**
     * Looked up inside generateLayout, so it stays null until the first build; onStart checks for
     * that before clearing it.
     */
    private LinearLayout mainVerticalLayout;

    /**
     * The three buttons are found in onCreateView, but their texts and click handlers are set
     * again on every generateLayout call.
     */
    private Button buttonCancel;

    private Button buttonClear;

    private Button buttonSearch;

    /**
     * Used to turn the dp sizes of margins and input views into pixels.
     */
    private DisplayMetrics displayMetrics;

    /**
     * Root of the inflated layout; generateLayout looks up its container here, so it can only run
     * after onCreateView.
     */
    private View view;

    /**
     * Optional; when set, it is refreshed after a successful Search and before the dialog closes.
     */
    private Refreshable refreshable;

    /**
     * Every condition array starts with DEFAULT_VALUE, which means no condition on this field. It
     * hides the value inputs, and the Search button does not ask for such an item to be complete.
     */
    private static final AdvancedSearchCondition[] ARRAY_TEXT_SPINNER = new AdvancedSearchCondition[]
            {
                    AdvancedSearchCondition.DEFAULT_VALUE,
                    AdvancedSearchCondition.EQUALS,
                    AdvancedSearchCondition.NOT_EQUALS,
                    AdvancedSearchCondition.CONTAINS,
                    AdvancedSearchCondition.DOES_NOT_CONTAIN
            };

    /**
     * Shared by numeric and date/time fields. It is the only array holding RANGE, the one
     * condition that shows the second "to" box.
     */
    private static final AdvancedSearchCondition[] ARRAY_TIME_NUMBER_SPINNER = new AdvancedSearchCondition[]
            {
                    AdvancedSearchCondition.DEFAULT_VALUE,
                    AdvancedSearchCondition.EQUALS,
                    AdvancedSearchCondition.NOT_EQUALS,
                    AdvancedSearchCondition.GREATER,
                    AdvancedSearchCondition.LESS,
                    AdvancedSearchCondition.GREATER_OR_EQUAL,
                    AdvancedSearchCondition.LESS_OR_EQUAL,
                    AdvancedSearchCondition.RANGE
            };

    /**
     * Location fields offer only distance conditions; they use a distance box plus a map view
     * instead of a plain value box.
     */
    private static final AdvancedSearchCondition[] ARRAY_LOCATION_SPINNER = new AdvancedSearchCondition[]
            {
                    AdvancedSearchCondition.DEFAULT_VALUE,
                    AdvancedSearchCondition.BEYOND_X_MILES,
                    AdvancedSearchCondition.WITHIN_X_MILES
            };

    /**
     * Boolean and enum fields take their value from a chooser dialog, so only equality conditions
     * are offered.
     */
    private static final AdvancedSearchCondition[] ARRAY_BOOLEAN_SPINNER = new AdvancedSearchCondition[]
            {
                    AdvancedSearchCondition.DEFAULT_VALUE,
                    AdvancedSearchCondition.EQUALS,
                    AdvancedSearchCondition.NOT_EQUALS
            };

    private static final AdvancedSearchCondition[] ARRAY_ENUM_SPINNER = new AdvancedSearchCondition[]
            {
                    AdvancedSearchCondition.DEFAULT_VALUE,
                    AdvancedSearchCondition.EQUALS,
                    AdvancedSearchCondition.NOT_EQUALS
            };

    /**
     * The platform recreates fragments through a public no-argument constructor, so all input must
     * come from the arguments bundle or the saved state.
     */
    public AdvancedSearchFragment() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The copy is a LinkedHashMap, which keeps field order and is also a HashMap, so the
        // HashMap cast on restore in onCreate holds. The key must match the one read there exactly
        // as spelled.
        LinkedHashMap<String, WhereItem> serializationCopy = new LinkedHashMap<>(searchQueryItemMap);
        outState.putSerializable("search-query-tems-map", serializationCopy);
        // Saved so that a location result arriving after recreation can still find the item it
        // belongs to.
        outState.putString("image-item-id", imageItemId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        config = NorranexApplication.getConfig();
        displayMetrics = getResources().getDisplayMetrics();

        // getArguments() must not be null and must hold the control's id under "guid"; without the
        // bundle this line throws.
        String guid = getArguments().getString("guid");
        // The control found must be an AdvancedControlBase, or the cast fails.
        this.advancedControl = (AdvancedControlBase) config.getControlById(guid);
        dataSource = config.getDataSourceById(advancedControl.getDataSourceId());

        // On recreation the edited, unsaved items come from the bundle instead of being rebuilt
        // from the control, so edits survive rotation.
        if (savedInstanceState != null) {
            fromSavedState = true;
            searchQueryItemMap = (HashMap<String, WhereItem>) savedInstanceState.getSerializable("search-query-tems-map");
            this.imageItemId = savedInstanceState.getString("image-item-id", "");
        } else if (searchQueryItemMap == null) { // keep current values if it was set
            searchQueryItemMap = initQueryItemMap(this.advancedControl, dataSource);
        }
    }

    /**
     * Puts the control's existing items first, in their order, keyed by their field id; a later
     * item with the same id replaces an earlier one. Then it adds a fresh WhereItem for each
     * searchable field still missing. Example: stored items for B, searchable fields A, B, C gives
     * map order B, A, C, with B keeping its condition and values. A null stored list yields only
     * fresh items.
     */
    private Map<String, WhereItem> initQueryItemMap(AdvancedControl advancedControl,
                                                    DataSource dataSource) {
        Map<String, WhereItem> searchQueryItemMap = new LinkedHashMap<>();
        List<WhereItem> searchQueryItems = advancedControl.getAdvancedSearchWhereItems();
        if (searchQueryItems != null) {
            for (WhereItem item : searchQueryItems) {
                searchQueryItemMap.put(item.getField().getId(), item);
            }
        }
        // Makes sure that generateLayout finds an item for every searchable field id.
        for (DataField field : dataSource.getSearchableFields()) {
            if (searchQueryItemMap.get(field.getId()) == null) {
                searchQueryItemMap.put(field.getId(), new WhereItem(field));
            }
        }
        return searchQueryItemMap;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated without attaching; the dialog adds it as its content later.
        view = inflater.inflate(R.layout.advanced_search, container, false);
        view.setBackgroundColor(NorranexApplication.getAppTheme().getBackgroundColor());
        view.findViewById(R.id.header).setBackgroundColor(NorranexApplication.getAppTheme().getNavBarColor());
        buttonCancel = (Button) view.findViewById(R.id.cancel);
        buttonClear = (Button) view.findViewById(R.id.clear);
        buttonSearch = (Button) view.findViewById(R.id.search);
        // Removing the title has to be requested before the dialog window gets its content, so it
        // is done here and not after the view is shown.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing first keeps rows from being added twice when the fragment is started again.
        if (this.mainVerticalLayout != null) {
            this.mainVerticalLayout.removeAllViews();
        }
        // Must be read before generateLayout, which stores it in the location items.
        this.distanceUnit = NorranexApplication.getInstance().getDistanceUnits();
        generateLayout();
    }

    /**
     * Builds the condition choices and one free-text box for text and address fields. The box is
     * filled from the item's "single" value and hidden while the condition is DEFAULT_VALUE.
     */
    private void createTextInput(Spinner spinner, WhereItem item, RelativeLayout fieldValueLayout) {
        ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter
                (getActivity(),
                        android.R.layout.simple_spinner_item,
                        ARRAY_TEXT_SPINNER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Selects the item's current condition by its index in the text array; for example
        // CONTAINS is index 3.
        spinner.setSelection(adapter.getPosition(item.getCondition()));

        SEditTextView valueTxt = new SEditTextView(getActivity(), "defaultInputTheme");
        valueTxt.setTypeface(StylingUtils.getAppTypeFace());
        valueTxt.setRequired(true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        valueTxt.setLayoutParams(params);
        valueTxt.setInputType(InputType.TYPE_CLASS_TEXT);
        valueTxt.setText(item.getQueryVarValue("single"));
        valueTxt.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item
                .getCondition()) ? View.GONE : View.VISIBLE);
        // The change listener is bound to the same item and "single" key the box was filled from,
        // so typing goes back to that item.
        valueTxt.addTextChangedListener(new SearchValueChangeListener(item,
                "single"));
        fieldValueLayout.addView(valueTxt);
        // The spinner listener shows or hides the box as the condition changes, and records the
        // new condition on the item.
        spinner.setOnItemSelectedListener(
                new AdvancedSearchSpinnerSelectItem(item, valueTxt));
    }

    /**
     * Builds two numeric boxes, a value box and a "to" box stacked below it for RANGE. They read
     * and write the item's "single" and "to" values.
     */
    private void createNumberInput(Spinner spinner, WhereItem item, RelativeLayout fieldValueLayout) {
        ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter
                (getActivity(), android.R.layout.simple_spinner_item, ARRAY_TIME_NUMBER_SPINNER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        SEditTextView valueTxt = new SEditTextView(getActivity(), "defaultInputTheme");
        valueTxt.setRequired(true);
        // RelativeLayout rules refer to siblings by id, so the first box gets an id here for the
        // "to" box to be placed below it.
        valueTxt.setId(Calendar.getInstance().get(Calendar.MILLISECOND));
        valueTxt.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        valueTxt.setLayoutParams(editTextParams);
        fieldValueLayout.addView(valueTxt);

        SEditTextView valueToTxt = new SEditTextView(getActivity(), "defaultInputTheme");
        valueToTxt.setRequired(true);
        valueToTxt.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams valueToParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        valueToParams.addRule(RelativeLayout.BELOW, valueTxt.getId());
        valueToTxt.setLayoutParams(valueToParams);
        fieldValueLayout.addView(valueToTxt);

        valueTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
        valueToTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
        valueTxt.setText(item.getQueryVarValue("single"));
        valueToTxt.setText(item.getQueryVarValue("to"));
        // Trace for visibility: DEFAULT_VALUE hides both boxes; GREATER shows both, then the next
        // check hides "to"; RANGE leaves both visible.
        valueTxt.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item
                .getCondition()) ? View.GONE : View.VISIBLE);
        valueToTxt.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item
                .getCondition()) ? View.GONE : View.VISIBLE);
        valueTxt.addTextChangedListener(new SearchValueChangeListener(item,
                "single"));
        valueToTxt.addTextChangedListener(new SearchValueChangeListener(item, "to"));
        if (!AdvancedSearchCondition.RANGE.equals(item.getCondition())) valueToTxt.setVisibility(View.GONE);
        // Selection is set after both boxes exist and their visibility is settled.
        spinner.setSelection(adapter.getPosition(item.getCondition()));
        // The three-argument listener keeps both boxes in step with later condition changes.
        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item,
                valueTxt, valueToTxt));

    }

    /**
     * Same two-box pattern as the numeric input, but with date/time pickers whose kind follows
     * dateType ("datetime", "date" or "time").
     */
    private void createDateInput(Spinner spinner, WhereItem item,
                                 RelativeLayout fieldValueLayout, String dateType) {
        ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter
                (getActivity(), android.R.layout.simple_spinner_item, ARRAY_TIME_NUMBER_SPINNER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        // 5 dp in pixels; at a density of 2.0 this gives 10 px on each side.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);

        SDateInputView valueTxt = new SDateInputView(getActivity(), "defaultInputTheme");
        valueTxt.setRequired(true);
        valueTxt.setBackgroundResource(android.R.drawable.edit_text);
        valueTxt.setId(Calendar.getInstance().get(Calendar.MILLISECOND));
        valueTxt.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        editTextParams.setMargins(margin, margin, margin, margin);
        valueTxt.setLayoutParams(editTextParams);
        fieldValueLayout.addView(valueTxt);

        SDateInputView valueToTxt = new SDateInputView(getActivity(),  "defaultInputTheme");
        valueToTxt.setRequired(true);
        valueToTxt.setBackgroundResource(android.R.drawable.edit_text);
        valueToTxt.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams valueToParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        valueToParams.addRule(RelativeLayout.BELOW, valueTxt.getId());
        valueToParams.setMargins(margin, margin, margin, margin);
        valueToTxt.setLayoutParams(valueToParams);
        fieldValueLayout.addView(valueToTxt);

        // The boxes cannot be typed into. Making them non-focusable lets a tap go straight to the
        // click handler that opens the picker.
        valueTxt.setInputType(InputType.TYPE_NULL);
        valueToTxt.setInputType(InputType.TYPE_NULL);

        valueTxt.setFocusable(false);
        valueToTxt.setFocusable(false);
        // These calls reset each box to an empty value in the right format. They must come before
        // the stored values are applied below, or the parsed dates would be wiped.
        createDateTimeOnClickListener(valueTxt, dateType);
        createDateTimeOnClickListener(valueToTxt, dateType);
        String variable = item.getQueryVarValue("single");
        String fieldType = item.getField().getFieldType();

        // A missing value is parsed as an empty string. When parsing gives null, the box stays
        // empty.
        if (variable == null) {
            variable = StringUtils.EMPTY;
        }
        // The parse uses the field's type, so a "date" field reads the stored text as a date.
        Calendar calendar = DateTimeUtils.parseLocalDateTime(fieldType, variable);
        if (calendar != null) {
            SCalendarValue value = valueTxt.getValue();
            value.setEmpty(false);
            value.setCalendar(calendar);
            valueTxt.setValue(value);
        }

        String toVariable = item.getQueryVarValue("to");
        String toFieldType = item.getField().getFieldType();

        if (toVariable == null) {
            toVariable = StringUtils.EMPTY;
        }
        // Same restore for the "to" box, from the item's "to" value.
        calendar = DateTimeUtils.parseLocalDateTime(toFieldType, toVariable);
        if (calendar != null) {
            SCalendarValue value = valueToTxt.getValue();
            value.setEmpty(false);
            value.setCalendar(calendar);
            valueToTxt.setValue(value);

        }

        // Change listeners are attached only after the stored dates have been put in place.
        valueTxt.addTextChangedListener(new SearchValueChangeListener(item,
                "single"));
        valueToTxt.addTextChangedListener(new SearchValueChangeListener(item, "to"));
        valueTxt.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item
                .getCondition()) ? View.GONE : View.VISIBLE);
        valueToTxt.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item
                .getCondition()) ? View.GONE : View.VISIBLE);
        // The "to" picker stays hidden unless the condition is RANGE, even when the first picker
        // is shown.
        if (!AdvancedSearchCondition.RANGE.equals(item.getCondition())) valueToTxt.setVisibility
                (View.GONE);
        spinner.setSelection(adapter.getPosition(item.getCondition()));
        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item,
                valueTxt, valueToTxt));
    }

    /**
     * Builds a numeric distance box and a map view to its right. They read and write the item's
     * "distance" and "location" values.
     */
    private void createLocationInput(Spinner spinner, WhereItem item,
                                     RelativeLayout fieldValueLayout) {
        ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter
                (getActivity(),
                        android.R.layout.simple_spinner_item, ARRAY_LOCATION_SPINNER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);

        SEditTextView valueTxt = new SEditTextView(getActivity(), "defaultInputTheme");
        valueTxt.setRequired(true);
        valueTxt.setId(Calendar.getInstance().get(Calendar.MILLISECOND));
        valueTxt.setTypeface(StylingUtils.getAppTypeFace());
        // The distance box is 100 dp wide; at a density of 2.0 that is 200 px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, displayMetrics);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
        RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        editTextParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        editTextParams.topMargin = margin;
        editTextParams.rightMargin = margin;
        valueTxt.setLayoutParams(editTextParams);
        valueTxt.setInputType(InputType.TYPE_CLASS_NUMBER);
        fieldValueLayout.addView(valueTxt);
        valueTxt.setText(item.getQueryVarValue("distance"));
        valueTxt.addTextChangedListener(new SearchValueChangeListener(item, "distance"));

        // The current unit is written into the item on every build, so a changed unit setting
        // applies the next time the dialog starts.
        item.setQueryVarValue("distanceUnit", distanceUnit);
        SLocationInputView location = new SLocationInputView(getActivity());
        location.setRequired(true);

        // The map view is 150 by 200 dp and placed right of the distance box, which is why that
        // box needed an id.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, displayMetrics);
        width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, displayMetrics);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(width, height);
        imageParams.addRule(RelativeLayout.RIGHT_OF, valueTxt.getId());
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        imageParams.topMargin = margin;
        location.setLayoutParams(imageParams);
        fieldValueLayout.addView(location);
        // The click listener keeps the field id, not the view, so the result can be matched to the
        // item later.
        location.setOnClickListener(new LocationViewListener(item.getField().getId()));

        // Only latitude and longitude are copied from the stored "location" text into a fresh
        // value; without a stored location the map view shows an empty value.
        SLocationValue locationValue = SLocationValue.createEmpty();

        if (!StringUtils.isEmpty(item.getQueryVarValue("location"))) {
            SLocationValue fieldLocation = LocationUtils.parseLocation(item.getQueryVarValue("location"), null);
            double lat = fieldLocation.getLatitude(), lng = fieldLocation.getLongitude();
            locationValue.setLatitude(lat);
            locationValue.setLongitude(lng);
            locationValue.setEmpty(false);
        }
        location.setValue(locationValue);

        // Both the distance box and the map view are hidden under DEFAULT_VALUE.
        valueTxt.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item
                .getCondition()) ? View.GONE : View.VISIBLE);
        location.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item
                .getCondition()) ? View.GONE : View.VISIBLE);
        spinner.setSelection(adapter.getPosition(item.getCondition()));
        // This constructor keeps the map view in step with condition changes; there is no "to" box
        // here.
        spinner.setOnItemSelectedListener(new AdvancedSearchSpinnerSelectItem(item,
                valueTxt, location));
    }

    /**
     * Builds one read-only box whose text is picked from a true/false dialog and stored under the
     * item's "single" value.
     */
    private void createBooleanInput(Spinner spinner, WhereItem item,
                                    RelativeLayout fieldValueLayout) {
        ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter
                (getActivity(),
                        android.R.layout.simple_spinner_item, ARRAY_BOOLEAN_SPINNER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getPosition(item.getCondition()));
        SEditTextView valueTxt = new SEditTextView(getActivity(), "defaultInputTheme");
        valueTxt.setRequired(true);
        valueTxt.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        valueTxt.setLayoutParams(editTextParams);
        // No keyboard input; the text changes only through connectBooleanOnClickListener.
        valueTxt.setInputType(InputType.TYPE_NULL);
        valueTxt.setFocusable(false);
        fieldValueLayout.addView(valueTxt);
        valueTxt.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item
                .getCondition()) ? View.GONE : View.VISIBLE);
        valueTxt.setText(item.getQueryVarValue("single"));
        valueTxt.addTextChangedListener(new SearchValueChangeListener(item,
                "single"));
        spinner.setOnItemSelectedListener(
                new AdvancedSearchSpinnerSelectItem(item, valueTxt));
        connectBooleanOnClickListener(valueTxt);

    }

    /**
     * Like the boolean input, but the chooser lists the field's enum values.
     */
    private void createEnumInput(DataField field, Spinner spinner, WhereItem item,
                                 RelativeLayout fieldValueLayout) {
        ArrayAdapter<AdvancedSearchCondition> adapter = new AdvancedSearchSpinnerAdapter
                (getActivity(),
                        android.R.layout.simple_spinner_item, ARRAY_ENUM_SPINNER);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(adapter.getPosition(item.getCondition()));
        SEditTextView valueTxt = new SEditTextView(getActivity(), "defaultInputTheme");
        valueTxt.setRequired(true);
        valueTxt.setTypeface(StylingUtils.getAppTypeFace());
        RelativeLayout.LayoutParams editTextParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        valueTxt.setLayoutParams(editTextParams);
        valueTxt.setInputType(InputType.TYPE_NULL);
        valueTxt.setFocusable(false);
        fieldValueLayout.addView(valueTxt);
        valueTxt.setVisibility(AdvancedSearchCondition.DEFAULT_VALUE.equals(item
                .getCondition()) ? View.GONE : View.VISIBLE);
        valueTxt.setText(item.getQueryVarValue("single"));
        valueTxt.addTextChangedListener(new SearchValueChangeListener(item,
                "single"));
        spinner.setOnItemSelectedListener(
                new AdvancedSearchSpinnerSelectItem(item, valueTxt));
        // The field is passed along so the dialog can read its enum values when clicked.
        connectEnumOnClickListener(field, valueTxt);

    }

    /**
     * Builds every field row from searchQueryItemMap and sets up the three buttons. Any exception
     * is logged and the rest of the build is skipped, leaving a partly built dialog.
     */
    private void generateLayout() {
        Typeface appTypeFace = StylingUtils.getAppTypeFace();
        try {
            mainVerticalLayout = (LinearLayout) view.findViewById(R.id.search_item_layout);
            mainVerticalLayout.setGravity(Gravity.CENTER_HORIZONTAL);
            // Base text size for the field labels, scaled per label below.
            float initTextSize = config.getInitTextSize();

            Iterator<DataField> iterator = dataSource.getSearchableFields().iterator();


            // The iterator is used instead of a for-each loop because hasNext() is checked inside
            // the body to decide whether a comparator row follows.
            while (iterator.hasNext()) {
                DataField field = iterator.next();
                // The map built by initQueryItemMap holds an item for every searchable field id.
                WhereItem item = searchQueryItemMap.get(field.getId());
                RelativeLayout fieldConditionLayout = new RelativeLayout(getActivity());
                fieldConditionLayout.setLayoutParams(new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT));

                TextView txt = new TextView(getActivity());
                txt.setTypeface(appTypeFace);
                txt.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());
                txt.setText(advancedControl.getLocalizedFieldName(field) + ":");
                // Size in pixels is the base size times the config scale; for example 16 × 1.5
                // gives 24 px.
                txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (initTextSize * config.getScale()));
                txt.setTextColor(NorranexApplication.getAppTheme().getForegroundColor());

                RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                txtParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                txtParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                txt.setLayoutParams(txtParams);
                fieldConditionLayout.addView(txt);

                // The spinner gets its adapter later, from the create method chosen by field type.
                Spinner conditionSpinner = new Spinner(getActivity());
                RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams
                        (RelativeLayout.LayoutParams.WRAP_CONTENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                spinnerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                spinnerParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                conditionSpinner.setLayoutParams(spinnerParams);
                fieldConditionLayout.addView(conditionSpinner);

                final RelativeLayout fieldValueLayout =
                        new RelativeLayout(getActivity());
                fieldValueLayout.setLayoutParams(
                        new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.MATCH_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT));


                // Row order per field: label and condition spinner, then the value row, then an
                // AND/OR row if another field follows. So n fields produce n−1 comparator rows.
                mainVerticalLayout.addView(fieldConditionLayout);
                mainVerticalLayout.addView(fieldValueLayout);

                // The comparator links this field to the next one, so the last field has none.
                if (iterator.hasNext()) {
                    RelativeLayout comparatorValueLayout =
                            new RelativeLayout(getActivity());
                    comparatorValueLayout.setLayoutParams(
                            new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT));


                    Spinner comparatorSpinner = new Spinner(getActivity());
                    RelativeLayout.LayoutParams comparatorSpinnerParams =
                            new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                                    RelativeLayout.LayoutParams.WRAP_CONTENT);
                    comparatorSpinnerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    comparatorSpinnerParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    comparatorSpinner.setLayoutParams(comparatorSpinnerParams);

                    // The labels are localized strings, and the selected label itself is what gets
                    // stored as the item's comparator.
                    final ArrayAdapter<CharSequence> adapterComparator =
                            new SSpinnerAdapter(
                                    getActivity(),
                                    android.R.layout.simple_spinner_item,
                                    new CharSequence[]{
                                            Utils.getLocalString("andConnector", "AND"),
                                            Utils.getLocalString("orConnector", "OR"),
                                    });
                    comparatorSpinner.setAdapter(adapterComparator);
                    // The stored comparator is matched by text against the current labels to
                    // restore the selection.
                    comparatorSpinner.setSelection(adapterComparator.getPosition(item.getComparator()));
                    comparatorSpinner.setOnItemSelectedListener(new AdvancedSearchComparatorSpinnerSelectItem(item));

                    comparatorValueLayout.addView(comparatorSpinner);
                    mainVerticalLayout.addView(comparatorValueLayout);
                }

                // Field types not listed here still get a label and a condition spinner, but the
                // spinner has no adapter and the value row stays empty.
                if (field.getFieldType().equals("text") || field.getFieldType().equals("address")) {
                    createTextInput(conditionSpinner, item, fieldValueLayout);
                } else if (field.getFieldType().equals("numeric")) {
                    createNumberInput(conditionSpinner, item, fieldValueLayout);
                } else if ("datetime".equals(field.getFieldType()) || "date".equals(field.getFieldType()) || "time".equals(field.getFieldType())) {
                    createDateInput(conditionSpinner, item, fieldValueLayout, field.getFieldType());
                } else if (field.getFieldType().equals("location")) {
                    createLocationInput(conditionSpinner, item, fieldValueLayout);
                } else if (field.getFieldType().equals("boolean")) {
                    createBooleanInput(conditionSpinner, item, fieldValueLayout);
                } else if (field.getFieldType().equals("enum")) {
                    createEnumInput(field, conditionSpinner, item, fieldValueLayout);
                }
            }

            // An empty horizontal layout appended after all field rows.
            LinearLayout clearSearchLayout = new LinearLayout(getActivity());
            clearSearchLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, 2));
            clearSearchLayout.setOrientation(LinearLayout.HORIZONTAL);

            buttonSearch.setText(Utils.getLocalString("searchButton", "Search"));
            // Search keeps the dialog open and stores nothing if any item has a condition but is
            // incomplete. Otherwise the complete items go to the control, the refreshable is
            // called and the dialog closes.
            buttonSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        ArrayList<WhereItem> fullReadyItemsList = new ArrayList<WhereItem>();
                        // Items are checked in map order. Items left on DEFAULT_VALUE that are not
                        // complete are skipped without a warning.
                        for (WhereItem item : searchQueryItemMap.values()) {
                            if (item.isFullReady()) {
                                fullReadyItemsList.add(item);
                            } else if (!AdvancedSearchCondition.DEFAULT_VALUE.equals(item
                                    .getCondition())) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                builder.setMessage(Utils.getLocalString("filledMandatoryFields", "Please fill all required fields"))
                                        .setCancelable(false)
                                        .setPositiveButton(Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogI, int id) {
                                                dialogI.cancel();
                                            }
                                        });
                                AlertDialog alert = builder.create();
                                alert.show();
                                // Returning here leaves the control unchanged, even when earlier
                                // items were already collected.
                                return;
                            }
                        }
                        // An empty result is passed as null, the same value Clear sets.
                        if (fullReadyItemsList.isEmpty()) fullReadyItemsList = null;
                        advancedControl.setAdvancedSearchWhereItems(fullReadyItemsList);
                        if (AdvancedSearchFragment.this.refreshable != null) AdvancedSearchFragment
                                .this.refreshable.refresh();
                        AdvancedSearchFragment.this.dismiss();
                    } catch (Exception exc) {
                        Log.e(TAG, "AdvancedSearchActivity on Search button clicked:",
                                exc);
                    }
                }
            });

            buttonClear.setText(Utils.getLocalString("clearButton", "Clear"));
            // Clear applies at once to the control, so pressing Cancel afterwards does not bring
            // the old search back.
            buttonClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The control is cleared before the map is rebuilt, so initQueryItemMap finds
                    // no stored items and creates only fresh ones.
                    advancedControl.setAdvancedSearchWhereItems(null);
                    searchQueryItemMap.clear();
                    searchQueryItemMap = initQueryItemMap(
                            AdvancedSearchFragment.this.advancedControl,
                            AdvancedSearchFragment.this.dataSource);
                    // The rows are rebuilt from the new map; this also sets the button handlers
                    // again.
                    mainVerticalLayout.removeAllViews();
                    generateLayout();
                }
            });

            buttonCancel.setText(Utils.getLocalString("cancelButton", "Cancel"));
            // Cancel only closes the dialog and writes no item list to the control.
            buttonCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AdvancedSearchFragment.this.dismiss();
                }
            });

            mainVerticalLayout.addView(clearSearchLayout);
        } catch (Exception exc) {
            Log.e(TAG, exc.getMessage(), exc);
        }
    }
    /**
     * Resets the view to an empty value and sets its data type and value format from the field
     * type. The view is then made its own click listener. Any type other than the three handled
     * here leaves the data type unset.
     */
    private void createDateTimeOnClickListener( final SDateInputView inputView, String fieldType) {
        inputView.setValue(SCalendarValue.createEmpty());
        if (fieldType.equals("datetime")) {
            inputView.setDataType(DataType.DATETIME);
            inputView.getValue().setFormat(DataType.DATETIME);
        } else if (fieldType.equals("date")) {
            inputView.setDataType(DataType.DATE);
            inputView.getValue().setFormat(DataType.DATE);
        } else if (fieldType.equals("time")) {
            inputView.setDataType(DataType.TIME);
            inputView.getValue().setFormat(DataType.TIME);
        }
        // This compiles only because SDateInputView is itself a View.OnClickListener, so the view
        // handles its own taps.
        inputView.setOnClickListener(inputView);
    }

    /**
     * Adds nothing beyond the platform's own teardown.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    /**
     * Opens the location picker activity for one location field. It records which field asked, so
     * the result can be written back to it.
     */
    class LocationViewListener implements View.OnClickListener {
        private String id;

        LocationViewListener(String id) {
            this.id = id;
        }

        @Override
        public void onClick(View v) {
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // Set before the activity starts; it is also saved with the instance state in case
                // the fragment is recreated meanwhile.
                imageItemId = id;
                WhereItem imageItem = searchQueryItemMap.get(id);
                Intent intent = new Intent(v.getContext(), LocationInActivity.class);
                // When the item already has a location, it is passed on so the picker can start
                // there.
                if (!StringUtils.isEmpty(imageItem.getQueryVarValue("location"))) {
                    SLocationValue fieldLocation = LocationUtils.parseLocation(imageItem.getQueryVarValue("location"), null);
                    intent.putExtra("latitude", fieldLocation.getLatitude());
                    intent.putExtra("longitude", fieldLocation.getLongitude());
                }
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                AdvancedSearchFragment.this.startActivityForResult(intent, 1452);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * The boolean box opens a single-choice dialog with "true" and "false". Picking one closes the
     * dialog and sets the text, which the text listener then records.
     */
    private void connectBooleanOnClickListener(final SEditTextView editText) {
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

                CharSequence[] boolArr = {"true", "false"};
                // -1 means no choice is preselected, which is the case while the box is empty or
                // holds other text.
                int checkedItem = -1;
                if (editText.getText().toString().equals("true")) {
                    checkedItem = 0;
                } else if (editText.getText().toString().equals("false")) {
                    checkedItem = 1;
                }
                builder.setSingleChoiceItems(boolArr, checkedItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Index 1 is "false"; any other index becomes "true".
                                editText.setText((1 == which) ? "false" : "true");
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Same pattern for enum fields; the choices are read from the field each time the box is
     * clicked.
     */
    private void connectEnumOnClickListener(final DataField field, final SEditTextView editText) {
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());

                final String[] enumValues = field.getEnumValues().toArray(new String[field
                        .getEnumValues().size()]);

                int checkedItem = -1;
                String currentText = editText.getText().toString();
                // Preselects the entry equal to the current text, or none when no entry matches.
                for (int i = 0; i < enumValues.length; i++)
                    if (enumValues[i].equals(currentText)) {
                        checkedItem = i;
                        break;
                    }

                builder.setSingleChoiceItems(enumValues, checkedItem,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The chosen entry's text becomes the box text and, through the
                                // text listener, the item's "single" value.
                                editText.setText(enumValues[which]);
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Joins the two doubles with a comma; for example 51.5 and -0.12 become "51.5,-0.12",
            // stored under "location".
            String value = data.getExtras().getDouble("latitude") + "," + data.getExtras()
                    .getDouble("longitude");
            // Relies on imageItemId having been set by LocationViewListener, or restored from the
            // saved state.
            searchQueryItemMap.get(this.imageItemId).setQueryVarValue("location",
                    value);
            // The rows are rebuilt here only for a fragment restored from saved state; otherwise
            // the views are left as they are.
            if (fromSavedState) { //regenerate layout
                mainVerticalLayout.removeAllViews();
                generateLayout();
            }
        }
    }

    /**
     * Stores the chosen AND/OR label on the item that precedes the comparator row.
     */
    public static class AdvancedSearchComparatorSpinnerSelectItem implements AdapterView.OnItemSelectedListener {

        private WhereItem item;

        public AdvancedSearchComparatorSpinnerSelectItem(WhereItem item) {
            this.item = item;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 1 stores the localized "orConnector" text, which defaults to "OR".
            item.setComparator((String)parent.getItemAtPosition(position));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Reacts to a condition change for one field: it shows or hides that field's inputs and
     * records the condition on the item. Inputs not passed in stay null and are skipped.
     */
    public static class AdvancedSearchSpinnerSelectItem implements AdapterView.OnItemSelectedListener {

        private WhereItem item;

        private SEditTextView singleEditText;

        private SEditTextView toEditText;

        /**
         * Set only for location fields, so the map view follows the same show/hide rule as the
         * distance box.
         */
        private SLocationInputView mapView;

        /**
         * Used for single-box fields: text, boolean and enum.
         */
        public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView editText) {
            this.item = item;
            this.singleEditText = editText;
        }

        /**
         * Used for numeric and date fields; date pickers fit here because SDateInputView is passed
         * as an SEditTextView.
         */
        public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView singleEditText, SEditTextView toEditText) {
            this(item, singleEditText);
            this.toEditText = toEditText;
        }

        public AdvancedSearchSpinnerSelectItem(WhereItem item, SEditTextView singleEditText, SLocationInputView mapView) {
            this(item, singleEditText);
            this.mapView = mapView;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // The adapters hold AdvancedSearchCondition values, so the cast matches what the
            // create methods put in.
            AdvancedSearchCondition condition = (AdvancedSearchCondition) parent.getItemAtPosition(position);

            // First every input is shown or hidden by the DEFAULT_VALUE rule, and then the range
            // rule below overrides the "to" box. For example, LESS shows the single box and hides
            // "to".
            if (AdvancedSearchCondition.DEFAULT_VALUE.equals(condition)) {
                if (this.singleEditText != null) singleEditText.setVisibility(View.GONE);
                if (this.toEditText != null) this.toEditText.setVisibility(View.GONE);
                if (this.mapView != null) this.mapView.setVisibility(View.GONE);
            } else {
                if (this.singleEditText != null) singleEditText.setVisibility(View.VISIBLE);
                if (this.toEditText != null) this.toEditText.setVisibility(View.VISIBLE);
                if (this.mapView != null) this.mapView.setVisibility(View.VISIBLE);
            }

            // The "to" box is visible only under RANGE, whatever the first rule set.
            if (AdvancedSearchCondition.RANGE.equals(condition)) {
                if (this.toEditText != null) this.toEditText.setVisibility(View.VISIBLE);
            } else if (this.toEditText != null) this.toEditText.setVisibility(View.GONE);

            // The condition is recorded last, after the views are updated.
            this.item.setCondition(condition);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Optional hook; with no refreshable set, Search only stores the items and closes the dialog.
     */
    public void setRefreshable(Refreshable refreshable) {
        this.refreshable = refreshable;
    }


}
