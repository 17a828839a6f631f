/*
 * Creates a cell holder around an already inflated cell view v.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.View;
import android.view.ViewGroup;

public interface CellViewHolderFactory {
    CellViewHolder create(ViewGroup parent, View v);
}
