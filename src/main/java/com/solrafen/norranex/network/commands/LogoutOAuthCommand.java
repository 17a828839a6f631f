/*
 * Builds a compressed logoutOAuth request. The builder's setters record optional ids, and build()
 * writes them into the command's parameter map through addNotNullParam. consumerId and
 * datasourceId are passed on only when they are set.
 */
package com.solrafen.norranex.network.commands;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class LogoutOAuthCommand extends BaseServerCommand implements ILogoutCommand {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public String getCommand() {
        return "logoutOAuth";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder<T extends LogoutOAuthCommand.Builder> extends CommandBuilder<LogoutOAuthCommand> {

        private Integer userId;
        private String consumerId;
        private String deviceId;
        /**
         * Boxed so that null means "not set". setDatasourceId takes an int, so once it has been
         * called this field is never null again.
         */
        private Integer datasourceId;

        public Builder setUserId(Integer userId) {
            this.userId = userId;
            return this;
        }

        public Builder setConsumerId(String consumerId) {
            this.consumerId = consumerId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public LogoutOAuthCommand.Builder setDatasourceId(int id) {
            this.datasourceId = id;
            return this;
        }

        @Override
        public LogoutOAuthCommand build() {
            LogoutOAuthCommand command = super.build();
            Map<String, Object> params = command.getParams();
            addNotNullParam("userId", userId, params);
            // isNotBlank is false for null, empty and whitespace-only strings, so a consumerId of
            // "  " is left out of the request.
            if (StringUtils.isNotBlank(consumerId)) {
                addNotNullParam("consumerId", consumerId, params);
            }
            if (datasourceId != null) {
                addNotNullParam("datasourceId", datasourceId, params);
            }
            // deviceId comes only from setDeviceId here, not from Utils as in
            // GetTaxAndShippingCommand and SaveCardCommand.
            addNotNullParam("deviceId", deviceId, params);
            return command;
        }

        @Override
        protected LogoutOAuthCommand createNewCommand() {
            LogoutOAuthCommand command = new LogoutOAuthCommand();
            command.setCompressed(true);
            return command;
        }

    }

}
