package com.solrafen.norranex;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrafen.norranex.application.AppLoadRequest;
import com.solrafen.norranex.application.AppLoader;
import com.solrafen.norranex.application.AppLoaderFactoryImpl;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.application.configloader.ConfigVersion;
import com.solrafen.norranex.application.service.AppLoaderService;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.ui.activities.BaseSplashScreen;
import com.solrafen.norranex.ui.activities.StartActivity;
import com.solrafen.norranex.ui.activities.TabBottomAppActivity;
import com.solrafen.norranex.ui.view.form.FormView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in a Robolectric test the way a user does: the application of the manifest
 * (NorranexApplication), the launcher StartActivity, its AppLoaderService (run here by hand, as
 * Robolectric does not run started services), and the TabBottomAppActivity that StartActivity opens on
 * its first screen.
 * <p>
 * The config is the one shipped in assets/config/control.bin, or a JSON config given to {@link #start(String)}:
 * that one goes where the app keeps its loaded config (the config cache, prefs
 * "appconfig-&lt;appId&gt;_&lt;userId&gt;") with a version above the shipped one, so the loader prefers it.
 * <pre>
 *     TabBottomAppActivity activity = AppStarter.start(null);
 *     FormView form = AppStarter.currentFormView(activity);
 * </pre>
 */
public final class AppStarter {

    /**
     * Shared deadline for the load wait in start and for every idleUntil: 30 s of wall-clock time.
     */
    private static final long LOAD_TIMEOUT_MS = 30000;

    /**
     * These are the controllers of the last start, in start order. stop() ends them last-first, so
     * the app screen ends before the launcher.
     */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private AppStarter() {
    }

    /** The load failed: AppLoaderService posted this AppLoadError. */
    public static class LoadFailed extends RuntimeException {
        /**
         * This is the event as the service posted it, so a test can look at more than the message.
         */
        public final BusMessages.AppLoadError error;

        LoadFailed(BusMessages.AppLoadError error) {
            super("App load failed: " + error.exception, error.exception);
            this.error = error;
        }
    }

    /**
     * Starts the app and returns its screen, showing the first tab.
     *
     * @param configJsonOrNull a JSON config, or null for the shipped config
     * @throws LoadFailed when the app does not load
     */
    public static TabBottomAppActivity start(String configJsonOrNull) {
        return start(configJsonOrNull, null);
    }

    /**
     * Starts the app as another app opens a document with it: the loading screen that the manifest
     * gives the intent to (BaseSplashScreen) starts with it.
     *
     * @param openWith the intent of the other app, or null to start from the home screen (StartActivity)
     */
    public static TabBottomAppActivity start(String configJsonOrNull, Intent openWith) {
        // The activities of an earlier start end first, so their bus subscribers can't take this
        // start's events.
        stop();
        // ACRA (NorranexApplication) ends the process on a crash: here a crash on another thread fails the start
        final Throwable[] crash = new Throwable[1];
        // Only the last crash is kept. The handler stays set after the start returns.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crash[0] = e;
            }
        });
        // A sticky AppLoadError left by an earlier start would reach the new sticky ErrorCatcher
        // on register and fail this start at once.
        EventBus.getDefault().removeAllStickyEvents();
        if (configJsonOrNull != null) {
            // The config goes in before the launcher starts, so the loader finds it in the cache.
            putConfig(configJsonOrNull);
        }
        ErrorCatcher errors = new ErrorCatcher();
        // The catcher is registered before the launcher, so an error posted at any point of the
        // load is caught.
        EventBus.getDefault().register(errors);
        try {
            ActivityController<? extends BaseSplashScreen> startController = openWith == null
                    ? Robolectric.buildActivity(StartActivity.class).setup()
                    : Robolectric.buildActivity(BaseSplashScreen.class, openWith).setup();
            started.add(startController);
            BaseSplashScreen startActivity = startController.get();

            // Robolectric only records the start, so the service is built below. Null here means
            // the launcher started no loader at all.
            Intent serviceIntent = nextStartedService(AppLoaderService.class);
            if (serviceIntent == null) {
                throw new IllegalStateException("StartActivity started no AppLoaderService");
            }
            ServiceController<AppLoaderService> service = Robolectric.buildService(AppLoaderService.class, serviceIntent)
                    .create().startCommand(0, 1);

            // the service loads on its own thread and posts the result; StartActivity takes it on the main thread
            Intent appIntent = null;
            // This is wall-clock time, because the load runs on a real thread while the main
            // looper moves only when idled here.
            long end = System.currentTimeMillis() + LOAD_TIMEOUT_MS;
            // The wait ends on the first of four things: the app screen was started, a load error,
            // a crash, or the deadline.
            while (appIntent == null && errors.error == null && crash[0] == null && System.currentTimeMillis() < end) {
                idle();
                appIntent = shadowOf(startActivity).getNextStartedActivity();
                if (appIntent == null) {
                    // This gives the loader thread time between rounds of main-thread work.
                    sleep(20);
                }
            }
            // The service ends once the wait is over, whatever ended it.
            service.destroy();
            if (crash[0] != null) {
                throw new IllegalStateException("The app crashed while loading", crash[0]);
            }
            if (errors.error != null) {
                idle();
                throw new LoadFailed(errors.error);
            }
            if (appIntent == null) {
                throw new IllegalStateException("The app did not load in " + LOAD_TIMEOUT_MS + " ms");
            }
            // The app screen is built from the very intent the launcher started, as the system
            // would do.
            ActivityController<TabBottomAppActivity> appController =
                    Robolectric.buildActivity(TabBottomAppActivity.class, appIntent).setup();
            started.add(appController);
            idle();
            return appController.get();
        } finally {
            // The catcher is unregistered in every case, so only the next start's catcher gets
            // later errors.
            EventBus.getDefault().unregister(errors);
        }
    }

    /**
     * @return the FormView of the screen the activity shows now, or null when the screen has none
     */
    public static FormView currentFormView(Activity activity) {
        idle();
        // Views that are not shown are skipped, so the forms of hidden tabs are never returned.
        return findVisible(activity.getWindow().getDecorView(), FormView.class);
    }

    /** Runs what is due on the main thread (posted tasks, broadcasts, fragment transactions). */
    public static void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the device a GPS fix (Robolectric's ShadowLocationManager), as the system does once the
     * started app listens for locations, and waits until the app has taken it as its current location.
     */
    public static Location setLocation(final double latitude, final double longitude) {
        final LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        final Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        // a listener gets a new fix only when it is newer on this clock than its last one by its interval
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // This polls because the app registers its listener on another thread, at a time not known
        // here.
        idleUntil("the app takes the location " + latitude + "," + longitude, () -> {
            // the app asks for updates on a worker thread: a fix only goes to the listeners that are there
            if (!shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
                // The fix reaches only listeners already registered, so it is sent again each
                // round until the app holds it.
                shadowOf(manager).simulateLocation(location);
                idle();
            }
            Location current = NorranexApplication.getInstance().getLocation();
            // The comparison is exact: the coordinates are expected to arrive unchanged from this
            // fix.
            return current != null && current.getLatitude() == latitude && current.getLongitude() == longitude;
        });
        return location;
    }

    /**
     * Runs what is due on the main thread until the condition holds (work on other threads posts its
     * results there), for at most 30 s.
     */
    public static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + LOAD_TIMEOUT_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting until " + what);
            }
            sleep(20);
        }
    }

    /**
     * The next service of the class that the app started (started services don't run by themselves here; an
     * earlier start's are passed over), or null.
     */
    public static Intent nextStartedService(Class<? extends Service> type) {
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())));
        return intent;
    }

    /** Ends the activities the last start made (the app's subscribers leave the event bus). */
    public static void stop() {
        for (int i = started.size() - 1; i >= 0; i--) {
            try {
                // Moving a controller that is already destroyed throws, and that case is ignored.
                started.get(i).pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished
            }
        }
        started.clear();
    }

    /** The first shown view of the type in the tree, depth first. */
    public static <T extends View> T findVisible(View root, Class<T> type) {
        // A hidden view hides its whole subtree. The root itself is checked first, so a matching
        // root is returned as it is.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = findVisible(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown TextViews (and so buttons and fields) in the tree, depth first. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // Hidden views and everything under them add no text.
        if (root.getVisibility() == View.VISIBLE) {
            if (root instanceof TextView) {
                texts.add(((TextView) root).getText().toString());
            }
            if (root instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) root;
                for (int i = 0; i < group.getChildCount(); i++) {
                    texts.addAll(texts(group.getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /**
     * Puts the config into the app's config cache, one version above the shipped config, for the app of
     * this build (the loader's own key: app id of the shipped config, current user).
     */
    private static void putConfig(String configJson) {
        try {
            // This is the loader's own cache, so the config goes under the same key the real load
            // reads.
            AppLoader<?> loader = new AppLoaderFactoryImpl().create(RuntimeEnvironment.getApplication(),
                    NewNorranexRequestor.getSharedInstance(), new AppLoadRequest(0, 2));
            loader.prepareLoading();
            // The shipped version is the appVersion string resource read as a number. For example,
            // 17 gives a cached version of 18, which the loader prefers. A non-numeric value
            // throws and ends up below.
            long shipped = Long.parseLong(RuntimeEnvironment.getApplication().getString(
                    com.norranex_corp.time_reporting.R.string.appVersion));
            loader.getConfigCache().store(configJson, new ConfigVersion(shipped + 1), false);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot put the config into the cache", e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The interrupt flag is kept, and the polling loops run on until their own deadline.
            Thread.currentThread().interrupt();
        }
    }

    /** Catches AppLoadError on the posting thread, before StartActivity takes it off the bus. */
    public static class ErrorCatcher {
        /**
         * This is written on the posting thread and read on the test thread.
         */
        volatile BusMessages.AppLoadError error;

        /**
         * The default thread mode is POSTING: onEvent runs on the loader's thread as the event is
         * posted, before the main thread handles it.
         */
        @Subscribe(sticky = true)
        public void onEvent(BusMessages.AppLoadError message) {
            error = message;
        }
    }
}
