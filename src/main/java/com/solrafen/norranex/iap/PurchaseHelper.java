package com.solrafen.norranex.iap;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * In-app purchases of the host activity. Stand-in for the store's billing service, which this build has
 * not: billing is not supported and nothing is bought unless the purchases info (NorranexApplication
 * .setPurchasesInfo, kept in the app's settings) says so.
 */
public class PurchaseHelper {

    /**
     * @return whether the store's billing service takes subscriptions here: never on this build
     */
    public boolean subscriptionsSupported() {
        return false;
    }

    /**
     * Puts the purchases info kept in the app's settings into the application, when it has none.
     */
    public void restorePurchasesInfo() {
        NorranexApplication application = NorranexApplication.getInstance();
        if (application.getPurchasesInfo() == null) {
            application.setPurchasesInfo(PreferenceManager.getAppPrefs().getPurchasesInfo());
        }
    }

    public static boolean containsInPurchaseConfig(PurchaseConfig purchaseConfig, String productId) {
        return getSubscriptionIds(purchaseConfig).contains(productId) || purchaseConfig.getAllProductIds().contains(productId);
    }

    /**
     * @return whether one of the config's subscriptions is bought
     */
    public static boolean isSubscriptionPurchased() {
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        return purchaseConfig != null && isAnyPurchased(getSubscriptionIds(purchaseConfig));
    }

    /**
     * @return whether one of the config's ad removal products is bought
     */
    public static boolean isAdRemovePurchased() {
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        return purchaseConfig != null && isAnyPurchased(purchaseConfig.getAllProductIds());
    }

    /**
     * @return the value of the label tag &lt;currentSubscription.status&gt;
     */
    public static String getSubscriptionStatusString() {
        return isSubscriptionPurchased()
                ? Utils.getLocalString("subscriptionStatusActive", "Active")
                : Utils.getLocalString("subscriptionStatusInactive", "Inactive");
    }

    /**
     * Replaces the tags &lt;subscription.TYPE.price&gt; and &lt;subscription.TYPE.title&gt; (TYPE: the type
     * of a subscription of the config, "monthly" or "yearly") with what the store told about the product.
     */
    public static String replacePurchasesInfo(String label) {
        PurchaseConfig purchaseConfig = getPurchaseConfig();
        PurchasesInfo purchasesInfo = NorranexApplication.getInstance().getPurchasesInfo();
        if (label == null || purchaseConfig == null || purchasesInfo == null || purchaseConfig.getSubscriptions() == null) {
            return label;
        }
        String result = label;
        for (PurchaseConfig.Subscription subscription : purchaseConfig.getSubscriptions().values()) {
            SkuDetails skuDetails = purchasesInfo.getSkuDetails(subscription.getProductId());
            if (skuDetails != null && subscription.getType() != null) {
                String tag = "(?i)<subscription\\." + subscription.getType() + "\\.";
                result = result.replaceAll(tag + "price>", Matcher.quoteReplacement(skuDetails.getPrice()));
                result = result.replaceAll(tag + "title>", Matcher.quoteReplacement(skuDetails.getTitle()));
            }
        }
        return result;
    }

    private static PurchaseConfig getPurchaseConfig() {
        Config config = NorranexApplication.getConfig();
        return config != null ? config.getPurchaseConfig() : null;
    }

    private static List<String> getSubscriptionIds(PurchaseConfig purchaseConfig) {
        List<String> ids = new ArrayList<>();
        if (purchaseConfig.getSubscriptions() != null) {
            for (PurchaseConfig.Subscription subscription : purchaseConfig.getSubscriptions().values()) {
                ids.add(subscription.getProductId());
            }
        }
        return ids;
    }

    private static boolean isAnyPurchased(Iterable<String> productIds) {
        PurchasesInfo purchasesInfo = NorranexApplication.getInstance().getPurchasesInfo();
        if (purchasesInfo != null) {
            for (String productId : productIds) {
                Purchase purchase = purchasesInfo.getPurchase(productId);
                // 0: purchased (1 canceled, 2 refunded)
                if (purchase != null && purchase.getPurchaseState() == 0) {
                    return true;
                }
            }
        }
        return false;
    }
}
