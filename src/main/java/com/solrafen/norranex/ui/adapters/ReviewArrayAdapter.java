/*
 * Binds Review objects to list rows that show the reviewer's name, a star rating, the review text
 * and its date. Each row is coloured from the app theme, with alternating backgrounds. Data is
 * read by position from the list passed to the constructor. The date string is parsed as UTC and
 * then reformatted for local display.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.network.transferobjects.Review;
import com.solrafen.norranex.utils.DateTimeUtils;
import com.solrafen.norranex.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ReviewArrayAdapter extends ArrayAdapter<Review> {
	
	private final Context context;
	/**
	 * This is the same list given to the superclass, and getView reads from it by position.
	 */
	private final List<Review> values;

	public ReviewArrayAdapter(Context context, List<Review> values) {
		super(context, R.layout.response_item_layout, values);
		this.context = context;
		this.values = values;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        AppTheme appTheme = NorranexApplication.getAppTheme();

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = convertView;
		if (rowView == null)
			rowView = inflater.inflate(R.layout.response_item_layout, parent, false);

        // With only one view type, a recycled row may come from either parity, so the background
        // is set again on every call.
        if (position%2==0){
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
        } else {
            ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
        }

        TextView username = (TextView) rowView.findViewById(R.id.txt_response_item_user);
        username.setText(values.get(position).getUser().getName());
        username.setTextColor(appTheme.getListHeaderColor());

        RatingBar itemRating = (RatingBar) rowView.findViewById(R.id.response_item_rating);
        // The rating arrives as a string and is parsed to a float for the bar.
        itemRating.setRating(Float.parseFloat(values.get(position).getRating()));

        TextView txtReview = (TextView) rowView.findViewById(R.id.txt_response_item_text);
        txtReview.setText(values.get(position).getText());
        txtReview.setTextColor(appTheme.getListTextColor());

		// If parsing or formatting throws, the exception is ignored and this call sets no text on
		// the date view.
		try {
			// Expects month/day/four-digit year, then 12-hour time and an English AM/PM marker.
			// The value is read as UTC before DateTimeUtils turns it into a local date-time
			// string.
			SimpleDateFormat sdf = new SimpleDateFormat("M/d/yyyy h:m:s a", Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date d = sdf.parse(values.get(position).getDate());

			TextView txtDate = (TextView) rowView.findViewById(R.id.txt_response_item_date);
			txtDate.setText(DateTimeUtils.formatDateToLocalString(d, "datetime"));
            txtDate.setTextColor(appTheme.getListTextColor());
		} catch (Exception ex) {
		}

		return rowView;
	}
}
