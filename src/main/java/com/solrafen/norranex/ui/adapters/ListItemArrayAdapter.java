/*
 * Draws each row of a simple list from the cell controls. Every call builds a new RelativeLayout
 * and, for each control with a frame, adds either a multi-line label or an image, placed at the
 * frame's left and top by margins. A label's text comes from the item field named by the control's
 * text, and an image is loaded from the URL in the field named by the control's url. The row
 * height is fixed once in the constructor, and the row background alternates between the theme's
 * two list colors by position.
 */
package com.solrafen.norranex.ui.adapters;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.ListFieldControl;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.ui.view.EllipsizingTextView;
import com.solrafen.norranex.utils.StylingUtils;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SListItem;

import java.util.List;

/**
 * The rows of a simple server list ("CustomList"): each row places the labels and images of the
 * list's cell controls at their frames, filled with the item's fields, on the theme's list colors
 * (alternating).
 */
public class ListItemArrayAdapter extends ArrayAdapter<SListItem> {

    /**
     * Controls without a frame, or of a type other than Label or Image, add nothing to a row.
     */
    private final List<ListFieldControl> cellControls;
    private final int rowHeight;

    public ListItemArrayAdapter(Context context, List<SListItem> items, List<ListFieldControl> cellControls) {
        super(context, 0, items);
        this.cellControls = cellControls;
        // The row height is the lowest frame bottom. For example, a label at top 10 with height 20
        // and an image at top 0 with height 60 give max(30, 60) = 60; with no framed controls the
        // height stays 0.
        int height = 0;
        for (ListFieldControl control : cellControls) {
            if (control.getFrame() != null) {
                height = Math.max(height, (int) (control.getFrame().getTop() + control.getFrame().getHeight()));
            }
        }
        this.rowHeight = height;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // There are two view types, one per parity, matching the two background colors.
        return position % 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SListItem item = getItem(position);
        AppTheme appTheme = NorranexApplication.getAppTheme();

        RelativeLayout row = new RelativeLayout(getContext());
        row.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                rowHeight > 0 ? rowHeight : ViewGroup.LayoutParams.WRAP_CONTENT));
        ViewUtils.setBackgroundDrawable(row, new ColorDrawable(position % 2 == 0
                ? appTheme.getListBackgroundColor() : appTheme.getListAltBackgroundColor()));

        for (ListFieldControl control : cellControls) {
            if (control.getFrame() == null) {
                continue;
            }
            String controlType = control.getControlType();
            RelativeLayout.LayoutParams params;
            if ("Label".equals(controlType)) {
                EllipsizingTextView textView = new EllipsizingTextView(getContext());
                textView.setText(item.getFieldByTag(control.getText()));
                textView.setTextColor(appTheme.getListTextColor());
                textView.setSingleLine(false);
                textView.setGravity(Gravity.LEFT);
                textView.setTypeface(StylingUtils.getAppTypeFace());
                // The font size is in pixels and capped at the frame height: for example, "18" in
                // a 12-pixel frame gives 12. The font size string must parse as a float.
                float fontSize = Math.min(Float.parseFloat(control.getFontSize()), (float) control.getFrame().getHeight());
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                // Counts the lines that fit the frame at this font size: a 50-pixel frame with
                // 20-pixel lines allows 2, and a frame shorter than one line still allows 1.
                int maxLineCount = (int) (control.getFrame().getHeight() / textView.getLineHeight());
                textView.setMaxLines(maxLineCount > 0 ? maxLineCount : 1);
                // The label width is fixed to the frame while its height follows the text; the
                // margins place it at the frame's left and top inside the row.
                params = new RelativeLayout.LayoutParams((int) control.getFrame().getWidth(),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = (int) control.getFrame().getLeft();
                params.topMargin = (int) control.getFrame().getTop();
                row.addView(textView, params);
            } else if ("Image".equals(controlType)) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Spaces in the field's URL are escaped as %20 before loading.
                String url = item.getFieldByTag(control.getUrl()).replace(" ", "%20");
                ImageLoader.getInstance().displayImage(url, imageView);
                params = new RelativeLayout.LayoutParams((int) control.getFrame().getWidth(),
                        (int) control.getFrame().getHeight());
                params.leftMargin = (int) control.getFrame().getLeft();
                params.topMargin = (int) control.getFrame().getTop();
                row.addView(imageView, params);
            }
        }
        return row;
    }
}
