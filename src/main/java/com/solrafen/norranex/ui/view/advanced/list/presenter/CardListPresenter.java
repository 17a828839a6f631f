/*
 * Turns a tapped saved-card row into a credit card form value and hands it back through the form
 * manager, and on delete removes the card remotely before removing the row locally. Row fields are
 * read from the item's raw values map by fixed keys, with StripeId used as the card id. The remote
 * delete does not block anything: the superclass removes the row right after the request is
 * issued, whatever its outcome.
 */
package com.solrafen.norranex.ui.view.advanced.list.presenter;

import android.util.Log;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.controls.AdvancedControl;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.DeleteSavedCardCommand;
import com.solrafen.norranex.values.SCardInputValue;
import com.solrafen.norranex.values.SFormValue;

import java.io.IOException;

public class CardListPresenter extends AdvancedListPresenterImpl {

    private static final String TAG = CardListPresenter.class.getSimpleName();
    private NewNorranexRequestor requestor;

    /**
     * Keeps its own reference to the network client, which is also passed to the superclass, for
     * the saved-card delete request.
     */
    public CardListPresenter(AdvancedControl control, DatasourceItem parentDatasourceItem, DataSourceDataProvider dataProvider, DataLoader dataLoader, NewNorranexRequestor networkClient) {
        super(control, parentDatasourceItem, dataProvider, dataLoader, networkClient);
        requestor = networkClient;
    }

    @Override
    public void onItemClick(int position) {
        // The superclass click handling runs first, and then the card is built from the row at the
        // same position.
        super.onItemClick(position);
        DatasourceItem item = getDataProvider().getItem(position);
        String scardControlId = getControl().getControlId();
        // The card value is keyed by the control id with a _list suffix, while the enclosing form
        // value below uses the bare control id.
        SCardInputValue scardValue = new SCardInputValue(scardControlId + "_list");
        SCardInputValue.CreditCard cv = new SCardInputValue.CreditCard();
        // Each raw value is cast to String, so a missing key gives a null field, while a value of
        // another type throws ClassCastException.
        cv.setNumber((String)(item.getRawValues().get("Number")))
                .setExpMonth((String)item.getRawValues().get("ExpMonth"))
                .setExpYear((String)item.getRawValues().get("ExpYear"))
                .setCvc((String)item.getRawValues().get("CvcCode"))
                .setBrand((String)item.getRawValues().get("Brand"))
                .setCardId((String)item.getRawValues().get("StripeId"))
                .setAddressLine1((String)item.getRawValues().get("AddressLine1"))
                .setAddressLine2((String)item.getRawValues().get("AddressLine2"))
                .setAddressCity((String)item.getRawValues().get("AddressCity"))
                .setAddressState((String)item.getRawValues().get("AddressState"))
                .setAddressCountry((String)item.getRawValues().get("AddressCountry"))
                .setAddressZip((String)item.getRawValues().get("AddressZip"))
                .setCardholderName((String)item.getRawValues().get("CardholderName"));

        scardValue.setCreditCard(cv);
        SFormValue formvalue = new SFormValue(scardControlId);
        formvalue.addControlValue(scardValue);
        NorranexApplication.getFormManager().popForm(formvalue, true);
    }

    @Override
    public void deleteItem(int position) {
        DatasourceItem item = getDataProvider().getItem(position);
        // A remote delete is attempted only when the row has a non-empty StripeId; rows without
        // one are removed only from the local list.
        String stripeCardId = (String)item.getRawValues().get("StripeId");
        if (stripeCardId != null && !stripeCardId.isEmpty())
            deleteCardFromStripe(stripeCardId);
        super.deleteItem(position);
    }

    private void deleteCardFromStripe(String stripeCardId) {
        // App id and user id go into the command as decimal strings, and the live-mode flag is
        // taken from the configured payment settings.
        long appid = NorranexApplication.getInstance().getAppModule().getAppId();
        int userId = NorranexApplication.getInstance().getUserInfo().getID();
        boolean isLive = NorranexApplication.getConfig().getPaymentSettings().isLiveMode();

        DeleteSavedCardCommand deleteSavedCardCommand = new DeleteSavedCardCommand.DeleteSavedCardCommandBuilder(String.valueOf(appid), String.valueOf(userId))
                .setStripeCardId(stripeCardId)
                .setUseLiveMode(isLive)
                .build();

        try {
            requestor.deleteSavedCard(deleteSavedCardCommand, new AsyncHandler<String>() {
                @Override
                public void onSuccess(String response) {
                }
                @Override
                public void onError(Exception error) {
                    Log.d(TAG, "on deleteCardFromStripe", error);
                }
            });
        } catch (final IOException e) {
            Log.d(TAG, "on deleteCardFromStripe", e);
        }
    }
}
