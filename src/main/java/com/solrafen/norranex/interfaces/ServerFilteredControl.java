package com.solrafen.norranex.interfaces;

import com.solrafen.norranex.values.SValue;

import java.util.HashMap;
import java.util.List;

/**
 * A control whose data come from a server query filtered by the values of other controls.
 */
public interface ServerFilteredControl {

    /**
     * @param filterValues values of the filter variables, by variable name
     * @param filterName   the filter (page or control) they belong to
     */
    void setFilterValues(HashMap<String, SValue> filterValues, String filterName);

    HashMap<String, SValue> getFilterValues(String filterName);

    /**
     * @return the names of the controls the filter depends on, as &lt;name&gt;
     */
    List<String> getFilterVariables();

    boolean isFilterReady(String filterName);

    void clearFilterValues();
}
