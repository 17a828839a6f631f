/*
 * Builds payment details from one user's shopping cart, which is stored as rows in a data source.
 * getPaymentDetails loads the cart with a synchronous query on the user id column and drops null
 * and deleted rows. It then turns each row into a payment item built from its itemId, quantity and
 * price fields. The data source id and user id set in the constructor decide which rows are read,
 * and the total is calculated only after every item is attached.
 */
package com.solrafen.norranex.payments.sources;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.PaymentSettings;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.query.DataSourceSelectResult;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.payments.PaymentDetails;
import com.solrafen.norranex.payments.PaymentItem;
import com.solrafen.norranex.values.SAddressInputValue;
import com.solrafen.norranex.values.SValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ShoppingCartSourceImpl extends PaymentSourceImpl {

    private final String TAG = ShoppingCartSourceImpl.class.getSimpleName();
    private int userId;
    private int dataSourceId;

    public ShoppingCartSourceImpl(PaymentSettings settings, int dataSourceId, int userId) {
        super(settings);
        this.dataSourceId = dataSourceId;
        this.userId = userId;
    }

    @Override
    public PaymentDetails getPaymentDetails(SAddressInputValue.Address shippingAddress)
            throws IOException, PaymentDetails.InsufficientPaymentInfoException,
            PaymentDetails.WrongAddressException {

        // A null result covers a thrown query, a failed result and a result with no items. A cart
        // whose rows are all deleted is not null, so it goes on with an empty item list.
        Iterable<DatasourceItem> cartItems = selectProductsInShoppingCart();
        if (cartItems == null) {
            throw new IOException("Shopping cart is empty or could not be loaded");
        }
        return makePaymentDetails(cartItems, shippingAddress);
    }

    private Iterable<DatasourceItem> selectProductsInShoppingCart() {
        SelectDataQuery query = getQuery();
        DataSourceSelectResult result = null;
        try {
            // Exceptions are logged at debug level and swallowed, so result stays null and the
            // caller reports it as an IOException.
            result = DataSourceManager.getInstance().selectSync(query);
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        Iterable<DatasourceItem> cartItems = null;
        if(result != null && result.isSuccess()
            && result.getItems() != null && !result.getItems().isEmpty()){
            cartItems = result.getItems();
        }

        if(cartItems != null){
            // Guava's filter returns a lazy view, so the predicate runs again each time the
            // iterable is walked.
            cartItems = FluentIterable.from(cartItems)
                .filter(new Predicate<DatasourceItem>() {
                    @Override
                    public boolean apply(DatasourceItem input) {
                        return input != null && !input.isNorranexIsDeleted();
                    }
                });
        }

        return cartItems;
    }

    private SelectDataQuery getQuery() {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(dataSourceId);
        List<WhereItem> where = new ArrayList<WhereItem>();
        DataField dataField = new DataField();
        // Matches rows whose norranex_userid field equals the user id as text; for example, userId
        // 42 is compared with "42".
        dataField.setId("norranex_userid");
        where.add(new WhereItem(dataField, AdvancedSearchCondition.EQUALS, String.valueOf(userId), "AND"));
        query.setWhereItems(where);
        // The maximum page size asks for the whole cart in a single page.
        query.setPageSize(Integer.MAX_VALUE);
        return query;
    }

    private PaymentDetails makePaymentDetails(Iterable<DatasourceItem> cartItems,
                                              SAddressInputValue.Address shippingAddress)
            throws IOException, PaymentDetails.InsufficientPaymentInfoException,
            PaymentDetails.WrongAddressException {

        PaymentDetails details = new PaymentDetails(paymentSettings.getCurrency(),
                paymentSettings.getCurrencySymbol(), paymentSettings.isLiveMode());
        // shippingAddress must not be null, because isEmpty is called on it directly; an empty
        // address is simply not attached.
        if (!shippingAddress.isEmpty()) {
            details.setShippingAddress(shippingAddress);
        }
        List<PaymentItem> paymentItems = new ArrayList<PaymentItem>();
        PaymentItem paymentItem;
        for (DatasourceItem currentItem : cartItems) {
            if(currentItem != null) {
                paymentItem = makePaymentItem(currentItem);
                paymentItems.add(paymentItem);
            }
        }
        details.setPaymentItems(paymentItems);
        // Must come after setPaymentItems so that the total covers the items just added.
        details.calculatePaymentAmount();
        return details;
    }

    private PaymentItem makePaymentItem(DatasourceItem dsItem) {
        SValue valueId = DataSourceUtils.getValueFromDSByFiledId(dsItem, "itemId");
        SValue valueQuantity = DataSourceUtils.getValueFromDSByFiledId(dsItem, "quantity");
        SValue valueAmount = DataSourceUtils.getValueFromDSByFiledId(dsItem, "price");
        // A missing field falls back to an empty id or price and a quantity of "0", rather than
        // failing.
        String itemId = valueId != null ? valueId.getTextValue() : "";
        String itemQuantity = valueQuantity != null ? valueQuantity.getTextValue() : "0";
        String itemAmount = valueAmount != null ? valueAmount.getTextValue() : "";
        PaymentItem paymentItem = getPaymentItem(itemId, itemAmount, itemQuantity);
        // Line cost is price times quantity; for example, price 2.50 and quantity 3 give 7.50.
        BigDecimal totalItemCost = paymentItem.getPrice().multiply(
                new BigDecimal(paymentItem.getQuantity()));

        // The description uses the raw quantity text, producing for example "A12 (3 - $7.50)" when
        // the currency symbol is "$".
        String itemDescription = itemId+" ("+itemQuantity+" - "+paymentSettings.getCurrencySymbol()+totalItemCost+")";
        return paymentItem.setDescription(itemDescription);
    }
}
