/*
 * Wraps a single Business as a form value; copies and clones keep a reference to the same Business
 * object rather than a copy of it.
 */
package com.solrafen.norranex.values;

import com.solrafen.norranex.config.controls.Business;

public class SBusinessValue extends SValue {
    private Business business;

    protected final void copyTo(SBusinessValue other) {
        super.copyTo(other);
        other.business = business;
    }

    @Override
    public SBusinessValue clone(String newControlId) {
        SBusinessValue cloned = new SBusinessValue();
        copyTo(cloned);
        // The id is set after copyTo, so the clone carries newControlId.
        cloned.setControlId(newControlId);
        return cloned;
    }

    public Business getBusiness() {
        return business;
    }

    public void setBusiness(Business business) {
        this.business = business;
    }
}
