/*
 * Builds the getAmazonToken command from an app database id and a device id. The base build adds
 * cmd, format and codeVersion, and this builder appends the two ids. Every command it creates is
 * marked compressed.
 */
package com.solrafen.norranex.network.commands;

import java.util.HashMap;
import java.util.Map;

public class GetAmazonTokenCommand extends BaseServerCommand {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public String getCommand() {
        return "getAmazonToken";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class Builder extends CommandBuilder<GetAmazonTokenCommand> {

        private String appDbId;
        private String deviceId;

        /**
         * Both ids are stored as given; a null is passed through to the parameter map unchanged.
         */
        public Builder(String appDbId, String deviceId) {
            this.appDbId = appDbId;
            this.deviceId = deviceId;
        }


        @Override
        public GetAmazonTokenCommand build() {
            GetAmazonTokenCommand getAmazonTokenCommand = super.build();

            Map<String, Object> params = getAmazonTokenCommand.getParams();
            // These puts overwrite nothing from the base, since the keys differ from cmd, format
            // and codeVersion.
            params.put("appDbId", appDbId);
            params.put("deviceId", deviceId);

            return getAmazonTokenCommand;
        }

        @Override
        protected GetAmazonTokenCommand createNewCommand() {
            GetAmazonTokenCommand getAmazonTokenCommand = new GetAmazonTokenCommand();
            getAmazonTokenCommand.setCompressed(true);
            return getAmazonTokenCommand;
        }


    }
}
