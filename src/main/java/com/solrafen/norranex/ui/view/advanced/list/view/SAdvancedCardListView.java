/*
 * Builds the saved-cards list and supplies its cells. createView wires the control, presenter and
 * detail view through init and then sets the edit view, and the list asks getCellViewHolderFactory
 * for the factory that builds the card cells.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;

import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.ui.view.SView;
import com.solrafen.norranex.ui.view.SViewFactory;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenter;

/**
 * The list of the user's saved credit cards: a vertical list whose cells show a card each.
 */
public class SAdvancedCardListView extends SAdvancedListView {

    public SAdvancedCardListView(Context context) {
        super(context);
    }

    public static SView createView(Context context, AdvancedControl advancedControl,
                                   AdvancedListPresenter presenter, ItemEditView itemEditView, DetailViewWrapper detailView) {
        SAdvancedCardListView view = new SAdvancedCardListView(context);
        view.init(advancedControl, presenter, detailView);
        view.setItemEditView(itemEditView);
        return view;
    }

    @Override
    protected CellViewHolderFactory getCellViewHolderFactory(CellViewBackgroundProvider backgroundProvider) {
        // The cell factory gets the control, a view factory bound to this view's context and
        // requestor, and the background provider that the superclass passes in.
        return new CardListCellViewHolderFactory(getAdvancedControl(),
                new SViewFactory(getContext(), getRequestor()), backgroundProvider);
    }
}
