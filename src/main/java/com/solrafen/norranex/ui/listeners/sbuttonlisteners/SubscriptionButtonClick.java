/*
 * Starts a purchase for a button's product by posting a StartPurchaseEvent on the default EventBus
 * once connectivity is confirmed. The subscriber to that event carries out the purchase. This
 * class only picks the product type and passes the product id and the button's control id. When
 * offline, it shows an alert with a fixed title and message instead.
 */
package com.solrafen.norranex.ui.listeners.sbuttonlisteners;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.controls.SubscriptionButton;
import com.solrafen.norranex.iap.PurchaseConfig;
import com.solrafen.norranex.utils.Utils;

import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class SubscriptionButtonClick implements Executor {

    /**
     * The tag is built from SubscriptionButton's class name, not from this class.
     */
    public static final String TAG = SubscriptionButton.class.getSimpleName();
    private final SubscriptionButton subscriptionButton;

    private Context context;

    public SubscriptionButtonClick(SubscriptionButton subscriptionButton, Context context) {
        this.subscriptionButton = subscriptionButton;
        this.context = context;
    }

    @Override
    public void execute() {
        boolean isConnected = Utils.isConnected();
        if(isConnected){
            doPurchase();
        }
        else {
            showDialog("Not connected to internet", "Please enable Internet on your device to make purchases");
        }
    }

    private void doPurchase() {
        Config config = NorranexApplication.getConfig();
        // With no config, or (below) no purchase config, nothing is posted and no message is
        // shown.
        if (config == null) {
            return;
        }
        PurchaseConfig purchaseConfig = config.getPurchaseConfig();
        if (purchaseConfig != null) {
            String productId = subscriptionButton.getProductId();
            Set<String> adRemovalProductIds = purchaseConfig.getAllProductIds();
            // A product id found in the purchase config's id set is sent as "inapp", any other as
            // "subs"; a null set makes every product "subs". For example, with ids {a, b}, product
            // b posts "inapp" and product c posts "subs".
            boolean isProduct = adRemovalProductIds != null && adRemovalProductIds.contains(productId);
            EventBus.getDefault()
                    .post(new BusMessages.StartPurchaseEvent(productId, isProduct ? "inapp" : "subs"
                            , subscriptionButton.getControlId()));
        }
    }

    private void showDialog(String title, String msg){
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        alertDialog.show();
    }

}
