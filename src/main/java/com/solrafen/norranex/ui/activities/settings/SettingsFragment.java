/*
 * Builds the settings screen from a preference XML resource and wires click handlers onto its
 * entries: opening location settings, logging in or out, updating the profile, signing out of
 * OAuth data sources and clearing WebView cookies. Entries that do not apply to the current
 * configuration are removed from their category in onCreate. The user info entries are refreshed
 * when the fragment is created, on every resume, and whenever a UserInfoChanged event arrives over
 * EventBus. The fragment receives those events only between onResume and onPause. Action bar
 * styling and title are applied each time the view state is restored.
 */
package com.solrafen.norranex.ui.activities.settings;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.ActionBarPresenter;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DataSourceUtils;
import com.solrafen.norranex.ui.fragments.LoginFragment;
import com.solrafen.norranex.ui.fragments.UpdateUserFragment;
import com.solrafen.norranex.utils.LoginUtils;
import com.solrafen.norranex.utils.Utils;
import com.solrafen.norranex.values.SFormValue;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The four preference fields are looked up once in onCreate and reused in onResume and the event
 * handler, so each key must be declared in the XML with the matching custom preference class or
 * the casts fail.
 */
public class SettingsFragment extends PreferenceFragment {

    private static final String TAG = SettingsFragment.class.getSimpleName();

    private LocationPreference locationPreference;
    private UpdateProfilePreference updateProfilePreference;
    private UserInfoPreference userInfoPreference;
    private DistanceUnitPreference distanceUnitPreference;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Every findPreference call below depends on this resource having been inflated first.
        addPreferencesFromResource(R.xml.settings);

        final PreferenceCategory userInfoCategory = (PreferenceCategory) findPreference("user_info_cat");
        userInfoCategory.setTitle(Utils.getLocalString("userInfoButton", "User Info"));

        final PreferenceCategory appSettingsCategory = (PreferenceCategory) findPreference("app_settings_cat");
        appSettingsCategory.setTitle(Utils.getLocalString("settingsTitle"));

        locationPreference = (LocationPreference) findPreference("pref_location");
        locationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), LocationSettingsActivity.class);
                startActivity(intent);
                // Returning false means the click is not reported as handled, so default
                // preference click processing still runs after the activity is launched.
                return false;
            }
        });

        distanceUnitPreference = (DistanceUnitPreference) findPreference("pref_distance_unit");

        userInfoPreference = (UserInfoPreference) findPreference("pref_user_info");
        userInfoPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                UserLoginInfo userInfo = NorranexApplication.getInstance().getUserInfo();
                // The user counts as logged out only when the application returns the EMPTY_USER
                // instance itself, compared by reference; any other user info leads to logout.
                if (userInfo == UserLoginInfo.EMPTY_USER) {
                    FragmentManager fragmentManager = getActivity().getFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    Config config = NorranexApplication.getConfig();
                    final String defaultLoginFormId;
                    // A non-blank default login form id in the config sends the user to that form
                    // through the form manager, and the login dialog is not shown; a null or blank
                    // id falls back to LoginFragment.
                    if (StringUtils.isNotBlank(config.getDefaultLoginFormId())) {
                        defaultLoginFormId = config.getDefaultLoginFormId();
                        final SFormValue sFormValue = new SFormValue(defaultLoginFormId);
                        NorranexApplication.getFormManager().pushForm(sFormValue);
                    } else {
                        LoginFragment loginFragment = new LoginFragment();
                        loginFragment.show(ft, "user_info_fragment");
                    }
                } else {
                    LoginUtils.logout();
                }
                return false;
            }
        });

        updateProfilePreference = (UpdateProfilePreference) findPreference("pref_update_profile");
        updateProfilePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FragmentManager fragmentManager = getActivity().getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                UpdateUserFragment updateUserFragment = new UpdateUserFragment();
                updateUserFragment.show(ft, "dialog");
                return false;
            }
        });

        // Sets the user info and profile entries to the current login state before the screen is
        // first shown.
        updateUserInfoCategory();

        final Preference onAuthLogoutPreference = findPreference("pref_oauth_logout");
        // The OAuth logout entry is kept only if at least one data source uses OAuth; otherwise it
        // is taken out of the user info category, so its listener never matters.
        if (DataSourceUtils.hasDataSourceWithOAuth()) {
            onAuthLogoutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Logout from OAuth sources runs on a background thread. The back navigation
                    // happens on the main thread once it finishes.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            DataSourceUtils.logoutFromOAuthDataSources();
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            // The fragment may have been detached while logout ran, in which case
                            // getActivity returns null and no navigation is attempted.
                            if (getActivity() != null) {
                                getActivity().onBackPressed();
                            }
                        }
                    }.execute();
                    return true;
                }
            });
        } else {
            userInfoCategory.removePreference(onAuthLogoutPreference);
        }


        PreferenceCategory appDataCategory = (PreferenceCategory) findPreference("data_cat");

        final Preference clearCookiesPreference = findPreference("pref_clear_cookies");
        // The cookie entry applies only when the configuration has a WebView. CookieSyncManager is
        // created before CookieManager is used, which older platform versions require.
        if (NorranexApplication.getConfig().isWebViewExist()) {
            CookieSyncManager.createInstance(getActivity());
            clearCookiesPreference.setEnabled(CookieManager.getInstance().hasCookies());
            clearCookiesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    clearCookies(getActivity());
                    // After clearing, the entry's enabled state is recomputed from whether cookies
                    // remain, so it greys out when none are left.
                    clearCookiesPreference.setEnabled(CookieManager.getInstance().hasCookies());
                    return true;
                }
            });
        } else {
            userInfoCategory.removePreference(clearCookiesPreference);
        }

        Preference clearConfigCachePreference = findPreference("clear_config_cache");
        // The entry is removed from the data category here. The listener below therefore only
        // takes effect if the entry is shown again elsewhere.
        appDataCategory.removePreference(clearConfigCachePreference);
        clearConfigCachePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                final NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
                // The app module can be null, in which case the click does nothing but is still
                // reported as handled.
                if (appModule != null) {
                    appModule.getConfigCache().clear();
                }
                return true;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Restyling here runs on first creation and whenever the view is recreated, for example
        // after a configuration change.
        applyActionBarStyle();
    }

    /**
     * Theme styling is applied only when an AppTheme is set. Navigation, the options menu flag and
     * the localized title are always applied, with the string resource as fallback for the title.
     */
    private void applyActionBarStyle() {
        final NorranexAppModule appModule = NorranexApplication.getInstance().getAppModule();
        ActionBarPresenter actionBarPresenter = appModule.getActionBarPresenter();
        AppTheme appTheme = NorranexApplication.getAppTheme();
        Activity activity = getActivity();
        if (appTheme != null) {
            actionBarPresenter.applyStyle(activity, appTheme);
        }
        actionBarPresenter.applyNavigation(activity, true);
        setHasOptionsMenu(true);
        actionBarPresenter.setTitle(activity, Utils.getLocalString(activity, "settingsTitle", R.string.settingsTitle));
    }

    private void updateUserInfoCategory() {
        userInfoPreference.update();
        updateProfilePreference.update();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregistration in onPause. Because the subscriber is sticky,
        // the last posted UserInfoChanged is delivered as soon as this runs.
        EventBus.getDefault().register(this);
        // Summaries are re-read on each resume, so values changed in LocationSettingsActivity
        // appear when the user returns from it.
        locationPreference.updateSummary();
        distanceUnitPreference.updateSummary();
        updateUserInfoCategory();
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(SettingsFragment.this);
        super.onPause();
    }

    /**
     * Delivered on the main thread, so it can update preference views directly.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(final BusMessages.UserInfoChanged message) {
        updateUserInfoCategory();
        // The user info entry is disabled only when the new login is anonymous and the app module
        // reports that this change requires a reload. Otherwise it stays as updateUserInfoCategory
        // left it.
        if (message.loginInfo.isAnonymous() && NorranexApplication.getInstance().getAppModule().shouldReloadAfterLoginChange(message.loginInfo)) {
            userInfoPreference.setEnabled(false);
        }
    }


    /**
     * Static so it can be called without a fragment instance. The context is used only on the
     * pre-Lollipop-MR1 path to create the CookieSyncManager.
     */
    public static void clearCookies(Context context) {
        // From API 22 removeAllCookies and flush are used, with flush writing the cookie store to
        // persistent storage. Older versions go through CookieSyncManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(context);
            // On the older path the removal calls are wrapped in startSync and stopSync. A final
            // sync pushes the emptied in-memory cookie store to storage.
            cookieSyncManager.startSync();
            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncManager.stopSync();
            cookieSyncManager.sync();
        }
    }

}
