/*
 * Builds the getAppInfo server request: the builder stores an app id and a user id, and build()
 * writes them, plus the requestor's code version, into the new command's parameter map.
 */
package com.solrafen.norranex.network.commands;

import com.solrafen.norranex.network.NewNorranexRequestor;

import java.util.HashMap;
import java.util.Map;

public class GetAppInfoCommand extends BaseServerCommand {

    private Map<String, Object> params = new HashMap<>();

    /**
     * Private, so instances come only from createNewCommand in the nested builder.
     */
    private GetAppInfoCommand() {

    }

    @Override
    public String getCommand() {
        return "getAppInfo";
    }

    @Override
    public Map<String, Object> getParams() {
        return params;
    }

    public static abstract class BaseGetAppInfoBuilder<T extends BaseGetAppInfoBuilder<T>> extends CommandBuilder<GetAppInfoCommand> {

        private long appId;
        private int userId;

        public BaseGetAppInfoBuilder(long appId, int userId) {
            this.appId = appId;
            this.userId = userId;
        }

        @Override
        public GetAppInfoCommand build() {
            GetAppInfoCommand command = super.build();
            Map<String, Object> params = command.getParams();
            // appId is stored in the map as a Long and userId as an Integer. getParams returns the
            // command's own field, so these puts change the built command directly.
            params.put("appDbId", appId);
            params.put("userId", userId);
            params.put("codeVersion", NewNorranexRequestor.CODE_VERSION);
            return command;
        }

        @Override
        protected GetAppInfoCommand createNewCommand() {
            return new GetAppInfoCommand();
        }

    }

}
