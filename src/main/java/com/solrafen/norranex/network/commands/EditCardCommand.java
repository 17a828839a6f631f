/*
 * Carries the "editCard" server request that updates a stored card's details and billing address
 * for a user of an app. The nested builder collects the values through chained setters. In build,
 * it copies them all into the params map of the command obtained from the base builder, adding the
 * device type and device id at that moment. Commands created here are flagged as compressed.
 * getParams hands back the live map, which is how build fills the command.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class EditCardCommand extends BaseServerCommand {

    /**
     * Filled only by the builder; it is empty on a new command.
     */
    private Map<String, Object> params = new HashMap<>();

    @Override
    public String getCommand() {
        return "editCard";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class EditCardCommandBuilder extends CommandBuilder<EditCardCommand> {

        private String appDbId;
        private String userId;
        private String stripeCardId;
        private String addressCity;
        private String addressCountry;
        private String addressLine1;
        private String addressLine2;
        private String addressState;
        private String addressZip;
        private String expirationMonth;
        private String expirationYear;
        private String cardholderName;
        private boolean useLiveMode;

        /**
         * appDbId and userId are the only values required up front. Every other field stays null,
         * and useLiveMode stays false, unless its setter is called.
         */
        public EditCardCommandBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        public EditCardCommandBuilder setStripeCardId(String stripeCardId) {
            this.stripeCardId = stripeCardId;
            return this;
        }

        public EditCardCommandBuilder setAddressCity(String addressCity) {
            this.addressCity = addressCity;
            return this;
        }

        public EditCardCommandBuilder setAddressCountry(String addressCountry) {
            this.addressCountry = addressCountry;
            return this;
        }

        public EditCardCommandBuilder setAddressLine1(String addressLine1) {
            this.addressLine1 = addressLine1;
            return this;
        }

        public EditCardCommandBuilder setAddressLine2(String addressLine2) {
            this.addressLine2 = addressLine2;
            return this;
        }

        public EditCardCommandBuilder setAddressState(String addressState) {
            this.addressState = addressState;
            return this;
        }

        public EditCardCommandBuilder setAddressZip(String addressZip) {
            this.addressZip = addressZip;
            return this;
        }

        public EditCardCommandBuilder setExpirationMonth(String expirationMonth) {
            this.expirationMonth = expirationMonth;
            return this;
        }

        public EditCardCommandBuilder setExpirationYear(String expirationYear) {
            this.expirationYear = expirationYear;
            return this;
        }

        public EditCardCommandBuilder setCardholderName(String cardholderName) {
            this.cardholderName = cardholderName;
            return this;
        }


        public EditCardCommandBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        public EditCardCommand build() {
            // The command comes from the base builder; its params map is the same object that
            // getParams returns, so the puts below change the command.
            EditCardCommand editCardCommand = super.build();
            Map<String, Object> params = editCardCommand.getParams();
            // Every key is put even when its value is null, so the request always carries all
            // fifteen keys.
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            params.put("stripeCardId", stripeCardId);
            params.put("addressCity", addressCity);
            params.put("addressCountry", addressCountry);
            params.put("addressLine1", addressLine1);
            params.put("addressLine2", addressLine2);
            params.put("addressState", addressState);
            params.put("addressZip", addressZip);
            params.put("expirationMonth", expirationMonth);
            params.put("expirationYear", expirationYear);
            params.put("cardholderName", cardholderName);
            // Stored as a Boolean rather than a string, unlike the other card values.
            params.put("useLiveMode", useLiveMode);

            return editCardCommand;
        }

        @Override
        protected EditCardCommand createNewCommand() {
            EditCardCommand editCardCommand = new EditCardCommand();
            editCardCommand.setCompressed(true);
            return editCardCommand;
        }
    }
}
