/*
 * Builds the getAppConfigExt command. The private constructor leaves the nested builder as the
 * only way to create it. The builder is abstract and self-typed: a concrete subclass implements
 * getThis to return itself, so the chained setters keep returning that subclass type.
 */
package com.solrafen.norranex.network.commands;

import java.util.HashMap;
import java.util.Map;

public class GetAppConfigCommand extends BaseServerCommand {

    private Map<String, Object> params = new HashMap<>();

    private GetAppConfigCommand() {}

    @Override
    public String getCommand() {
        return "getAppConfigExt";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    /**
     * A subclass declares itself as T, for example "class B extends Builder<B>", and returns this
     * from getThis.
     */
    public static abstract class Builder<T extends Builder<T>> extends CommandBuilder<GetAppConfigCommand> {

        private long appId;
        private String deviceId;
        /**
         * Stays 0 when setDeviceType is not called; that 0 is sent as is.
         */
        private int deviceType;


        public Builder(long appId) {
            this.appId = appId;
        }

        public T setDeviceType(int deviceType) {
            this.deviceType = deviceType;
            return getThis();
        }

        public T setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return getThis();
        }

        public abstract T getThis();

        @Override
        public GetAppConfigCommand build() {

            GetAppConfigCommand appConfigCommand = super.build();
            Map<String, Object> params = appConfigCommand.getParams();
            // The numeric app id is sent under the appDbId key as a long.
            params.put("appDbId", appId);
            // A missing device id makes build throw IllegalStateException after the command was
            // created, so no command is returned.
            addNotNullParam("deviceId", deviceId, params);
            params.put("deviceType", deviceType);

            return appConfigCommand;
        }

        @Override
        protected GetAppConfigCommand createNewCommand() {
            GetAppConfigCommand getAppConfigCommand = new GetAppConfigCommand();
            getAppConfigCommand.setCompressed(true);
            return getAppConfigCommand;
        }

    }
}
