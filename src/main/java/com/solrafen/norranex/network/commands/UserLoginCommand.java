/*
 * Builds a compressed login request. The builder is created with an app id and collects an email,
 * a password and a device id through setters. build() puts these four values into the command's
 * parameter map.
 */
package com.solrafen.norranex.network.commands;

import java.util.HashMap;
import java.util.Map;

public class UserLoginCommand extends BaseServerCommand {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public String getCommand() {
        return "login";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder extends CommandBuilder<UserLoginCommand> {

        private String appDbId;
        private String email;
        private String password;
        /**
         * This device id is supplied by the caller rather than read from Utils, unlike in
         * GetTaxAndShippingCommand and SaveCardCommand.
         */
        private String deviceId;

        public Builder(String appDbId) {
            this.appDbId = appDbId;
        }

        public Builder setEmail(String email) {
            this.email = email;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        @Override
        public UserLoginCommand build() {
            UserLoginCommand command = super.build();
            Map<String, Object> params = command.getParams();
            // A setter that is never called still puts its key, mapped to null.
            params.put("email", email);
            params.put("password", password);
            // The app id is sent under the key appId, not appDbId as in the GetAppInfo,
            // GetTaxAndShipping and SaveCard commands.
            params.put("appId", appDbId);
            params.put("deviceId", deviceId);
            return command;
        }

        @Override
        protected UserLoginCommand createNewCommand() {
            UserLoginCommand command = new UserLoginCommand();
            command.setCompressed(true);
            return command;
        }

    }

}
