/*
 * Builds the customLogin command. The login and password are kept in a string map that build
 * serializes as one JSON string under setClause. The optional ids and operation are added as
 * separate parameters.
 */
package com.solrafen.norranex.network.commands;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomUserLoginCommand extends BaseServerCommand {

    /**
     * Owned by the command; the builder fills it through getParams after creation.
     */
    private Map<String, Object> params = new HashMap<>();

    @Override
    public String getCommand() {
        return "customLogin";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder extends CommandBuilder<CustomUserLoginCommand> {

        private String appDbId;
        private String deviceId;
        private String operation;
        private String consumerId;

        private Map<String, String> fieldMap = new HashMap<>();

        /**
         * Login and password are stored only here and reach the request inside setClause, not as
         * top-level parameters.
         */
        public Builder(String login, String password) {
            fieldMap.put("login", login);
            fieldMap.put("password", password);
        }

        public Builder setAppDbId(String appDbId) {
            this.appDbId = appDbId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setOperation(String operation) {
            this.operation = operation;
            return this;
        }

        public Builder setConsumerId(String consumerId) {
            this.consumerId = consumerId;
            return this;
        }

        @Override
        public CustomUserLoginCommand build() {
            // Built before super.build so the JSON reflects both fields. A builder called with
            // ("a", "b") yields the login and password keys in setClause.
            JSONObject setClause = new JSONObject(fieldMap);

            // Runs createNewCommand and adds cmd, format and codeVersion before the entries below.
            CustomUserLoginCommand customUserLoginCommand = super.build();
            Map<String, Object> params = customUserLoginCommand.getParams();
            // Setters that were never called leave these values null, and they are put as null
            // without any check.
            params.put("operation", operation);
            params.put("consumerId", consumerId);
            params.put("appDbId", appDbId);
            params.put("deviceId", deviceId);
            params.put("setClause", setClause.toString());

            return customUserLoginCommand;
        }

        @Override
        protected CustomUserLoginCommand createNewCommand() {
            CustomUserLoginCommand customLoginCommand = new CustomUserLoginCommand();
            // Every command built by this builder is marked compressed.
            customLoginCommand.setCompressed(true);
            return customLoginCommand;
        }
    }
}
