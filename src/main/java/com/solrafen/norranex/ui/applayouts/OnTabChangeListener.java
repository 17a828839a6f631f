package com.solrafen.norranex.ui.applayouts;

public interface OnTabChangeListener {

    /**
     * @param index the position of the tab among the tabs (dividers not counted)
     */
    void changeTab(int index, String controlId);
}
