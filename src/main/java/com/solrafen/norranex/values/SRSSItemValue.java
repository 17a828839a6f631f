/*
 * Wraps a single RSS item for a control and counts as empty exactly when no item is set. Equality
 * and hashing add the item to whatever the inherited equals and hashCode compare, and a clone
 * shares the same item object.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.rssfeeds.RssItem;

public class SRSSItemValue extends SValue {

    private RssItem rssItem;

    public SRSSItemValue() {
    }

    public SRSSItemValue(String controlId) {
        super(controlId);
    }

    public RssItem getRssItem() {
        return rssItem;
    }

    public void setRssItem(RssItem rssItem) {
        this.rssItem = rssItem;
    }

    protected final void copyTo(SRSSItemValue target) {
        super.copyTo(target);
        target.rssItem = rssItem;
    }

    @Override
    public boolean isEmpty() {
        return rssItem == null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two values with equal items are still unequal if the inherited comparison fails.
        if (!super.equals(o)) return false;

        SRSSItemValue sValue = (SRSSItemValue) o;

        // Null-safe: two null items count as equal, while one null and one set count as different.
        return !(rssItem != null ? !rssItem.equals(sValue.rssItem) : sValue.rssItem != null);

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (rssItem != null ? rssItem.hashCode() : 0);
        return result;
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    @Override
    public SRSSItemValue clone(String controlId) {
        SRSSItemValue clone = new SRSSItemValue();
        copyTo(clone);
        clone.setControlId(controlId);
        return clone;
    }
}
