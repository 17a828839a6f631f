package com.solrafen.norranex.config.controls;

/**
 * An item of the older shopping cart: name, price as shown in the list (e.g. "$1.50") and count.
 */
public class ShoppingCartItemOld {
    private String name = "";
    private String price = "";
    private int count;
    private boolean taxed;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isTaxed() {
        return taxed;
    }

    public void setTaxed(boolean taxed) {
        this.taxed = taxed;
    }
}
