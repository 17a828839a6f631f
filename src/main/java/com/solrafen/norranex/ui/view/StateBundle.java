/*
 * Keeps per-control UI state (scroll offsets, page index, input flag, drawing color and brush
 * size, map state) in one Bundle. Each key is the control id plus a fixed suffix. Every getter
 * returns a default when its key was never set.
 */
package com.solrafen.norranex.ui.view;

import android.os.Bundle;

import java.io.Serializable;

public class StateBundle {

    private static final String TAG = StateBundle.class.getSimpleName();

    private Bundle bundle = new Bundle();

    /**
     * The two parts are joined with no separator, so "form1" and "_scroll_y" become
     * "form1_scroll_y".
     */
    private String composeKey(String controlId, String postfix) {
        return controlId + postfix;
    }

    public void setScrollPosition(String controlId, int x) {
        bundle.putInt(composeKey(controlId, "_scroll_position"), x);
    }

    public int getScrollPosition(String controlId) {
        return bundle.getInt(composeKey(controlId, "_scroll_position"), 0);
    }

    public void setScrollY(String controlId, int y) {
        bundle.putInt(composeKey(controlId, "_scroll_y"), y);
    }

    public int getScrollY(String controlId) {
        return bundle.getInt(composeKey(controlId, "_scroll_y"), 0);
    }

    public void setCurrentPage(String controlId, int x) {
        bundle.putInt(composeKey(controlId, "_current_page"), x);
    }

    public int getCurrentPage(String controlId) {
        return bundle.getInt(composeKey(controlId, "_current_page"), 0);
    }

    public void setHasUserInput(String controlId, boolean hasUserInput) {
        bundle.putBoolean(composeKey(controlId, "_has_user_input"), hasUserInput);
    }

    public boolean getHasUserInput(String controlId) {
        return bundle.getBoolean(composeKey(controlId, "_has_user_input"), false);
    }

    public void setDrawInputColor(String controlId, int color) {
        bundle.putInt(composeKey(controlId, "_color"), color);
    }

    public int getDrawInputColor(String controlId) {
        // The default is opaque black in ARGB form: full alpha with zero red, green and blue.
        return bundle.getInt(composeKey(controlId, "_color"), 0xFF000000);
    }

    public void setDrawInputBrushSize(String controlId, float size) {
        bundle.putFloat(composeKey(controlId, "_brush_size"), size);
    }

    public float getDrawInputBrushSize(String controlId) {
        // A 10f brush is used until a size is stored.
        return bundle.getFloat(composeKey(controlId, "_brush_size"), 10f);
    }

    public void setMapState(String controlId, Serializable mapState) {
        bundle.putSerializable(composeKey(controlId, "_map_state"), mapState);
    }

    public Serializable getMapState(String controlId) {
        // Returns null when no map state was stored for the control.
        return bundle.getSerializable(composeKey(controlId, "_map_state"));
    }
    
    /**
     * True only while no setter has been called since construction.
     */
    public boolean isEmpty() {
    	return bundle.isEmpty();
    }

}
