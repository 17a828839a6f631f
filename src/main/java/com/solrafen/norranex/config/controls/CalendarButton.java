/*
 * Holds a calendar control's configuration. fromJson adds to the base control's parsing by
 * reading, from an optional "calendarMapping" object, which field ids supply an event's title,
 * description, start and end. The current view type and a selected time are kept as mutable state
 * that callers read and change. The control exposes no cell controls and reports itself as not
 * sortable.
 */
package com.solrafen.norranex.config.controls;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.solrafen.norranex.config.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarButton extends AdvancedControlBase {

    /**
     * The view type starts at 0 until setViewType is called; nothing here gives the number a
     * meaning.
     */
    private int currentViewType = 0;
    private String eventTitleFieldId;
    private String eventDescFieldId;
    private String eventStartFieldId;
    private String eventEndFieldId;

    /**
     * Set to the moment of construction in the default time zone and locale;
     * getSelectedTimeCalendar returns this same instance, so a caller that changes it changes the
     * control's state.
     */
    Calendar selectedTimeCalendar = Calendar.getInstance();
    
    public CalendarButton(Control button) {
        super(button);
    }

    @Override
    public void fromJson(JsonObject json, Config config, Gson configGson) {
        // The base fields are parsed first, so the mapping below only adds to them.
        super.fromJson(json, config, configGson);

        // Without "calendarMapping" all four ids stay null; each key is read on its own, so a
        // missing key leaves only its own id unchanged.
        if (json.get("calendarMapping") != null) {
            JsonObject calendarMapping = json.get("calendarMapping").getAsJsonObject();

            if (calendarMapping.get("eventTitleFieldId") != null)
                eventTitleFieldId = calendarMapping.get("eventTitleFieldId").getAsString();
            if (calendarMapping.get("eventDescFieldId") != null) {
                eventDescFieldId = calendarMapping.get("eventDescFieldId").getAsString();
                // The marker value "_dontuse_" becomes null, so callers see the description as
                // unmapped.
                if (eventDescFieldId.equals("_dontuse_"))
                    eventDescFieldId = null;
            }

            if (calendarMapping.get("eventStartFieldId") != null)
                eventStartFieldId = calendarMapping.get("eventStartFieldId").getAsString();
            if (calendarMapping.get("eventEndFieldId") != null)
                eventEndFieldId = calendarMapping.get("eventEndFieldId").getAsString();

        }
    }
    
    public String getEventTitleFieldId() {
        return eventTitleFieldId;
    }

    public String getEventDescFieldId() {
        return eventDescFieldId;
    }
    
    public String getEventStartFieldId() {
        return eventStartFieldId;
    }
    
    public String getEventEndFieldId() {
        return eventEndFieldId;
    }


    @Override
    public List<Control> getCellControls() {
        // A new empty list on each call, so adding to the result changes nothing here.
        return new ArrayList<Control>();
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    public void setViewType(int viewType) {
        currentViewType = viewType;
    }

    public int getViewType() {
        return currentViewType;
    }

    public Calendar getSelectedTimeCalendar() {
        return selectedTimeCalendar;
    }
}
