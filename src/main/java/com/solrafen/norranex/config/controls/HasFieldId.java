/*
 * Lets controls expose one bound field id; Image, Label and LocationInput implement it.
 */
package com.solrafen.norranex.config.controls;

import com.solrafen.norranex.config.FieldId;

public interface HasFieldId {
    FieldId getFieldId();
}
