/*
 * An audio value that takes all its content and behaviour from SFileValue, adding only typed copy,
 * clone and empty-factory helpers.
 */
package com.solrafen.norranex.values;

public class SAudioValue extends SFileValue {

    protected final void copyTo(SAudioValue other) {
        super.copyTo(other);
    }

    public static SAudioValue createEmpty() {
        SAudioValue value = new SAudioValue();
        value.setEmpty(true);
        return value;
    }

    public SAudioValue() {
        super();
    }

    public SAudioValue(String controlId) {
        super(controlId);
    }

    @Override
    public SAudioValue clone(String newControlId) {
        // The id is set after copyTo, so the clone carries newControlId whatever the base copy
        // writes.
        SAudioValue cloned = new SAudioValue();
        copyTo(cloned);
        cloned.setControlId(newControlId);
        return cloned;
    }
}
