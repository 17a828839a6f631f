package com.solrafen.norranex.iap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The in-app purchase part of the config: the free submission limit and the products that lift it
 * (subscriptions) or remove the ads (products). Plain data; the checks are made by the form and PurchaseHelper.
 */
public class PurchaseConfig {

    /**
     * Free form submissions per period; null means no limit.
     */
    private Integer maxFreeSubmissions;

    /**
     * The period of the free submissions: "Day", "Month" or "Ever".
     */
    private String freeSubmissionRate;

    private boolean enforceRegistration;

    private Map<String, Subscription> subscriptions = new HashMap<>();

    private Map<String, Product> products = new HashMap<>();

    public Integer getMaxFreeSubmissions() {
        return maxFreeSubmissions;
    }

    public void setMaxFreeSubmissions(Integer maxFreeSubmissions) {
        this.maxFreeSubmissions = maxFreeSubmissions;
    }

    public String getFreeSubmissionRate() {
        return freeSubmissionRate;
    }

    public void setFreeSubmissionRate(String freeSubmissionRate) {
        this.freeSubmissionRate = freeSubmissionRate;
    }

    public boolean isEnforceRegistration() {
        return enforceRegistration;
    }

    public void setEnforceRegistration(boolean enforceRegistration) {
        this.enforceRegistration = enforceRegistration;
    }

    /**
     * @return the subscriptions by product id
     */
    public Map<String, Subscription> getSubscriptions() {
        return subscriptions;
    }

    public void setSubscriptions(Map<String, Subscription> subscriptions) {
        this.subscriptions = subscriptions;
    }

    /**
     * @return the ad removal products by product id
     */
    public Map<String, Product> getProducts() {
        return products;
    }

    public void setProducts(Map<String, Product> products) {
        this.products = products;
    }

    /**
     * @return the ids of the (ad removal) products, which are bought as "inapp" items
     */
    public Set<String> getAllProductIds() {
        return products == null ? new HashSet<String>() : new HashSet<>(products.keySet());
    }

    /**
     * A subscription product: "monthly" or "yearly"; only the available one of a group is offered.
     */
    public static class Subscription {
        private final String type;
        private final String productId;
        private final boolean available;

        public Subscription(String type, String productId, boolean available) {
            this.type = type;
            this.productId = productId;
            this.available = available;
        }

        public String getType() {
            return type;
        }

        public String getProductId() {
            return productId;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    /**
     * An ad removal product; only the available one of a group is offered.
     */
    public static class Product {
        private final String productId;
        private final boolean available;

        public Product(String productId, boolean available) {
            this.productId = productId;
            this.available = available;
        }

        public String getProductId() {
            return productId;
        }

        public boolean isAvailable() {
            return available;
        }
    }
}
