/*
 * Holds a payment's items and shipping address and, once calculatePaymentAmount has run, its
 * amounts. The items are summed locally into the subtotal. The subtotal and the country and state
 * of a non-empty address go to the server through the app module's requestor, and the tax and
 * shipping in its answer complete the total. If a request fails after the sum, the new subtotal
 * sits next to the earlier tax, shipping and total. The currency and the live-mode flag are only
 * stored for callers.
 */
package com.solrafen.norranex.payments;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.network.SyncCallResult;
import com.solrafen.norranex.network.commands.GetTaxAndShippingCommand;
import com.solrafen.norranex.values.SAddressInputValue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * What a payment is for and how much it is: the items, the shipping address, and the amounts.
 * {@link #calculatePaymentAmount()} adds up the items and asks the server for the tax and the shipping
 * ("getTaxAndShippingAmount", which answers {"taxAmount": n, "shippingAmount": n}).
 */
public class PaymentDetails {

    private final String currencyCode;
    private final String currencySymbol;
    private final boolean useLiveMode;

    /**
     * setPaymentItems may replace this list with null; calculatePaymentAmount treats null like an
     * empty list.
     */
    private List<PaymentItem> paymentItems = new ArrayList<>();
    private SAddressInputValue.Address shippingAddress;

    /**
     * All four amounts stay zero until calculatePaymentAmount succeeds; the getters do not
     * calculate anything.
     */
    private BigDecimal subtotal = BigDecimal.ZERO;
    private BigDecimal taxAmount = BigDecimal.ZERO;
    private BigDecimal shippingAmount = BigDecimal.ZERO;
    private BigDecimal total = BigDecimal.ZERO;

    public PaymentDetails(String currencyCode, String currencySymbol, boolean useLiveMode) {
        this.currencyCode = currencyCode;
        this.currencySymbol = currencySymbol;
        this.useLiveMode = useLiveMode;
    }

    public void addPaymentItem(PaymentItem paymentItem) {
        paymentItems.add(paymentItem);
    }

    public void setPaymentItems(List<PaymentItem> paymentItems) {
        this.paymentItems = paymentItems;
    }

    public List<PaymentItem> getPaymentItems() {
        return paymentItems;
    }

    public SAddressInputValue.Address getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(SAddressInputValue.Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /**
     * Adds up the items and gets the tax and the shipping for the subtotal and the shipping address.
     *
     * @throws InsufficientPaymentInfoException when there is nothing to pay
     * @throws WrongAddressException            when the shipping address has no country
     * @throws IOException                      when the server cannot be asked or answers with an error
     */
    public void calculatePaymentAmount() throws IOException, InsufficientPaymentInfoException, WrongAddressException {
        if (paymentItems == null || paymentItems.isEmpty()) {
            throw new InsufficientPaymentInfoException("There is nothing to pay for");
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (PaymentItem item : paymentItems) {
            // Each item adds price times quantity: items 2 × 4.50 and 1 × 1.00 give 10.00.
            sum = sum.add(item.getAmount());
        }
        // Zero and negative sums are refused: items of -5 and 3 sum to -2, which is refused with
        // the message "The amount to pay is -2".
        if (sum.signum() <= 0) {
            throw new InsufficientPaymentInfoException("The amount to pay is " + sum.toPlainString());
        }
        subtotal = sum;

        String country = null;
        String state = null;
        // A null or empty address sends no location: country and state stay null, and the server
        // gets the subtotal alone.
        if (shippingAddress != null && !shippingAddress.isEmpty()) {
            // A non-empty address with a blank country is refused before any request is made.
            if (StringUtils.isBlank(shippingAddress.getCountry())) {
                throw new WrongAddressException("The shipping address has no country");
            }
            country = shippingAddress.getCountry();
            state = shippingAddress.getState();
        }

        NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        GetTaxAndShippingCommand command = new GetTaxAndShippingCommand.GetTaxAndShippingCommandBuilder(String.valueOf(appModule.getAppId()))
                .setAmount(subtotal)
                .setCountryName(country)
                .setStateName(state)
                .build();
        SyncCallResult result = appModule.getRequestor().getTaxAndShippingAmount(command);
        // Both a missing result and a result flagged with an error become IOException; the message
        // is the result's text when there is one.
        if (result == null || result.hasError()) {
            throw new IOException(result == null ? "No answer" : SyncCallResult.getStringResult(result));
        }
        // Malformed JSON throws JsonSyntaxException and a non-object answer throws
        // IllegalStateException; both are unchecked and not declared.
        JsonObject amounts = new JsonParser().parse(result.validResponse).getAsJsonObject();
        taxAmount = getAmount(amounts, "taxAmount");
        shippingAmount = getAmount(amounts, "shippingAmount");
        // With subtotal 10.00, tax 0.80 and shipping 5, the total is 15.80.
        total = subtotal.add(taxAmount).add(shippingAmount);
    }

    /**
     * @return the amount, or BigDecimal.ZERO itself for none or a zero amount
     */
    private static BigDecimal getAmount(JsonObject amounts, String name) {
        // Accepts the amount as a JSON number or as a string, because getAsString works on both
        // and the text is trimmed. A non-numeric string throws NumberFormatException. A zero such
        // as "0.00" becomes ZERO with scale 0.
        JsonElement element = amounts.get(name);
        if (element == null || element.isJsonNull() || StringUtils.isBlank(element.getAsString())) {
            return BigDecimal.ZERO;
        }
        BigDecimal amount = new BigDecimal(element.getAsString().trim());
        return amount.signum() == 0 ? BigDecimal.ZERO : amount;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public boolean isUseLiveMode() {
        return useLiveMode;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public BigDecimal getShippingAmount() {
        return shippingAmount;
    }

    public BigDecimal getTotal() {
        return total;
    }

    /**
     * A checked exception, so callers handle "nothing to pay" apart from network failures and
     * address errors.
     */
    public static class InsufficientPaymentInfoException extends Exception {
        public InsufficientPaymentInfoException(String message) {
            super(message);
        }
    }

    public static class WrongAddressException extends Exception {
        public WrongAddressException(String message) {
            super(message);
        }
    }
}
