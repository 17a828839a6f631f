/*
 * Alternates list row backgrounds by position parity using the theme's two list colors; the item
 * argument plays no part in the choice.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DatasourceItem;

public class DefaultCellViewBackgroundProvider implements CellViewBackgroundProvider {
    private final ColorDrawable firstGradientDrawable;
    private final ColorDrawable secondGradientDrawable;

    public DefaultCellViewBackgroundProvider(AppTheme appTheme) {
        firstGradientDrawable = new ColorDrawable(appTheme.getListBackgroundColor());
        secondGradientDrawable = new ColorDrawable(appTheme.getListAltBackgroundColor());
    }

    @Override
    public Drawable getBackground(int position, DatasourceItem item) {
        // Even positions get the main color and odd ones the alternate: positions 0 and 2 get the
        // first drawable, 1 and 3 the second. Both drawables are created once and shared by all
        // rows.
        if (position % 2 == 0) {
            return firstGradientDrawable;
        } else {
            return secondGradientDrawable;
        }
    }
}
