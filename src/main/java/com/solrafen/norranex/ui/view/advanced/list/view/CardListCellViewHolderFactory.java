/*
 * Builds card-style cell holders for an advanced list control, giving each the control's cell
 * controls, cell height and width, a background provider and one shared formulas manager.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.view.View;
import android.view.ViewGroup;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.ui.view.ControlValueFormulasManager;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.values.SFormValue;

public class CardListCellViewHolderFactory implements CellViewHolderFactory {
    private AdvancedControl control;
    private SViewFactory sViewFactory;
    private CellViewBackgroundProvider backgroundProvider;
    /**
     * Built once from the cell controls with an empty form value; every create call passes this
     * same instance to the new holder.
     */
    private final ControlValueFormulasManager formulasManagerPrototype;

    public CardListCellViewHolderFactory(AdvancedControl control, SViewFactory sViewFactory, CellViewBackgroundProvider backgroundProvider) {
        this.control = control;
        this.sViewFactory = sViewFactory;
        this.backgroundProvider = backgroundProvider;
        formulasManagerPrototype = new ControlValueFormulasManager(control.getCellControls(), new SFormValue(""));
    }

    @Override
    public CellViewHolder create (ViewGroup parent, View v) {
        // Cell height and width are read from the control on each call rather than cached; parent
        // is not used here, only the inflated view v is passed on.
        return new CardListCellViewHolder(sViewFactory, control.getCellControls(), control.getCellViewHeight(), control.getCellViewWidth(), backgroundProvider, formulasManagerPrototype, v);
    }
}
