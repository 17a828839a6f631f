/*
 * Builds a SelectDataQuery for a control from its data source, its sort options and its server
 * search filters for the given form id; frame controls also get an unlimited page size.
 */
package com.solrafen.norranex.utils.filter;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.ControlType;
import com.solrafen.norranex.database.query.SelectDataQuery;

public class QueryUtils {
    public static SelectDataQuery createQueryForControl(AdvancedControl control, String formId) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(control.getDataSourceId());
        query.setSortOptions(control.getSortOptions());

        // apply filters
        control.getServerSearchOptions().assignToQuery(formId, query);

        // A page size of Integer.MAX_VALUE lets a frame receive every matching row in one page.
        if (ControlType.FRAME.equals(control.getControlType())) {
            query.setPageSize(Integer.MAX_VALUE);
        }

        return query;
    }
}
