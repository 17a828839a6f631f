/*
 * Sets up process-wide services when the app starts: the social SDK, storage providers, image
 * loading, location, crash reporting (with screen-size data), ads and AWS caching. Static fields
 * (instance, context, formManager) let other code reach these without a Context. Config, user info
 * and the processor URL are read through an app module supplied later by setAppModule; until then
 * they fall back to null, an empty user or a default provider. PayPal is built lazily and rebuilt
 * when the requested shipping flag changes, and memory-trim callbacks record a background flag and
 * clear several caches.
 */
package com.solrafen.norranex;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.location.Address;
import android.location.Location;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.paypal.android.MEP.PayPal;
import com.squareup.leakcanary.LeakCanary;
import com.solrafen.norranex.ads.SAds;
import com.solrafen.norranex.application.DefaultProcessorUrlProvider;
import com.solrafen.norranex.application.LocalizationProvider;
import com.solrafen.norranex.application.ShoppingCartOld;
import com.solrafen.norranex.application.NorranexAppModule;
import com.solrafen.norranex.application.location.LocationProvider;
import com.solrafen.norranex.common.DrawableUtils;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.facebook.FacebookApi;
import com.solrafen.norranex.facebook.FacebookApiFactory;
import com.solrafen.norranex.formulas.FormulasEngine;
import com.solrafen.norranex.iap.PurchasesInfo;
import com.solrafen.norranex.network.amazon.AwsWrapper;
import com.solrafen.norranex.payments.paypal.PaypalSettings;
import com.solrafen.norranex.storage.ExternalStorageProvider;
import com.solrafen.norranex.storage.InternalStorageProvider;
import com.solrafen.norranex.storage.StorageConfiguration;
import com.solrafen.norranex.ui.view.FormManager;
import com.solrafen.norranex.utils.NorranexReportSenderFactory;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Each crash report holds the listed fields plus the last 1000 logcat lines at Info level and
 * above, with timestamps. Unsent reports from earlier runs are deleted on start. The user is asked
 * through a dialog before the report goes to the configured sender factory.
 */
@ReportsCrashes(
        customReportContent = {
                ReportField.REPORT_ID,
                ReportField.APP_VERSION_CODE,
                ReportField.APP_VERSION_NAME,
                ReportField.PACKAGE_NAME,
                ReportField.FILE_PATH,
                ReportField.PHONE_MODEL,
                ReportField.BRAND,
                ReportField.PRODUCT,
                ReportField.ANDROID_VERSION,
                ReportField.BUILD,
                ReportField.TOTAL_MEM_SIZE,
                ReportField.AVAILABLE_MEM_SIZE,
                ReportField.IS_SILENT,
                ReportField.STACK_TRACE,
                ReportField.CRASH_CONFIGURATION,
                ReportField.DISPLAY,
                ReportField.USER_APP_START_DATE,
                ReportField.USER_CRASH_DATE,
                ReportField.LOGCAT,
                ReportField.INSTALLATION_ID,
                ReportField.DEVICE_FEATURES,
                ReportField.ENVIRONMENT,
                ReportField.SHARED_PREFERENCES,
                ReportField.SETTINGS_SYSTEM,
                ReportField.SETTINGS_SECURE,
                ReportField.SETTINGS_GLOBAL,
                ReportField.CUSTOM_DATA,
        },
        deleteOldUnsentReportsOnApplicationStart = true,
        logcatArguments = { "-t", "1000", "-v", "time", "*:I" },
        mailTo = "support@app-vendor.example",
        mode = ReportingInteractionMode.DIALOG,
        reportSenderFactoryClasses = NorranexReportSenderFactory.class,
        resDialogText = com.norranex_corp.time_reporting.R.string.crashReportMessage
)
public class NorranexApplication extends MultiDexApplication {

    private static final String TAG = NorranexApplication.class.getName();

    // Hashed device ids handed to SAds.init in onCreate; the ad helpers register each one as a
    // test device on their requests.
    private static final String[] ADS_TEST_DEVICES = new String[] {
            "47516513320978CADB43E397C2F9478B",
            "78EE44CA42D66F1AB05C701D365CC94F"
    };
    // Set in onCreate from the package info, or to an empty string if the lookup fails.
    private static String versionName;
    private static Context context;
    private PayPal mPayPal;
    private int adBoundsCount;
    private static FormManager formManager;
    private ShoppingCartOld shoppingCart = new ShoppingCartOld();
    private PurchasesInfo purchasesInfo;
    private LocalizationProvider localizationProvider;
    // Static, written by onTrimMemory and setFromBackground; false until one of them runs.
    private static boolean frombackground;
    // Stays null until setAppModule is called, and getConfig, getProcessorUrl, getUserInfo,
    // setUserInfo and clearMemoryCache each check for that.
    private NorranexAppModule appModule;
    private Rect windowRect;
    private static NorranexApplication instance;

    public static NorranexApplication getInstance() {
        return instance;
    }

    public static FormManager getFormManager() {
        return formManager;
    }

    // not possible to get Config if Module is not initialized
    public static Config getConfig() {
        // Goes through getInstance, so it needs onCreate to have run first; getAppTheme returns
        // null in the same cases.
        return getInstance().getAppModule() != null ? getInstance().getAppModule().getConfig() : null;
    }

    public static AppTheme getAppTheme() {
        Config config = getConfig();
        return config != null ? config.getAppTheme() : null;
    }

    @Override
    public void onCreate() {
        // Assigned before any other step so that getInstance, and getConfig which relies on it,
        // return this object while the steps below run.
        NorranexApplication.instance = this;

        super.onCreate();
        Log.i("NorranexApplication", "onCreate");

        // The application context lives as long as the process; getPayPal passes it to the PayPal
        // SDK.
        context = getApplicationContext();

        FacebookApi facebookApi = FacebookApiFactory.getApi();
        facebookApi.init(this);
        facebookApi.activateApp(this);

        formManager = new FormManager();

        // Both storage providers share one configuration built from the application context.
        StorageConfiguration config = new StorageConfiguration.Builder(context)
                .build();
        InternalStorageProvider.getInstance().init(config);
        ExternalStorageProvider.getInstance().init(config);

        DrawableUtils.initUIL(context);

        LocationProvider.init(context);

        try {
            versionName = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
            Log.e(TAG, e.getMessage(), e);
        }

        // ACRA.init has to come before any getErrorReporter call, including those in
        // initCustomAcraData.
        ACRA.init(this);
        initCustomAcraData();

        ACRA.getErrorReporter().setEnabled(true);
        // Fixed build identifiers added as custom data to every report.
        ACRA.getErrorReporter().putCustomData("build_version", "24c72be");
        ACRA.getErrorReporter().putCustomData("build_date", "2017-06-30 17:43:15");

        // ORMLite reads this system property to set its logging level, here INFO.
        System.setProperty("com.j256.ormlite.logger.level", com.j256.ormlite.logger.Log.Level.INFO.name());

        LeakCanary.install(this);

        // showInterstitial and showBanner throw IllegalStateException unless this runs first.
        SAds.init(ADS_TEST_DEVICES);

        AwsWrapper.loadCachingConfiguration(this);
    }

    // Works out the physical screen size from pixel counts and per-axis dpi and adds all values to
    // crash reports. For example, 1080x1920 px at 480 dpi on each axis gives 2.25 by 4.0 inches
    // and a diagonal of sqrt(5.0625 + 16) ≈ 4.59 inches.
    private void initCustomAcraData() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        float widthDpi = metrics.xdpi;
        float heightDpi = metrics.ydpi;

        float widthInches = widthPixels / widthDpi;
        float heightInches = heightPixels / heightDpi;

        double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);

        ACRA.getErrorReporter().putCustomData("widthPixels", Integer.toString(widthPixels));
        ACRA.getErrorReporter().putCustomData("heightPixels", Integer.toString(heightPixels));
        ACRA.getErrorReporter().putCustomData("widthDpi", Float.toString(widthDpi));
        ACRA.getErrorReporter().putCustomData("heightDpi", Float.toString(heightDpi));
        ACRA.getErrorReporter().putCustomData("widthInches", Float.toString(widthInches));
        ACRA.getErrorReporter().putCustomData("heightInches", Float.toString(heightInches));
        ACRA.getErrorReporter().putCustomData("diagonalInches", Double.toString(diagonalInches));
    }

    // Clears the cached instance, so the next getPayPal call builds a new one.
    public void cleanPayPal() {
        mPayPal = null;
    }

    // Returns the cached instance unless it is null or its shipping flag differs from the one
    // requested; in that case a new one is built from the config's PayPal settings. With no config
    // or no settings, the previous value is returned, which may be null. Exceptions are logged,
    // and whatever mPayPal holds at that moment is returned.
    public PayPal getPayPal(final boolean shipping) {
        Config config = getConfig();
        if (config != null) {
            if (mPayPal == null || mPayPal.getShippingEnabled() != shipping) {
                try {
                    PaypalSettings paypalSettings = config.getPaypalSettings();
                    if (paypalSettings != null) {
                        // 0 = sandbox environment, 1 = live environment
                        if (paypalSettings.isSandbox()) {
                            mPayPal = PayPal.initWithAppID(getContext(), "YOUR_PAYPAL_SANDBOX_APP_ID", 0);
                        } else {
                            mPayPal = PayPal.initWithAppID(getContext(), paypalSettings.getLiveAppId(), 1);
                        }
                        // Language, shipping and dynamic-amount settings are applied only when a
                        // new instance is created, not to a cached one.
                        mPayPal.setLanguage("en_US");

                        mPayPal.setShippingEnabled(shipping);
                        mPayPal.setDynamicAmountCalculationEnabled(false);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "PayPal init:", e);
                }
            }
        }

        return mPayPal;
    }

    public static Context getContext() {
        return context;
    }

    public boolean isPreview() {
        return getResources().getBoolean(com.norranex_corp.time_reporting.R.bool.isPreviewApp);
    }

    // Uses the module's provider once a module is set, and the default provider's singleton before
    // then.
    public synchronized String getProcessorUrl() {
        return appModule != null ? appModule.getProcessorUrlProvider().getProcessorUrl() : DefaultProcessorUrlProvider.getInstance().getProcessorUrl();
    }

    // Never returns null; it falls back to EMPTY_USER when there is no module or the provider has
    // no stored user.
    public UserLoginInfo getUserInfo() {
        UserLoginInfo userLoginInfo = null;
        if (getAppModule() != null) {
            userLoginInfo = getAppModule().getUserCredentialsProvider().getUserInfo();
        }
        if (userLoginInfo == null) {
            userLoginInfo = UserLoginInfo.EMPTY_USER;
        }
        return userLoginInfo;
    }

    // Without a module this does nothing and the user info is not stored.
    public void setUserInfo(final UserLoginInfo userLoginInfo) {
        if (getAppModule() != null) {
            getAppModule().getUserCredentialsProvider().storeUserInfo(userLoginInfo);
        }
    }

    // These three getters delegate to the current LocationProvider strategy, which depends on
    // LocationProvider.init having run in onCreate.
    public Location getLocation() {
        return LocationProvider.getStrategy().getLocation();
    }

    public Address getAddress() {
        return LocationProvider.getStrategy().getAddress();
    }

    public String getDistanceUnits() {
        return LocationProvider.getStrategy().getDistanceUnits();
    }

    public int getAdBoundsCount() {
        return this.adBoundsCount;
    }

    public void setAdBoundsCount(int adBoundsCount) {
        this.adBoundsCount = adBoundsCount;
    }

    public PurchasesInfo getPurchasesInfo() {
        return purchasesInfo;
    }

    public ShoppingCartOld getShoppingCart() {
        return shoppingCart;
    }

    public void setPurchasesInfo(PurchasesInfo purchasesInfo) {
        this.purchasesInfo = purchasesInfo;
    }

    public LocalizationProvider getLocalizationProvider() {
        return localizationProvider;
    }

    public void setLocalizationProvider(LocalizationProvider localizationProvider) {
        this.localizationProvider = localizationProvider;
    }

    public NorranexAppModule getAppModule() {
        return appModule;
    }

    public void setAppModule(NorranexAppModule appModule) {
        this.appModule = appModule;
    }

    // Clears the data-source, image-loader and formula caches; font caches are cleared only when a
    // module is set.
    private void clearMemoryCache() {
        DataSourceManager.getInstance().clearMemoryCache();
        ImageLoader.getInstance().clearMemoryCache();
        // Clear all global & local caches
        FormulasEngine.clearCache();
        if (appModule != null) {
            appModule.getFontsProvider().clearMemoryCache();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // The flag is true only for TRIM_MEMORY_BACKGROUND or TRIM_MEMORY_UI_HIDDEN and false for
        // every other level. The caches are cleared at every level.
        setFromBackground(level == TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_UI_HIDDEN);
        super.onTrimMemory(level);
        Log.e(TAG, "onTrimMemory at level " + level);
        clearMemoryCache();
    }

    // Reports the value from the most recent onTrimMemory or setFromBackground call.
    public static boolean isFromBackground() {
        return frombackground;
    }

    public static void setFromBackground(boolean val) {
        frombackground = val;
    }

    public void setWindowRect(Rect windowRect) {
        this.windowRect = windowRect;
    }

    public Rect getWindowRect() {
        return windowRect;
    }
    
}
