/*
 * Builds the deleteSavedCard command. The builder takes the app database id and user id up front,
 * with an optional card id and mode flag. Device type and device id are not set on the builder;
 * build reads them from Utils at that moment.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class DeleteSavedCardCommand extends BaseServerCommand {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public String getCommand() {
        return "deleteSavedCard";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class DeleteSavedCardCommandBuilder extends CommandBuilder<DeleteSavedCardCommand> {

        private String appDbId;
        private String userId;
        private String stripeCardId;
        /**
         * Defaults to false when setUseLiveMode is not called.
         */
        private boolean useLiveMode;

        public DeleteSavedCardCommandBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        public DeleteSavedCardCommandBuilder setStripeCardId(String stripeCardId) {
            this.stripeCardId = stripeCardId;
            return this;
        }

        public DeleteSavedCardCommandBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        public DeleteSavedCardCommand build() {
            // The base build supplies cmd, format and codeVersion first, so these puts follow them
            // in the same map.
            DeleteSavedCardCommand deleteSavedCardCommand = super.build();
            Map<String, Object> params = deleteSavedCardCommand.getParams();
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            // Both device values come from Utils at build time, not from the builder, so they
            // reflect the current device.
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            // This is null if setStripeCardId was never called; nothing rejects it.
            params.put("stripeCardId", stripeCardId);
            params.put("useLiveMode", useLiveMode);

            return deleteSavedCardCommand;
        }

        @Override
        protected DeleteSavedCardCommand createNewCommand() {
            DeleteSavedCardCommand savedCardCommand = new DeleteSavedCardCommand();
            // Commands from this builder are always marked compressed.
            savedCardCommand.setCompressed(true);
            return savedCardCommand;
        }
    }
}
