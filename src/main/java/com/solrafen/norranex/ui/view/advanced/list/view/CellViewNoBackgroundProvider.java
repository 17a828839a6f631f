/*
 * Background provider that returns null for every cell, so cells using it get no provided
 * background.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.graphics.drawable.Drawable;

import com.solrafen.norranex.database.DatasourceItem;

public class CellViewNoBackgroundProvider implements CellViewBackgroundProvider {
    @Override
    public Drawable getBackground(int position, DatasourceItem item) {
        return null;
    }
}
