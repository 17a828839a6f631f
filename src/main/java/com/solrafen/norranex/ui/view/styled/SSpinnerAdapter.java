/*
 * Adapts an array of texts for a spinner and sets the app typeface on the closed view and on every
 * dropdown row, as ArrayAdapter returns them.
 */
package com.solrafen.norranex.ui.view.styled;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.norranex.utils.StylingUtils;

/**
 * A spinner adapter of texts shown in the app's font.
 */
public class SSpinnerAdapter extends ArrayAdapter<CharSequence> {

    public SSpinnerAdapter(Context context, int resource, CharSequence[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views pass through style again, which only sets the same typeface once more.
        return style(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return style(super.getDropDownView(position, convertView, parent));
    }

    private static View style(View view) {
        // A row layout whose root is not a TextView is returned unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(StylingUtils.getAppTypeFace());
        }
        return view;
    }
}
