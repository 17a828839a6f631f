/*
 * Shows one view per table row through presenters built by the factory, and keeps each presenter
 * so later callbacks can reach it. A delete request from a presenter first opens an action view
 * through ActionsItemHelper. Only when that helper reports a dismissal is the delete passed to the
 * outside listener. Edits are passed straight through. setItems gives each row this adapter's
 * parent value, so setParentValue must be called before it. removeItem drops the row, shifts the
 * positions of the cached presenters and tells observers.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.ui.view.MultilineEntry.factories.ItemFactory;
import com.solrafen.norranex.ui.view.MultilineEntry.presenters.ItemPresenter;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.STableInputValue;

import java.util.ArrayList;
import java.util.List;

public class MultilineEntryAdapter extends ItemAdapter implements ActionsItemHelper.DismissListener, ItemPresenter.OnItemListener {

    private static final String TAG = MultilineEntryAdapter.class.getName();
    private final ItemFactory itemFactory;
    private final ActionsItemHelper actionsItemHelper;
    private List<STableInputValue.TableRow> tableRows = new ArrayList<>();
    private ItemPresenter.OnItemListener onItemListener;
    /**
     * Holds every presenter made by getView, in creation order. It is cleared by setItems and
     * pruned by removeItem.
     */
    private List<ItemPresenter> cachedPresenters = new ArrayList<>();

    public MultilineEntryAdapter(ActionView actionView, ItemFactory itemFactory) {
        this.itemFactory = itemFactory;
        this.actionsItemHelper = new ActionsItemHelper(actionView, this);
    }

    @Override
    public void onDismiss(int position) {
        // Needs setOnItemListener to have been called first, or this call fails on a null
        // listener.
        onItemListener.onItemDelete(cachedPresenters.get(position).getSFormValue(), position);
    }

    @Override
    public void onItemDelete(SFormValue formValue, int position) {
        actionsItemHelper.openActionView(cachedPresenters.get(position).getView(), position);
    }

    @Override
    public void onItemEdit(SFormValue formValue, int position) {
        onItemListener.onItemEdit(formValue, position);
    }

    public void setOnItemListener(ItemPresenter.OnItemListener listener) {
        onItemListener = listener;
    }

    @Override
    public int getCount() {
        return tableRows.size();
    }

    @Override
    public boolean isEmpty() {
        return tableRows.isEmpty();
    }

    @Override
    public View getView(ViewGroup parent, int position) {
        // Each call builds a new presenter rather than reusing one, so the cache grows by one
        // entry for every view requested.
        ItemPresenter presenter = itemFactory.createPresenter(parent);
        cachedPresenters.add(presenter);
        presenter.setPosition(position);
        presenter.setOnItemListener(this);
        STableInputValue.TableRow tableRow = tableRows.get(position);
        SFormValue value = tableRow.getRow();
        presenter.bind(value);
        return presenter.getView();
    }

    public void removeItem(int position) {
        if (position >= 0 && position < getCount()) {
            tableRows.remove(position);
            offsetPositionItemsForRemove(position);
            notifyItemRemoved(position);
        } else {
            Log.e(TAG, "Invalid position = " + position);
        }
    }

    public void setItems(List<STableInputValue.TableRow> tableRows){
        cachedPresenters.clear();
        // Keeps the caller's list itself, so a later removeItem also removes the row from that
        // list.
        this.tableRows = tableRows; 
        for (STableInputValue.TableRow tableRow : tableRows) {
            tableRow.getRow().setParentValue(getParentValue());
        }
        notifyDataSetChanged();
    }
    void offsetPositionItemsForRemove(int removedPosition) {
        int cachedCount = cachedPresenters.size();
        // Example: with presenters at positions 0, 1 and 2, removing position 1 drops that
        // presenter from the cache and moves the one at 2 down to 1. Going backwards means
        // removing index i does not shift the entries still to be visited.
        for (int i = cachedCount - 1; i >= 0; i--) {
            ItemPresenter itemPresenter = cachedPresenters.get(i);
            if (itemPresenter != null) {
                final int position = itemPresenter.getPosition();
                if (position == removedPosition) {
                    cachedPresenters.remove(i);
                } else if (position > removedPosition) {
                    itemPresenter.setPosition(position - 1);
                }
            }
        }
    }
}
