/*
 * Shows and changes the distance unit kept by the location strategy: the summary shows the current
 * unit's localized title, and a tap opens a single-choice dialog over the two units. Picking a
 * unit stores it in the strategy, clears the formula engine's cache, refreshes the summary and
 * closes the dialog.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.formulas.FormulasEngine;
import com.solrafen.norranex.utils.Utils;

import java.util.Arrays;

/**
 * The unit of the distances the app shows and searches with: "Kilometers" or "Miles".
 */
public class DistanceUnitPreference extends Preference {

    /**
     * These are the values stored in the location strategy, and the dialog rows follow this order.
     * Each value also serves, in lower case, as the key of its localized title.
     */
    private static final String[] UNITS = new String[]{"Kilometers", "Miles"};

    public DistanceUnitPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTitle(Utils.getLocalString("distanceUnitTitle", "Distance unit"));
    }

    public DistanceUnitPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(Utils.getLocalString("distanceUnitTitle", "Distance unit"));
    }

    public DistanceUnitPreference(Context context) {
        super(context);
        setTitle(Utils.getLocalString("distanceUnitTitle", "Distance unit"));
    }

    /**
     * No constructor calls this, so the summary stays empty until the owner calls it.
     */
    public void updateSummary() {
        setSummary(getUnitTitle(LocationProvider.getStrategy().getDistanceUnits()));
    }

    @Override
    protected void onClick() {
        String[] titles = new String[UNITS.length];
        for (int i = 0; i < UNITS.length; i++) {
            titles[i] = getUnitTitle(UNITS[i]);
        }
        // This is -1 when the stored unit is not in UNITS, which leaves no row preselected.
        int checked = Arrays.asList(UNITS).indexOf(LocationProvider.getStrategy().getDistanceUnits());
        new AlertDialog.Builder(getContext())
                .setTitle(getTitle())
                .setSingleChoiceItems(titles, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocationProvider.getStrategy().setDistanceUnits(UNITS[which]);
                        // Cleared after the new unit is stored, so nothing the engine cached
                        // before the change is reused.
                        FormulasEngine.clearCache();
                        updateSummary();
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * For example, "Miles" looks up the key "miles", with "Miles" itself as the default text.
     */
    private static String getUnitTitle(String unit) {
        return Utils.getLocalString(unit.toLowerCase(), unit);
    }
}
