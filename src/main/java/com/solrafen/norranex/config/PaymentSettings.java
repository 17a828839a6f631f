/*
 * Read-only payment configuration whose defaults are test mode, the Stripe gateway, USD with a "$"
 * symbol and an empty publishable key. The class has no setters, so these fields change only from
 * outside its methods.
 */
package com.solrafen.norranex.config;

public class PaymentSettings {
	private boolean liveMode = false;
	private String gateway = "Stripe";
	private String currency = "USD";
	private String currencySymbol = "$";
	@SuppressWarnings("unused") private boolean taxEnabled = false;
	@SuppressWarnings("unused") private boolean shippingEnabled = false;
	private String publishableKey = "";

	public boolean isLiveMode() {
		return liveMode;
	}

	public String getGateway() {
		return gateway;
	}

	public String getCurrency() {
		return currency;
	}

	public String getCurrencySymbol() {
		return currencySymbol;
	}

	public String getPublishableKey() {
		return publishableKey;
	}
}
