/*
 * Shows the deals list. Each row is inflated from a layout and bound to one deal's name,
 * notification text and optional image, in the app font, the configured text size and the theme's
 * list colors. Rows alternate between two background colors, and declaring one view type per
 * parity lets the background be set only when a row is inflated.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SDealValue;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The deals of the deals list (SNotificationView): the name, the text and the image of each deal, on
 * the list colors of the app's theme.
 */
public class NotificationsArrayAdapter extends ArrayAdapter<SDealValue> {

    private final Context context;

    /**
     * Read once in the constructor; it supplies the base text size and scale for every row.
     */
    private Config config;

    public NotificationsArrayAdapter(Context context, List<SDealValue> notifications) {
        super(context, R.layout.notification_row_layout, notifications);
        this.context = context;
        config = NorranexApplication.getConfig();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Rows are recycled only among positions of the same parity, so the background set at
        // inflation stays correct.
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        AppTheme appTheme = NorranexApplication.getAppTheme();
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.notification_row_layout, parent, false);

            if (position % 2 == 0) {
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListBackgroundColor()));
            } else {
                ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(appTheme.getListAltBackgroundColor()));
            }
        }

        // The text size in pixels is the configured initial size times the scale; for example, 14
        // at scale 1.5 gives 21 pixels for both the name and the text.
        final float initTextSize = (float) (config.getInitTextSize() * config.getScale());
        final Typeface appTypeFace = StylingUtils.getAppTypeFace();

        SDealValue deal = getItem(position);

        // The views are looked up by id on every call, whether the row is new or recycled.
        TextView txtName = (TextView) rowView.findViewById(R.id.row_notification_name);
        txtName.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
        txtName.setTypeface(appTypeFace);
        txtName.setText(deal.getName());
        // The name uses the header color, while the text below uses the plain list text color.
        txtName.setTextColor(appTheme.getListHeaderColor());

        TextView txtText = (TextView) rowView.findViewById(R.id.row_notification_text);
        txtText.setTextSize(TypedValue.COMPLEX_UNIT_PX, initTextSize);
        txtText.setTypeface(appTypeFace);
        txtText.setText(deal.getNotificationText());
        txtText.setTextColor(appTheme.getListTextColor());

        ImageView image = (ImageView) rowView.findViewById(R.id.row_notification_image);
        String imageUrl = deal.getNotificationImage();
        // A blank URL hides the image; a non-blank one makes it visible again, since the row may
        // be recycled from one whose image was hidden.
        if (StringUtils.isBlank(imageUrl)) {
            image.setVisibility(View.GONE);
        } else {
            image.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(imageUrl, image);
        }

        return rowView;
    }
}
