/*
 * Keeps the signed-in user in step across the application instance, the credentials provider and
 * sticky event-bus messages, and checks sign-up and login form input. Signing in stores the user
 * info and posts UserInfoChanged. Signing out first sends a logout command to the server while the
 * user is still known, then clears local state and posts the empty user. Validators return an
 * empty string on success or the first localized error message, so callers must test isEmpty
 * rather than null.
 */
package com.solrafen.norranex.utils;

import android.content.SharedPreferences;
import android.util.Log;
import android.util.Patterns;

import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.UserCredentialsProvider;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.network.commands.ILogoutCommand;
import com.solrafen.norranex.network.commands.LogoutCommand;
import com.solrafen.norranex.network.commands.LogoutOAuthCommand;

import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

public final class LoginUtils {

    public static final String TAG = LoginUtils.class.getSimpleName();

    private LoginUtils() {}

    public static void loginUser(UserLoginInfo loginInfo, String password) {
        // The in-memory user, the stored credentials and the sticky event are updated in that
        // order. The event is sticky, so screens that subscribe later still receive the current
        // user.
        NorranexApplication.getInstance().setUserInfo(loginInfo);
        final UserCredentialsProvider userCredentialsProvider = NorranexApplication.getInstance().getAppModule().getUserCredentialsProvider();
        userCredentialsProvider.storeUserInfo(loginInfo);
        EventBus.getDefault().postSticky(new BusMessages.UserInfoChanged(loginInfo));
    }

    public static void logout() {
        // Uses the same value as LogoutParams.LOGOUT_GENERAL, so the server call goes through the
        // general LogoutCommand.
        final LogoutParams logoutParams = new LogoutParams();
        logoutParams.mode = "General";
        logout(logoutParams);
    }
    /**
     * Perform logout from system
     */
    public static void logout(LogoutParams logoutParams) {

        final NorranexApplication norranexApplication = NorranexApplication.getInstance();
        final UserLoginInfo userInfo = norranexApplication.getUserInfo();
        // With no signed-in user nothing is sent or cleared, so a second call does nothing.
        if (userInfo != null) {
            // The command is built from the current user's GUID or ID, so it must be sent before
            // setUserInfo(null) drops that user. The server reply is only logged, and local state
            // is cleared whatever the outcome of the request.
            transmitLogoutAction(logoutParams, userInfo);
            norranexApplication.setUserInfo(null);

            final UserCredentialsProvider userCredentialsProvider = norranexApplication.getAppModule().getUserCredentialsProvider();

            userCredentialsProvider.clear();

            // Posting EMPTY_USER rather than null gives subscribers a non-null signed-out value.
            // The sticky post replaces the earlier sticky UserInfoChanged from loginUser.
            EventBus.getDefault().postSticky(new BusMessages.UserInfoChanged(UserLoginInfo.EMPTY_USER));
        }
    }

    public static boolean isSignUpEnabled() {
        boolean isSignUpEnabled = false;
        Config appConfig = NorranexApplication.getConfig();
        if (appConfig != null) {
            String[] regTypes = appConfig.getRegistrationTypes();
            if (regTypes != null) {
                // Sign-up is enabled only when a config is loaded and its registration types
                // contain exactly "general". The match is case-sensitive, so "General" would not
                // count.
                isSignUpEnabled = Arrays.asList(regTypes).contains("general");
            }
        }
        return isSignUpEnabled;
    }

    public static String validateUserCredentials(String email, String userName,
                                                 String password,
                                                 String confirmPassword) {
        String error = "";
        // Passwords are compared first, so a mismatch is reported even if the email is also
        // invalid. For example, "secret12" against "secret13" yields verifyPasswordMessage.
        if (!password.equals(confirmPassword)) {
            error = Utils.getLocalString("verifyPasswordMessage", "Your new password is not equal verification password.");
        } else {
            error = validateUserCredentials(email, userName, password);
        }

        return error;
    }

    public static String validateUserCredentials(String email, String userName,
                                                 String password) {
        String error = "";

        // Checks run in the order email, user name, password present, password length. Each runs
        // only while error is still empty, so only the first failure is returned.
        error = validateUserEmail(email);

        if (error.isEmpty() && (userName.trim().length() == 0)) {
            error = Utils.getLocalString("userNeededMessage");
        }

        if (error.isEmpty()) {
            error = validatePasswordEntered(password);
            // Check the password length...
            if (error.isEmpty() && (password.trim().length() < 8)) {
                error = Utils.getLocalString("passwordLengthMessage");
            }
        }

        return error;
    }

    /**
     * Login-form variant with no user name or length rule: only a matching email and a non-blank
     * password are required.
     */
    public static String validateUserCredentials(String email, String password) {
        String error;

        error = validateUserEmail(email);
        if (error.isEmpty()) {
            error = validatePasswordEntered(password);
        }

        return error;
    }

    public static String validateUserEmail(String email) {
        String error = "";

        // First check to see that they entered some type of email...
        boolean emailIsValid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if (!emailIsValid) {
            error = Utils.getLocalString("emailAddressNeededMessage");
        }

        return error;
    }

    public static String validatePasswordEntered(String password) {
        String error = "";

        // First check to see that they entered a password
        if (password.trim().length() == 0) {
            error = Utils.getLocalString("passwordNeededMessage");
        }

        return error;
    }

    public static boolean hasSpaces(String myString) {
        // True when the string holds any character matched by \s, such as "a b" or a tab. An empty
        // string gives false.
        Pattern pattern = Pattern.compile("\\s");
        Matcher matcher = pattern.matcher(myString);
        return matcher.find();
    }

    public static UserLoginInfo loginInfoFromPreferences(SharedPreferences userPreferences) {
        // Missing keys fall back to defaults, with userid defaulting to -1.
        UserLoginInfo uinfo = new UserLoginInfo();
        uinfo.setEmail(userPreferences.getString("useremail", ""));
        uinfo.setId(userPreferences.getInt("userid", -1));
        uinfo.setName(userPreferences.getString("username", ""));

        uinfo.setMemberId(userPreferences.getString("memberid", ""));
        uinfo.setUserGuid(userPreferences.getString("userguid", ""));

        uinfo.setUserType(userPreferences.getString("usertype", ""));
        uinfo.setCompanyId(userPreferences.getString("companyId", ""));
        uinfo.setCompany(userPreferences.getString("company", ""));
        uinfo.setExternalSystemUser(userPreferences.getBoolean("externalSystemUser", false));

        // Any ID of zero or below, including the -1 default when nothing was stored, returns the
        // shared EMPTY_USER instead of a partly filled object.
        if (uinfo.getID() <= 0) {
            uinfo = UserLoginInfo.EMPTY_USER;
        }
        return uinfo;
    }

    public static void storeUserInfoToPreferences(SharedPreferences userInfoPreferences, UserLoginInfo loginInfo, String password) {
        SharedPreferences.Editor editor = userInfoPreferences.edit();
        // Keys must match those read in loginInfoFromPreferences. "userpass" is written here but
        // not read back there.
        editor.putString("username", loginInfo.getName());
        editor.putInt("userid", loginInfo.getId());
        editor.putString("useremail", loginInfo.getEmail());
        editor.putString("userpass", password);

        editor.putString("memberid", loginInfo.getMemberId());
        editor.putString("userguid", loginInfo.getUserGuid());
        editor.putString("usertype", loginInfo.getUserType());
        editor.putString("companyId", loginInfo.getCompanyId());
        editor.putString("company", loginInfo.getCompany());
        editor.putBoolean("externalSystemUser", loginInfo.isExternalSystemUser());
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after sees the new values.
        editor.apply();
    }

    private static void transmitLogoutAction(LogoutParams logoutParams, UserLoginInfo userInfo) {
        ILogoutCommand cmd = null;
        final Config config = NorranexApplication.getConfig();
        // mode must not be null, because a switch on a null String throws NullPointerException.
        // Any value other than "OAuth", including "General", takes the general branch.
        switch (logoutParams.mode) {
            case LogoutParams.LOGOUT_GENERAL:
            default:
                // The general logout identifies the user by GUID together with the app id and
                // device id.
                cmd = new LogoutCommand.Builder<>()
                        .setAppId(config.getAppId())
                        .setDeviceId(Utils.getDeviceId())
                        .setPlatform(2)
                        .setUserId(userInfo.getUserGuid())
                        .build();
                break;
            case LogoutParams.LOGOUT_OAUTH:
                // The OAuth logout identifies the user by numeric ID and sends consumerId as a
                // decimal string, so 42 becomes "42".
                cmd = new LogoutOAuthCommand.Builder<>()
                        .setUserId(userInfo.getID())
                        .setConsumerId(Integer.toString(logoutParams.consumerId))
                        .setDeviceId(Utils.getDeviceId())
                        .build();
                break;
        }

        if (cmd != null) {
            final NewNorranexRequestor requestor = NewNorranexRequestor.getSharedInstance();
            try {
                // Failures, whether thrown as IOException or reported to onError, are only logged
                // at debug level and are not passed back to logout.
                requestor.doLogout(cmd, new AsyncHandler<String>() {

                    @Override
                    public void onSuccess(String result) {
                        Log.d(TAG, result);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.d(TAG, e.getMessage());
                    }
                });
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * Parameters for logout(LogoutParams). mode selects the server command, and consumerId is read
     * only in OAuth mode, defaulting to 0 when unset.
     */
    public static class LogoutParams {

        public static final String LOGOUT_GENERAL = "General";
        public static final String LOGOUT_OAUTH = "OAuth";

        public String mode;

        public int consumerId;
    }
}
