/*
 * Adds no members to AdvancedControl; it only names a separate type.
 */
package com.solrafen.norranex.config.controls;

public interface AdvancedList extends AdvancedControl {
}
