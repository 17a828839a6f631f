/*
 * A payment button that switches itself off while the current user's shopping cart holds nothing
 * to buy. init registers the view for invalidation of data source -2 and runs a first check, and
 * each later invalidation reruns that check on the UI thread. The check runs only for controls
 * whose payment source type is "shoppingCart". It counts this user's cart rows whose quantity and
 * price are above zero, and a count of zero disables the button. Two flags are kept apart: enabled
 * is what callers ask for, shoppingCartEmpty is what the query found, and the real state is their
 * combination.
 */
package com.solrafen.norranex.ui.view;

import android.content.Context;
import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.controls.PaymentControl;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceInvalidateListener;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.utils.ViewUtils;
import com.solrafen.norranex.values.SImageValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SPaymentControlView extends SCustomButtonView<SImageValue, PaymentControl> implements DataSourceInvalidateListener {

    private final String TAG = SPaymentControlView.class.getSimpleName();
    private boolean enabled;
    private boolean shoppingCartEmpty;

    public SPaymentControlView(Context context, PaymentControl control) {
        super(context, control);
    }

    @Override
    protected void init() {
        super.init();
        // The state left by super.init is recorded before any query can change it, so setDisabled
        // has the caller's value to combine with.
        enabled = isEnabled();
        // -2 is the shopping cart data source
        DataSourceManager.getInstance().registerInvalidateListener(this, -2);
        refreshShoppingCartEmpty();
    }

    private void refreshShoppingCartEmpty() {
        PaymentControl control = getControl();
        if (control != null) {
            // For any other source type no query runs, shoppingCartEmpty stays false, and the
            // button follows enabled alone; a null source type would throw here.
            if (control.getPaymentSourceType().equals("shoppingCart")) {
                DataSourceManager.getInstance().select(composeCartHasItemsToBuyQuery(), new AsyncHandler<DataSourceSelectResult>() {
                    @Override
                    public void onSuccess(DataSourceSelectResult result) {
                        // A total of 3 gives setDisabled(false), so the button is enabled if
                        // enabled is true; a total of 0 disables it.
                        setDisabled(result.getTotal() == 0);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                });
            }
        }
    }

    private SelectDataQuery composeCartHasItemsToBuyQuery() {
        SelectDataQuery resultQuery = new SelectDataQuery();
        // If data source -2 is not configured, the query is returned without a data source id or
        // where items.
        DataSource shoppingCartDS = NorranexApplication.getConfig().getDataSourceById(-2);
        if (shoppingCartDS != null) {
            resultQuery.setDataSourceId(-2);
            List<WhereItem> whereItems = new ArrayList<WhereItem>();
            DataField userIdField = shoppingCartDS.getFieldById("norranex_userid");
            // The three conditions are joined with AND: the user id equals the current user's id,
            // quantity > 0 and price > 0, so a row with quantity 2 and price 0 does not count.
            whereItems.add(new WhereItem(userIdField, AdvancedSearchCondition.EQUALS, String.valueOf(NorranexApplication.getInstance().getUserInfo().getID()), "AND"));
            DataField productQuantityField = shoppingCartDS.getFieldById("quantity");
            whereItems.add(new WhereItem(productQuantityField, AdvancedSearchCondition.GREATER, "0.0", "AND"));
            DataField productPriceField = shoppingCartDS.getFieldById("price");
            whereItems.add(new WhereItem(productPriceField, AdvancedSearchCondition.GREATER, "0.0", "AND"));
            resultQuery.setWhereItems(whereItems);
        }
        return resultQuery;
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys, Map<String, String> values) {
        // An invalidation may arrive off the UI thread, and then the refresh is posted to run on
        // the view's UI thread.
        if(ViewUtils.isInUIThread()) {
            refreshShoppingCartEmpty();
        }else {
            post(new Runnable() {
                @Override
                public void run() {
                    refreshShoppingCartEmpty();
                }
            });
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // If a caller enables the button while the cart is empty, the view stays disabled; a later
        // setDisabled(false) restores it, because enabled was remembered.
        super.setEnabled(!shoppingCartEmpty && enabled);
    }

    public void setDisabled(boolean shoppingCartEmpty) {
        this.shoppingCartEmpty = shoppingCartEmpty;
        super.setEnabled(!shoppingCartEmpty && enabled);
    }
}
