package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.utils.StylingUtils;

/**
 * The conditions of an advanced search field in a spinner, each shown by its localized operator
 * (an empty row for "no condition"), in the app's font.
 */
public class AdvancedSearchSpinnerAdapter extends ArrayAdapter<AdvancedSearchCondition> {

    public AdvancedSearchSpinnerAdapter(Context context, int resource, AdvancedSearchCondition[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(super.getDropDownView(position, convertView, parent), position);
    }

    private View bind(View view, int position) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setText(getItem(position).getOperatorUI());
            textView.setTypeface(StylingUtils.getAppTypeFace());
        }
        return view;
    }
}
