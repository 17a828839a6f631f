/*
 * Holds a list of SListItem entries together with the index of the item currently at the top, and
 * supports cloning under a new control id.
 */
package com.solrafen.norranex.values;

import java.util.ArrayList;
import java.util.List;

public class SListItemValue extends SValue {

    private List<SListItem> values;

    private int currentTopItem;

    protected final void copyTo(SListItemValue target) {
        super.copyTo(target);
        // A new ArrayList gives the copy its own list, so adding or removing items there leaves
        // this list alone, though both lists hold the same item objects; a null list stays null.
        target.values = values == null ? null : new ArrayList<>(values);
        target.currentTopItem = currentTopItem;
    }


    public SListItemValue(String section) {
        super(section);
        this.values = new ArrayList<>();
    }

    /**
     * Leaves values null; clone relies on copyTo to fill it in.
     */
    public SListItemValue() {
    }

    public List<SListItem> getValues() {
        return values;
    }

    public void setValues(List<SListItem> values) {
        this.values = values;
    }

    public int getCurrentTopItem() {
        return currentTopItem;
    }

    public void setCurrentTopItem(int currentTopItem) {
        this.currentTopItem = currentTopItem;
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public SListItemValue clone(String controlId) {
        SListItemValue clone = new SListItemValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }
}
