/*
 * Button control that holds a PayPal payment's item details as strings plus three yes/no options,
 * all set through setters after copying another button. toString joins most of them into one line.
 */
package com.solrafen.norranex.config.controls;

public class PayPalButton extends NorranexButton {

	private static final String TAG = PayPalButton.class.getName();

	private String paypalButtonSize = "";
	private String description = "";
	private String itemId = "";
	private String itemName = "";
	/**
	 * The price is kept as text, so nothing here parses or checks it: "9.99" is stored and
	 * returned unchanged.
	 */
	private String itemPrice = "";
	private String itemDescription = "";
	/**
	 * These three flags have no initializer, so each starts false until its setter is called.
	 */
	private boolean enableShipping;
	private boolean enableTax;
	private boolean editAmount;

	public PayPalButton(NorranexButton other) {
		super(other);
	}

	public void setPaypalButtonSize(String paypalButtonSize) {
		this.paypalButtonSize = paypalButtonSize;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setItemId(String itemId) {
		this.itemId = itemId;
	}

	public String getItemId() {
		return itemId;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemPrice(String itemPrice) {
		this.itemPrice = itemPrice;
	}

	public String getItemPrice() {
		return itemPrice;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}

	public String getItemDescription() {
		return itemDescription;
	}

	public boolean isEnableShipping() {
		return enableShipping;
	}

	public void setEnableShipping(boolean enableShipping) {
		this.enableShipping = enableShipping;
	}

	public boolean isEnableTax() {
		return enableTax;
	}

	public void setEnableTax(boolean enableTax) {
		this.enableTax = enableTax;
	}

	@Override
	public String toString() {
		// Leaves out the button size and editAmount. For example, a button with only itemId "A1"
		// set gives "Description: , enableShipping: false, enableTax: false, itemDescription: ,
		// itemId: A1, itemName: , itemPrice: ".
		return "Description: " + getDescription() + ", " + "enableShipping: " + isEnableShipping()
				+ ", " + "enableTax: " + isEnableTax() + ", " + "itemDescription: "
				+ getItemDescription() + ", " + "itemId: " + getItemId() + ", " + "itemName: "
				+ getItemName() + ", " + "itemPrice: " + getItemPrice();
	}

    public boolean isEditAmount() {
        return editAmount;
    }

    public void setEditAmount(boolean editAmount) {
        this.editAmount = editAmount;
    }

}
