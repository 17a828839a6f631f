/*
 * Extends the advanced list presenter to keep a subtotal in the toolbar in step with the cart's
 * items, and adds checkout and bulk removal. Each path that changes the shown items (a load, a
 * single delete, a clear) first lets the base class do its work and then recomputes the subtotal
 * from the data provider's current items. deleteItems clears the list on screen at once, then
 * removes each item from the datasource on an IO thread and reports failures by toast on the main
 * thread. makePayment pushes the payment form named by the ShoppingCart control.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.config.controls.ShoppingCart;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceRemoveResult;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.view.advanced.list.view.ShoppingCartToolBarView;
import com.solrafen.norranex.ui.view.advanced.list.view.ToolbarViewWrapper;
import com.solrafen.norranex.values.SFormValue;
import com.solrafen.norranex.values.SValue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The presenter of the shopping cart list: the items the user added to the cart datasource, their
 * subtotal (price times quantity) in the toolbar, the checkout that opens the payment form and the
 * clearing of the cart.
 */
public class ShoppingCartPresenter extends AdvancedListPresenterImpl {
    private static final String TAG = ShoppingCartPresenter.class.getSimpleName();

    public ShoppingCartPresenter(AdvancedControl control, DatasourceItem parentDatasourceItem,
                                 DataSourceDataProvider dataProvider, DataLoader loader,
                                 NewNorranexRequestor requestor) {
        super(control, parentDatasourceItem, dataProvider, loader, requestor);
    }

    /**
     * Opens the payment form of the cart.
     */
    public void makePayment() {
        // The cast requires the control to be a ShoppingCart; any other AdvancedControl fails here
        // with a ClassCastException.
        String paymentFormId = ((ShoppingCart) getControl()).getPaymentFormCtrlId();
        // A null or empty form id only logs and returns, so no form is pushed.
        if (StringUtils.isEmpty(paymentFormId)) {
            Log.e(TAG, "No payment form for the shopping cart " + getControl().getControlId());
            return;
        }
        NorranexApplication.getFormManager().pushForm(new SFormValue(paymentFormId));
    }

    /**
     * Removes all the items of the cart.
     */
    public void deleteItems() {
        // The copy is taken before clearItems so the removals work from the items shown at that
        // moment, whatever clearItems does to the provider's list.
        final List<DatasourceItem> items = new ArrayList<>(getDataProvider().getItems());
        clearItems();
        // flatMap merges the removals, so results can arrive in any order; an empty cart completes
        // at once with nothing removed.
        Observable.from(items)
                .flatMap(new Func1<DatasourceItem, Observable<DataSourceRemoveResult>>() {
                    @Override
                    public Observable<DataSourceRemoveResult> call(DatasourceItem item) {
                        // dataSourceInteractor is inherited from the base presenter; each item
                        // gives one removal result.
                        return dataSourceInteractor.removeItem(item).toObservable();
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DataSourceRemoveResult>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error from any removal ends the merged stream, so results still
                        // pending no longer reach onNext.
                        Log.e(TAG, e.getMessage(), e);
                        getView().showToast("Delete item failed");
                    }

                    @Override
                    public void onNext(DataSourceRemoveResult result) {
                        // A removal that ends normally but reports failure shows the same toast,
                        // once for each failed item.
                        if (!result.isSuccess()) {
                            getView().showToast("Delete item failed");
                        }
                    }
                });
    }

    @Override
    public void onDataLoaded(List<DatasourceItem> newLoadedItems) {
        // The base class handles the load first, so the subtotal is computed from the newly loaded
        // items.
        super.onDataLoaded(newLoadedItems);
        updateSubtotal();
    }

    @Override
    public void deleteItem(int position) {
        super.deleteItem(position);
        updateSubtotal();
    }

    @Override
    public void clearItems() {
        super.clearItems();
        updateSubtotal();
    }

    private void updateSubtotal() {
        // Toolbars of other kinds show no subtotal and are left untouched.
        ToolbarViewWrapper toolbar = getView().getToolbar();
        if (toolbar instanceof ShoppingCartToolBarView) {
            ((ShoppingCartToolBarView) toolbar).setSubtotalPrice(calculateSubtotal());
        }
    }

    /**
     * Sums price times quantity with BigDecimal, so decimals stay exact: price "2.50" with
     * quantity "3" and price "10" with quantity "1" give 7.50 + 10 = 17.50. An item whose price or
     * quantity is missing or blank is skipped, and an unparsable one is logged and skipped while
     * the rest are still summed.
     */
    private BigDecimal calculateSubtotal() {
        BigDecimal subtotal = BigDecimal.ZERO;
        for (DatasourceItem item : getDataProvider().getItems()) {
            SValue price = DataSourceUtils.getValueFromDSByFiledId(item, "price");
            SValue quantity = DataSourceUtils.getValueFromDSByFiledId(item, "quantity");
            if (price != null && quantity != null
                    && StringUtils.isNotBlank(price.getTextValue()) && StringUtils.isNotBlank(quantity.getTextValue())) {
                try {
                    subtotal = subtotal.add(new BigDecimal(price.getTextValue())
                            .multiply(new BigDecimal(quantity.getTextValue())));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "Wrong price or quantity of the item " + item.getPrimaryKey(), e);
                }
            }
        }
        // An empty cart gives BigDecimal.ZERO.
        return subtotal;
    }
}
