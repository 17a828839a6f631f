/*
 * Builds a compressed getTaxAndShippingAmount request. The builder collects an app id, an amount,
 * a country and a state. build() copies them into the command's parameter map, together with the
 * device type and id that Utils reports at build time.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.utils.Utils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class GetTaxAndShippingCommand extends BaseServerCommand {

    private Map<String, Object> params = new HashMap<>();

    @Override
    public String getCommand() {
        return "getTaxAndShippingAmount";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static class GetTaxAndShippingCommandBuilder extends CommandBuilder<GetTaxAndShippingCommand> {

        private String appDbId;
        private BigDecimal amount;
        private String countryName;
        private String stateName;

        public GetTaxAndShippingCommandBuilder(String appDbId) {
            this.appDbId = appDbId;
        }

        public GetTaxAndShippingCommandBuilder setAmount(BigDecimal amount) {
            this.amount = amount;
            return this;
        }

        /**
         * The argument is sent under the countryName key, in whatever form the caller passes it.
         */
        public GetTaxAndShippingCommandBuilder setCountryName(String countryCode) {
            countryName = countryCode;
            return this;
        }

        public GetTaxAndShippingCommandBuilder setStateName(String stateCode) {
            stateName = stateCode;
            return this;
        }

        @Override
        public GetTaxAndShippingCommand build() {
            GetTaxAndShippingCommand command = super.build();
            Map<String, Object> params = command.getParams();
            params.put("appDbId", appDbId);
            params.put("deviceType", Utils.getDeviceType());
            params.put("deviceId", Utils.getDeviceId());
            // HashMap accepts null values, so a setter that is never called still puts its key,
            // mapped to null.
            params.put("amount", amount);
            params.put("countryName", countryName);
            params.put("stateName", stateName);
            return command;
        }

        @Override
        protected GetTaxAndShippingCommand createNewCommand() {
            // Each new command is flagged compressed here; GetAppInfoCommand's builder does not
            // set this flag.
            GetTaxAndShippingCommand command = new GetTaxAndShippingCommand();
            command.setCompressed(true);
            return command;
        }

    }

}
