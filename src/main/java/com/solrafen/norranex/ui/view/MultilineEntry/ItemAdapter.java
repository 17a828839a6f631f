/*
 * Defines an abstract adapter that hands out item views by position and tells registered observers
 * when its data changes. Subclasses supply the count, the emptiness check and view creation. The
 * parent form value is only stored here, for subclasses to read. The broadcast methods pass full
 * refreshes and single-row removals on to every registered observer.
 */
package com.solrafen.norranex.ui.view.MultilineEntry;

import android.database.Observable;
import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.values.SFormValue;

abstract class ItemAdapter {
    private final AdapterDataObservable mObservable = new AdapterDataObservable();
    private SFormValue parentValue;

    public final void notifyDataSetChanged() {
        mObservable.notifyChanged();
    }

    public final void notifyItemRemoved(int position) {
        mObservable.notifyItemRemoved(position);
    }
    /**
     * Android's Observable rejects a null observer and one that is already registered, throwing in
     * both cases.
     */
    public void registerAdapterDataObserver(DataObserver observer) {
        mObservable.registerObserver(observer);
    }

    public void unregisterAdapterDataObserver(DataObserver observer) {
        mObservable.unregisterObserver(observer);
    }
    public void setParentValue(SFormValue parentValue) {
        this.parentValue = parentValue;
    }
    protected SFormValue getParentValue() {
        return parentValue;
    }
    public interface DataObserver {

        void onChanged();

        void notifyItemRemoved(int position);
    }

    public static class AdapterDataObservable extends Observable<ItemAdapter.DataObserver> {
        public void notifyChanged() {
            // The loop runs from the end, so an observer that unregisters itself during its
            // callback does not make the loop skip the next observer.
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).onChanged();
            }
        }

        public void notifyItemRemoved(int position) {
            for (int i = mObservers.size() - 1; i >= 0; i--) {
                mObservers.get(i).notifyItemRemoved(position);
            }
        }
    }

    public abstract View getView(ViewGroup parent, int position);

    public abstract int getCount();

    public abstract boolean isEmpty();
}
