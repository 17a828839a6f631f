/*
 * Holds the position, listener and value of one entry row. bind stores the value before calling
 * the subclass's onBind, so the notify methods report the value last bound together with the
 * current position. Subclasses build the row view and call notifyItemEdit or notifyItemDelete from
 * their own controls.
 */
package com.solrafen.norranex.ui.view.MultilineEntry.presenters;

import android.view.View;

import com.solrafen.norranex.values.SFormValue;

/**
 * Shows one entry (a row value) of a multiline entry input and tells the listener when the entry is
 * to be edited or removed.
 */
public abstract class ItemPresenter {

    public interface OnItemListener {
        void onItemDelete(SFormValue formValue, int position);

        void onItemEdit(SFormValue formValue, int position);
    }

    /**
     * bind does not change this; the listener gets whatever setPosition last stored, 0 until it is
     * called.
     */
    private int position;
    private OnItemListener onItemListener;
    private SFormValue sFormValue;

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setOnItemListener(OnItemListener onItemListener) {
        this.onItemListener = onItemListener;
    }

    public SFormValue getSFormValue() {
        return sFormValue;
    }

    public void bind(SFormValue value) {
        this.sFormValue = value;
        onBind(value);
    }

    public abstract View getView();

    protected abstract void onBind(SFormValue value);

    /**
     * Does nothing while no listener is set. The value sent is the one from the last bind, null
     * before any bind.
     */
    protected void notifyItemEdit() {
        if (onItemListener != null) {
            onItemListener.onItemEdit(sFormValue, position);
        }
    }

    protected void notifyItemDelete() {
        if (onItemListener != null) {
            onItemListener.onItemDelete(sFormValue, position);
        }
    }
}
