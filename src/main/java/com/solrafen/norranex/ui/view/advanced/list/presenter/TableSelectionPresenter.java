package com.solrafen.norranex.ui.view.advanced.list.presenter;

import com.solrafen.norranex.values.STableSelectionValue;

/**
 * The presenter of a table selection: besides the list it keeps the selected rows as the control's value.
 */
public interface TableSelectionPresenter extends AdvancedListPresenter {
    STableSelectionValue getValue();

    /**
     * Takes the value and checks the items it holds.
     */
    void setValue(STableSelectionValue value);
}
