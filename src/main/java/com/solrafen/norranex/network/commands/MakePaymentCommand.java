/*
 * Builds the "makePayment" server request. The builder's constructor takes the app database id and
 * user id, and chained setters collect the item, amount, currency, card and shipping details.
 * build() then writes these into the command's own parameter map. Identifiers, device info,
 * amount, description, currency and the live-mode flag are always written. Token, card id,
 * subtotal, tax and shipping values are written only when they are non-empty.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.utils.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class MakePaymentCommand extends BaseServerCommand {

    /**
     * getParams returns this map as is, so build() fills this instance directly.
     */
    private Map<String, Object> params = new HashMap<>();

    @Override
    public String getCommand() {
        return "makePayment";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class MakePaymentCommandBuilder extends CommandBuilder<MakePaymentCommand> {

        private String appDbId;
        private String userId;
        private String itemId;
        /**
         * Only the total is held as a BigDecimal. The subtotal, tax and shipping values are passed
         * through as strings already formatted by the caller.
         */
        private BigDecimal totalAmount;
        private String description;
        private String currency;
        private String stripeToken;
        private String subtotal;
        private String taxAmount;
        private String shippingAmount;
        private String shippingAddress;
        private String stripeCardId;
        private boolean useLiveMode;

        public MakePaymentCommandBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        public MakePaymentCommandBuilder setCurrency(String currency) {
            this.currency = currency;
            return this;
        }

        public MakePaymentCommandBuilder setItemId(String itemId) {
            this.itemId = itemId;
            return this;
        }

        public MakePaymentCommandBuilder setTotalAmount(BigDecimal totalAmount) {
            this.totalAmount = totalAmount;
            return this;
        }

        public MakePaymentCommandBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public MakePaymentCommandBuilder setSubtotal(String subtotal) {
            this.subtotal = subtotal;
            return this;
        }

        public MakePaymentCommandBuilder setTax(String taxAmount) {
            this.taxAmount = taxAmount;
            return this;
        }

        public MakePaymentCommandBuilder setShipping(String shippingAmount) {
            this.shippingAmount = shippingAmount;
            return this;
        }

        public MakePaymentCommandBuilder setShippingAddress(String shippingAddress) {
            this.shippingAddress = shippingAddress;
            return this;
        }

        public MakePaymentCommandBuilder setStripeToken(String stripeToken) {
            this.stripeToken = stripeToken;
            return this;
        }

        public MakePaymentCommandBuilder setStripeCardId(String stripeCardId) {
            this.stripeCardId = stripeCardId;
            return this;
        }

        /**
         * If never called, live mode stays false, and that false is still sent as a parameter.
         */
        public MakePaymentCommandBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        public MakePaymentCommand build() {
            MakePaymentCommand command = super.build();
            Map<String, Object> params = command.getParams();
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            // itemId, description and currency are put even when null or empty, unlike the
            // optional fields further down.
            params.put("itemId", itemId);
            // totalAmount must be set before build() because setScale is called on it. The value
            // is rounded to two decimals, half up, and sent as a plain string: 12.345 becomes
            // "12.35" and 10 becomes "10.00".
            params.put("totalAmount", totalAmount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            params.put("description", description);
            params.put("currency", currency);
            params.put("useLiveMode", useLiveMode);
            // Each optional value is skipped when it is null or empty, so an empty string from the
            // caller sends no key at all.
            if (stripeToken != null && !stripeToken.isEmpty()) {
                params.put("stripeToken", stripeToken);
            }
            if (stripeCardId != null && !stripeCardId.isEmpty()) {
                params.put("stripeCardId", stripeCardId);
            }
            // The subtotal is sent under the key "subtotalAmount", not "subtotal", while tax and
            // shipping keep their field names.
            if (subtotal != null && !subtotal.isEmpty()) {
                params.put("subtotalAmount", subtotal);
            }
            if (taxAmount != null && !taxAmount.isEmpty()) {
                params.put("taxAmount", taxAmount);
            }
            if (shippingAmount != null && !shippingAmount.isEmpty()) {
                params.put("shippingAmount", shippingAmount);
            }
            if (shippingAddress != null && !shippingAddress.isEmpty()) {
                params.put("shippingAddress", shippingAddress);
            }
            return command;
        }

        @Override
        protected MakePaymentCommand createNewCommand() {
            MakePaymentCommand command = new MakePaymentCommand();
            // As in the other command builders, every payment command is created flagged
            // compressed.
            command.setCompressed(true);
            return command;
        }

    }

}
