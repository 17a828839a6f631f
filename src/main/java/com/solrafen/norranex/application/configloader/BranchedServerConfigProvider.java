/*
 * Server config source aimed at a chosen branch. It builds a config request carrying the app id,
 * the logged-in user's id, the device type and device id, and a production or development flag
 * derived from the branch number. It asks the server for that branch's version. The superclass is
 * always constructed with isPreview true, and it performs the network call and the caching.
 */
package com.solrafen.norranex.application.configloader;

import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.GetAppConfigCommand;
import com.solrafen.norranex.utils.Utils;

import java.io.IOException;
import java.util.Map;

public class BranchedServerConfigProvider extends ServerConfigProvider {
    private UserLoginInfo userLoginInfo;
    private int appBranch;

    public BranchedServerConfigProvider(NewNorranexRequestor requestor, long appDbId, String iTunesVersion, UserLoginInfo userLoginInfo, int appBranch) {
        super(requestor, appDbId, iTunesVersion, true);
        this.userLoginInfo = userLoginInfo;
        this.appBranch = appBranch;
    }

    @Override
    protected GetAppConfigCommand createServerCommand() {
        // userLoginInfo must be non-null, since its ID is read unconditionally.
        BranchedConfigCommandBuilder builder = new BranchedConfigCommandBuilder(getAppDbId())
                .setUserId(userLoginInfo.getID())
                .setDeviceType(Utils.getDeviceType())
                .setDeviceId(Utils.getDeviceId());

        // branch 2 is production
        if (appBranch == 2) {
            builder.production();
        } else {
            // Every other branch value, including 0 or negatives, selects development.
            builder.development();
        }

        return builder.build();
    }

    @Override
    protected ConfigVersion requestAppVersionFromServer() throws IOException {
        return getRequestor().getAppVersion(getAppDbId(), appBranch);
    }

    private static class BranchedConfigCommandBuilder extends GetAppConfigCommand.Builder<BranchedConfigCommandBuilder> {
        private boolean isProductionVersion = false;
        /**
         * -1 means no user was set; a production build rejects it.
         */
        private long userId = -1;

        public BranchedConfigCommandBuilder(long appId) {
            super(appId);
        }

        @Override
        public BranchedConfigCommandBuilder getThis() {
            return this;
        }

        public BranchedConfigCommandBuilder production() {
            isProductionVersion = true;
            return this;
        }

        public BranchedConfigCommandBuilder development() {
            isProductionVersion = false;
            return this;
        }

        public BranchedConfigCommandBuilder setUserId(long userId) {
            this.userId = userId;
            return this;
        }

        @Override
        public GetAppConfigCommand build() {
            // Only production requires a user id; development requests may still send -1.
            if (isProductionVersion && userId == -1) {
                throw new IllegalStateException("User Id must be specified and > -1");
            }
            GetAppConfigCommand command = super.build();
            // Adds codeVersion, userId, and exactly one of production or forNorranex set to true,
            // to the params map that the base command returns.
            Map<String, Object> params = command.getParams();
            params.put("codeVersion", NewNorranexRequestor.CODE_VERSION);
            if (isProductionVersion) {
                params.put("production", true);
            } else {
                params.put("forNorranex", true);
            }
            params.put("userId", userId);
            return command;
        }
    }
}
