/*
 * The shopping-cart form of the advanced list. init keeps typed references to the presenter and
 * the control. The toolbar is built from a subtotal row that holds the generic list toolbar, with
 * cart buttons inflated into its buttons container. This view serves as both the action listener
 * and the state callback of that toolbar. Pay maps to makePayment and Clear maps to deleteItems on
 * the presenter.
 */
package com.solrafen.norranex.ui.view.advanced.list.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.ShoppingCart;
import com.solrafen.norranex.ui.view.advanced.list.presenter.AdvancedListPresenter;
import com.solrafen.norranex.ui.view.advanced.list.presenter.ShoppingCartPresenter;

public class SShoppingCartView extends SAdvancedListView implements ShoppingCartToolBarView.ShoppingCartActionListener, ShoppingCartToolBarView.ShoppingCartStateCallback {
    private ShoppingCartPresenter presenter;
    private ShoppingCart control;

    public SShoppingCartView(Context context) {
        super(context);
    }

    public static SShoppingCartView createView(Context context,
                                               AdvancedControl advancedControl, AdvancedListPresenter presenter, DetailViewWrapper detailView) {
        SShoppingCartView view = new SShoppingCartView(context);
        view.init(advancedControl, presenter, detailView);
        return view;
    }

    @Override
    protected void init(AdvancedControl advancedControl, AdvancedListPresenter presenter,
                        DetailViewWrapper detailView) {
        super.init(advancedControl, presenter, detailView);
        // These casts throw ClassCastException unless a ShoppingCartPresenter and a ShoppingCart
        // control are passed.
        this.presenter = (ShoppingCartPresenter) presenter;
        this.control = (ShoppingCart) advancedControl;
    }

    @Override
    protected View getToolbarLayout(LayoutInflater inflater) {
        LinearLayout toolbarLayout = (LinearLayout) inflater.inflate(R.layout.shopping_cart_subtotal_row, null, false);
        // With attachToRoot true, inflate returns the root, so container is toolbarLayout itself,
        // and the lookup below searches the whole row.
        LinearLayout container = (LinearLayout) inflater.inflate(R.layout.list_toolbar, toolbarLayout, true);
        ViewGroup buttonsContainer = (ViewGroup) container.findViewById(R.id.buttonsContainer);
        inflater.inflate(R.layout.shopping_cart_toolbar, buttonsContainer, true);
        // toolbarView is an inherited field. This view is passed twice, once as action listener
        // and once as state callback.
        toolbarView = new ShoppingCartToolBarView(getAdvancedControl(), toolbarLayout, this, this, getShareButtonCustomTitle());
        return toolbarLayout;
    }

    @Override
    public void onPay() {
        presenter.makePayment();
    }

    @Override
    public void onClear() {
        presenter.deleteItems();
    }

    @Override
    public boolean isShowPay() {
        // Pay is shown only when an adapter exists, holds at least one item, and the control
        // enables the button, so an empty cart hides it.
        return getAdapter() != null && getAdapter().getItemCount() > 0 && control.isShowPayButton();
    }
}
