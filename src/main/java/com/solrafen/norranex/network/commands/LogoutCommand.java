/*
 * Builds the "logout" server request through a fluent builder with four optional values. Each
 * setter returns the builder for chaining. build() passes each value to addNotNullParam, which
 * adds it to the command's own parameter map. The command is created flagged compressed.
 */
package com.solrafen.norranex.network.commands;

import java.util.HashMap;
import java.util.Map;

public class LogoutCommand extends BaseServerCommand implements ILogoutCommand {

    /**
     * getParams returns this map directly, so build() adds entries to this same instance.
     */
    private Map<String, Object> params = new HashMap<>();

    @Override
    public String getCommand() {
        return "logout";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder<T extends LogoutCommand.Builder> extends CommandBuilder<LogoutCommand> {

        private String userId;
        private String appId;
        private String deviceId;
        /**
         * This is a primitive, so it is never null and stays 0 if setPlatform is not called.
         */
        private int platform;

        public Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setPlatform(int platform) {
            this.platform = platform;
            return this;
        }

        @Override
        public LogoutCommand build() {
            LogoutCommand command = super.build();
            Map<String, Object> params = command.getParams();
            // Each value goes through addNotNullParam rather than a direct put, unlike the other
            // command builders, which put their required keys directly.
            addNotNullParam("userId", userId, params);
            addNotNullParam("appId", appId, params);
            addNotNullParam("deviceId", deviceId, params);
            // Here platform is boxed to an Integer, so it reaches addNotNullParam as a non-null
            // object even when left at 0.
            addNotNullParam("platform", platform, params);
            return command;
        }

        @Override
        protected LogoutCommand createNewCommand() {
            LogoutCommand command = new LogoutCommand();
            command.setCompressed(true);
            return command;
        }

    }

}
