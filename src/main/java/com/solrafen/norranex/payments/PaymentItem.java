package com.solrafen.norranex.payments;

import java.math.BigDecimal;

/**
 * One thing paid for: its id, unit price and quantity.
 */
public class PaymentItem {

    private final String id;
    private final BigDecimal price;
    private int quantity = 1;
    private String description = "";

    public PaymentItem(String id, BigDecimal price) {
        this.id = id;
        this.price = price;
    }

    public String getId() {
        return id;
    }

    /**
     * @return the price of one item
     */
    public BigDecimal getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }

    public PaymentItem setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public PaymentItem setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * @return price times quantity
     */
    public BigDecimal getAmount() {
        return price.multiply(new BigDecimal(quantity));
    }
}
