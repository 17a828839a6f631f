/*
 * Common base for list-backed input presenters, holding both ids taken from the control.
 */
package com.solrafen.norranex.ui.view;

import com.solrafen.norranex.config.controls.AbstractListInput;

public abstract class BaseListPresenter<T> {

    protected String controlId;
    protected String listControlId;

    /**
     * Both ids are read once, at construction.
     */
    public BaseListPresenter(AbstractListInput control) {
        this.listControlId = control.getListControlId();
        this.controlId = control.getControlId();
    }

}
