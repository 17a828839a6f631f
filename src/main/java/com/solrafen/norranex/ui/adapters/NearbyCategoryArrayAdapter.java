/*
 * Lists the categories of a Nearby tab. Each row is built once in code as a horizontal layout of a
 * fixed-size icon and a name that takes the remaining width, with its views kept in a ViewHolder
 * on the row's tag. A recycled row is only rebound: each call resets the alternating background
 * and the name, and the image loader either fills the icon from the category's icon URL or the
 * icon is hidden when the category has none.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.Category;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.utils.ViewUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The categories of a "Nearby" tab (NearbyView): the category's icon and name on the theme's list
 * colors (alternating).
 */
public class NearbyCategoryArrayAdapter extends ArrayAdapter<Category> {

    /**
     * These sizes are in dp and are converted to pixels for each new row, so they scale with
     * screen density.
     */
    private static final int ICON_SIZE_DP = 40;
    private static final int PADDING_DP = 8;

    public NearbyCategoryArrayAdapter(Context context, List<Category> categories) {
        super(context, 0, categories);
    }

    /**
     * Stored as the row's tag when the row is created and read back when the row is recycled.
     */
    static class ViewHolder {
        ImageView imgIcon;
        TextView txtName;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppTheme appTheme = NorranexApplication.getAppTheme();
        View rowView = convertView;
        ViewHolder viewHolder;
        if (rowView == null) {
            Context context = getContext();
            int padding = Utils.getPixelsFromDp(context, PADDING_DP);
            int iconSize = Utils.getPixelsFromDp(context, ICON_SIZE_DP);
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(padding, padding, padding, padding);

            viewHolder = new ViewHolder();
            viewHolder.imgIcon = new ImageView(context);
            viewHolder.imgIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
            iconParams.rightMargin = padding;
            row.addView(viewHolder.imgIcon, iconParams);

            viewHolder.txtName = new TextView(context);
            viewHolder.txtName.setTypeface(StylingUtils.getAppTypeFace());
            // The text color is set only when a row is created, so a theme change reaches only
            // rows built afterwards.
            viewHolder.txtName.setTextColor(appTheme.getListHeaderColor());
            // Zero width with weight 1 gives the name all the width after the icon.
            row.addView(viewHolder.txtName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            row.setTag(viewHolder);
            rowView = row;
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }
        // Set on every call, not just at creation: no view types are declared, so a recycled row
        // may come from a position of the other parity.
        ViewUtils.setBackgroundDrawable(rowView, new ColorDrawable(position % 2 == 0
                ? appTheme.getListBackgroundColor() : appTheme.getListAltBackgroundColor()));

        Category category = getItem(position);
        viewHolder.txtName.setText(category.getName());
        if (StringUtils.isNotBlank(category.getIcon())) {
            viewHolder.imgIcon.setVisibility(View.VISIBLE);
            // Spaces in the URL are escaped as %20 before loading.
            ImageLoader.getInstance().displayImage(category.getIcon().replace(" ", "%20"), viewHolder.imgIcon);
        } else {
            // Cancels any load still pending for this recycled ImageView, so an icon from its
            // previous category cannot appear, then hides the view so the name moves left.
            ImageLoader.getInstance().cancelDisplayTask(viewHolder.imgIcon);
            viewHolder.imgIcon.setVisibility(View.GONE);
        }
        return rowView;
    }
}
