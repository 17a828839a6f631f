/*
 * Base for list cell holders; the adapter binds one by calling setValues, then setState with the
 * cell state, checked flag and permissions, then performCalculations, and subclasses report taps
 * through the CellViewListener the adapter installs.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.SButtonListener;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.values.SFormValue;

public abstract class CellViewHolder extends RecyclerView.ViewHolder implements SButtonListener {

    /**
     * Not assigned here, yet the adapter calls setKey on it in every bind, so subclasses must set
     * it before the first bind.
     */
    public ControlValueFormulasManager formulasManager;
    protected CellViewListener listener;
    /**
     * Kept for subclasses; it may return null, as CellViewNoBackgroundProvider always does.
     */
    protected CellViewBackgroundProvider backgroundProvider;

    public CellViewHolder(CellViewBackgroundProvider backgroundProvider, View itemView) {
        super(itemView);
        this.backgroundProvider = backgroundProvider;
    }

    public void setListener(CellViewListener listener) {
        this.listener = listener;
    }


    public abstract void setValues(SFormValue formValue, int position);

    public abstract void performCalculations();

    public abstract void setState(CellViewState state, boolean checked, CellViewAdapter.EditPermissions editPermissions);

    /**
     * Package-private, so only classes in this package can receive cell events.
     */
    interface CellViewListener {
        void onClick(CellViewHolder holder);

        void onDeleteClick(CellViewHolder holder);

        void onEditClick(CellViewHolder holder);

        void onCheckChanged(CellViewHolder holder, boolean checked);

        void onSButtonClicked(CellViewHolder holder, SFormValue formValue, SView view);
    }
}
