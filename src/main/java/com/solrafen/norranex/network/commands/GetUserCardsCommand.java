/*
 * Builds the "getUserCards" server request: the builder takes the app database id and user id in
 * its constructor and an optional live-mode flag, and build() writes them, plus the device type
 * and id from Utils, into the command's own parameter map.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class GetUserCardsCommand extends BaseServerCommand {

    /**
     * Each command owns this map, and getParams returns this same instance, so the builder fills
     * it in place.
     */
    private Map<String, Object> params = new HashMap<>();

    @Override
    public String getCommand() {
        return "getUserCards";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class GetUserCardsCommandBuilder extends CommandBuilder<GetUserCardsCommand> {

        private String appDbId;
        private String userId;
        private boolean useLiveMode;

        public GetUserCardsCommandBuilder(String appDbId, String userId) {
            this.appDbId = appDbId;
            this.userId = userId;
        }

        /**
         * If never called, the flag stays false. The method returns the builder so calls can be
         * chained.
         */
        public GetUserCardsCommandBuilder setUseLiveMode(boolean useLiveMode) {
            this.useLiveMode = useLiveMode;
            return this;
        }

        @Override
        public GetUserCardsCommand build() {
            GetUserCardsCommand command = super.build();
            Map<String, Object> params = command.getParams();
            params.put("appDbId", appDbId);
            params.put("userId", userId);
            // Device type and id are read from Utils when build() runs, not when the builder is
            // constructed.
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            params.put("useLiveMode", useLiveMode);
            return command;
        }

        @Override
        protected GetUserCardsCommand createNewCommand() {
            GetUserCardsCommand command = new GetUserCardsCommand();
            // Every command returned from this method is flagged compressed.
            command.setCompressed(true);
            return command;
        }

    }

}
