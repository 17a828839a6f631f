/*
 * Fetches one row from the data source named in a form's auto-fill settings and turns it into
 * SValues through the configured field mapping. The key set with setKey drives both the filter
 * readiness check and the WHERE conditions.
 */
package com.solrafen.norranex.ui.view.form;

import android.util.Log;

import com.solrafen.norranex.config.controls.AutoFillSettings;
import com.solrafen.norranex.config.controls.Control;
import com.solrafen.norranex.config.controls.UniversalForm;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.values.SValue;

import java.util.Collections;
import java.util.List;

public class FormLevelAutoFiller {

    private static String TAG = FormLevelAutoFiller.class.getSimpleName();

    private String key;


    /**
     * Returns an empty list when the control is not a UniversalForm, the settings are missing or
     * mapping is off, the filter is not ready for the key, no row matches, or the query throws;
     * otherwise only the first row is mapped.
     */
    public List<SValue> getAutoFillValues(Control control) {
        if (control instanceof UniversalForm) {
            final UniversalForm form = (UniversalForm) control;
            final AutoFillSettings settings = form.getAutoFillSettings();
            if (settings != null && settings.isUseFieldsMapping()) {
                if (settings.getFilterOptions().isFilterReady(getKey())) {
                    SelectDataQuery query = new SelectDataQuery();
                    query.setDataSourceId(settings.getDataSourceId());
                    query.setAggregateFunction(settings.getAggregateFunction());
                    query.setSortOptions(settings.getSortOptions().serverSortOptions);
                    // The filter adds its conditions to the query using the same key it was
                    // checked with.
                    settings.getFilterOptions().assignToQuery(getKey(), query);
                    query.setStart(0);

                    try {
                        final DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
                        if (result.getItems() != null && !result.getItems().isEmpty()) {
                            DatasourceItem datasourceItem = result.getItems().get(0);
                            return DataSourceUtils.getSValues(datasourceItem.getDataSourceId(), settings.getFieldsMapping(), datasourceItem.getValues());
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }
        return Collections.emptyList();
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

}
