package com.solrafen.norranex.config.controls;

/**
 * Starts the purchase of a subscription or of the ad removal product.
 */
public class SubscriptionButton extends NorranexButton {
    private String productId = "";

    public SubscriptionButton(NorranexButton button) {
        super(button);
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }
}
