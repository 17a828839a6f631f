package com.solrafen.norranex.ui.view.advanced.list.view;

/**
 * The toolbar of a list that shows no header: it only keeps the mode it is given.
 */
public class NoToolbarView extends ToolbarViewWrapper {
    private int mode = 0;

    @Override
    void toolbarUpdate() {
        // nothing to show
    }

    @Override
    void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public int getMode() {
        return mode;
    }
}
