/*
 * Abstract toolbar contract: store an integer mode, read it back, redraw.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

public abstract class ToolbarViewWrapper{

    abstract void toolbarUpdate();

    abstract void setMode(int mode);

    public abstract int getMode();
}
