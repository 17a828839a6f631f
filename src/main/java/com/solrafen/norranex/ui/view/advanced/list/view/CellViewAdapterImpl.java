/*
 * Shows the items of a checkable data provider as cells and turns cell taps into position-based
 * Listener calls. Holders come from an injected factory over one shared layout. Each bind gives
 * the holder a form value keyed by position, then the current cell state, the item's checked flag
 * and the edit permissions, and finally runs the holder's calculations. State and permissions are
 * plain fields, read only at bind time.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.InvalidateListener;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.advanced.list.presenter.CheckableDataProvider;
import com.solrafen.norranex.values.SFormValue;

/**
 * Adapter for {@link android.support.v7.widget.RecyclerView} which contains {@link DatasourceItem} items.
 */
public class CellViewAdapterImpl extends RecyclerView.Adapter<CellViewHolder> implements CellViewAdapter {

    public static final String TAG = CellViewAdapterImpl.class.getSimpleName();
    /**
     * Starts as NONE and reaches holders only when they are bound, since the setter does not
     * notify; rows already on screen keep their old state until rebound.
     */
    private CellViewState cellViewState = CellViewState.NONE;
    /**
     * Null until setEditPermissions is called; it is passed to each holder's setState unchanged.
     */
    private CellViewAdapter.EditPermissions editPermissions;
    private CellViewAdapter.Listener listener;
    /**
     * Holds both the items and their checked flags; count, item and check state are all looked up
     * by position.
     */
    private final CheckableDataProvider<DatasourceItem> dataProvider;
    private final CellViewHolderFactory viewHolderFactory;
    private InvalidateListener invalidateListener;

    public CellViewAdapterImpl(Context context,
                                CellViewHolderFactory viewHolderFactory,
                                CheckableDataProvider<DatasourceItem> dataProvider) {
        this.viewHolderFactory = viewHolderFactory;
        this.dataProvider = dataProvider;
    }

    private DatasourceItem getItem(int position) {
        return dataProvider.getItem(position);
    }

    @Override
    public CellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false inflates the cell without attaching it, because RecyclerView attaches
        // holder views itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.advanced_list_cell_view, parent, false);
        final CellViewHolder viewHolder = viewHolderFactory.create(parent, v);
        viewHolder.setListener(new CellViewHolder.CellViewListener() {
            @Override
            public void onClick(CellViewHolder holder) {
                // The position is read at tap time, not when the holder is created, because
                // holders are recycled and rows shift; NO_POSITION is returned while the row is
                // being removed or awaiting layout, and such taps are dropped.
                int position = viewHolder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemClick(position);
                }
            }

            @Override
            public void onDeleteClick(CellViewHolder holder) {
                int position = viewHolder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemDelete(position);
                }
            }

            @Override
            public void onEditClick(CellViewHolder holder) {
                if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemEdit(viewHolder.getAdapterPosition());
                }
            }

            @Override
            public void onCheckChanged(CellViewHolder holder, boolean isChecked) {
                if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION && listener != null) {
                    listener.onItemCheck(viewHolder.getAdapterPosition(), isChecked);
                }
            }

            @Override
            public void onSButtonClicked(CellViewHolder holder, SFormValue formValue, SView view) {
                // Unlike the other callbacks this one forwards without checking for a valid
                // position, so the listener can receive RecyclerView.NO_POSITION.
                if (listener != null) {
                    listener.onSButtonClicked(viewHolder.getAdapterPosition(), formValue, view);
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(CellViewHolder holder, int position) {
        // For position 3, the form value is created with "3", carries item 3, and the formulas
        // manager key is also "3"; calculations run last, after values and state are set.
        DatasourceItem item = getItem(position);
        SFormValue formValue = new SFormValue(String.valueOf(position));
        formValue.setDatasourceItem(item);
        holder.formulasManager.setKey(Integer.toString(position));
        holder.setValues(formValue, position);
        holder.itemView.requestLayout();
        // The checked flag is read from the provider on every bind, so check marks follow the item
        // rather than the recycled holder.
        holder.setState(cellViewState, dataProvider.isItemChecked(position), editPermissions);
        holder.performCalculations();
    }

    @Override
    public int getItemCount() {
        // Count comes straight from the provider, so any change there must be matched by a notify
        // call for the list to stay consistent.
        return dataProvider.getCount();
    }

    /**
     * While the listener is null, all cell taps are ignored.
     */
    public void setListener(CellViewAdapter.Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setEditPermissions(CellViewAdapter.EditPermissions editPermissions) {
        this.editPermissions = editPermissions;
    }

    public void setCellViewState(CellViewState cellViewState) {
        this.cellViewState = cellViewState;
    }

    public void setInvalidateListener(InvalidateListener invalidateListener) {
        this.invalidateListener = invalidateListener;
    }




}
