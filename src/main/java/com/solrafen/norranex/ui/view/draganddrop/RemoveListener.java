/*
 * Marker interface with no methods, so implementing it adds no callbacks.
 */
package com.solrafen.norranex.ui.view.draganddrop;

public interface RemoveListener {
}
