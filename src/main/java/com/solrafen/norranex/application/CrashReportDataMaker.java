/*
 * Copies identifying data into ACRA's custom data, so each crash report names the app and the user
 * it came from: always the app id, plus the config's name, version and state and the user's id
 * when they exist.
 */
package com.solrafen.norranex.application;

import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;

import org.acra.ACRA;
import org.acra.ErrorReporter;

/**
 * Puts what identifies the loaded app and its user into the crash reports.
 */
public class CrashReportDataMaker {

    private final NorranexAppModule appModule;

    public CrashReportDataMaker(NorranexAppModule appModule) {
        this.appModule = appModule;
    }

    public void make() {
        ErrorReporter reporter = ACRA.getErrorReporter();
        reporter.putCustomData("appId", String.valueOf(appModule.getAppId()));
        Config config = appModule.getConfig();
        // Without a loaded config, the name, version and state are skipped, and the app id is
        // written regardless.
        if (config != null) {
            reporter.putCustomData("appName", config.getAppName());
            reporter.putCustomData("appVersion", config.getAppVersion());
            reporter.putCustomData("appState", config.getAppState());
        }
        UserLoginInfo userInfo = appModule.getUserCredentialsProvider().getUserInfo();
        // No userId entry is written while there is no user info.
        if (userInfo != null) {
            reporter.putCustomData("userId", String.valueOf(userInfo.getID()));
        }
    }
}
