/*
 * Renders the responses to a community question as alternately shaded rows with author name, text
 * and date, styled from the app theme and typeface. The caller's list is given to ArrayAdapter and
 * also kept here, and getView reads rows from it by position, so both see the same items.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.network.transferobjects.CommunityResponse;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.List;

public class ResponseArrayAdapter extends ArrayAdapter<CommunityResponse> {

	private final Context context;
	private final List<CommunityResponse> values;

    private Config config;


	public ResponseArrayAdapter(Context context, List<CommunityResponse> values) {
		// The superclass stores this list and uses it for the row count.
		super(context, R.layout.response_item_layout, values);
		this.context = context;
		this.values = values;

        config = NorranexApplication.getConfig();
	}

	@Override
	public View getView(int position, View rowView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
			.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and any recycled view passed in is ignored.
		rowView = inflater.inflate(R.layout.response_item_layout, parent, false);

        AppTheme appTheme = NorranexApplication.getAppTheme();

        // Position parity picks the shade: position 4 uses the main list colour and position 5 the
        // alternate one.
        if (position%2==0){
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
        } else {
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
        }

        // No try block here, so a missing user or a bad position throws out of getView.
        CommunityResponse resp = values.get(position);

		final Typeface appTypeFace = StylingUtils.getAppTypeFace();

        TextView txtUser = (TextView) rowView.findViewById(R.id.txt_response_item_user);
        txtUser.setText(resp.getUser().getName());
        // The author's name uses the header colour, while the text and date below share the plain
        // list text colour.
        int listHeaderColor = appTheme.getListHeaderColor();
        txtUser.setTextColor(listHeaderColor);
        txtUser.setTypeface(appTypeFace);

        TextView txtText = (TextView) rowView.findViewById(R.id.txt_response_item_text);
        txtText.setText(resp.getText());
        int listTextColor = appTheme.getListTextColor();
        txtText.setTextColor(listTextColor);
        txtText.setTypeface(appTypeFace);

        final TextView txtDate = (TextView) rowView.findViewById(R.id.txt_response_item_date);
        txtDate.setText(resp.getDate());
        txtDate.setTextColor(listTextColor);
        txtDate.setTypeface(appTypeFace);

		return rowView;
	}
}
