package com.solrafen.norranex.interfaces;

/**
 * A control whose default value is a formula.
 */
public interface HasDefaultValue {

    String getDefaultValue();
}
