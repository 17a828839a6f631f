/*
 * Builds a compressed saveCard request. The builder takes the app and user ids up front, and a
 * stripe token and a live-mode flag through setters. build() writes all of them, plus the device
 * type and id from Utils, into the command's parameter map.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class SaveCardCommand extends BaseServerCommand {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public String getCommand() {
        return "saveCard";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class SaveCardCommandBuilder extends CommandBuilder<SaveCardCommand> {

        private String appDbId;
        private String userId;
        private String stripeToken;
        /**
         * This is a primitive, so it is sent as false when setUseLiveMode is never called.
         */
        private boolean useLiveMode;

        public SaveCardCommandBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        public SaveCardCommandBuilder setStripeToken(String stripeToken) {
            this.stripeToken = stripeToken;
            return this;
        }

        public SaveCardCommandBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        public SaveCardCommand build() {
            SaveCardCommand command = super.build();
            Map<String, Object> params = command.getParams();
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            // Device details are read when build() runs, not when the builder is created.
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            // An unset token is still sent, as a null value under the stripeToken key.
            params.put("stripeToken", stripeToken);
            // Stored in the map as a Boolean.
            params.put("useLiveMode", useLiveMode);
            return command;
        }

        @Override
        protected SaveCardCommand createNewCommand() {
            SaveCardCommand command = new SaveCardCommand();
            command.setCompressed(true);
            return command;
        }

    }

}
