/*
 * Supplies the background drawable for a list cell from its position and item.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;

import com.solrafen.norranex.database.DatasourceItem;

public interface CellViewBackgroundProvider {
    Drawable getBackground(int position, DatasourceItem item);
}
