/*
 * Tracks the device location through ReactiveLocationProvider and saves each accepted fix, with
 * its address, to AppPrefs. checkLocation first requests coarse and fine location permissions,
 * then checks the device location settings, letting the dispatcher ask the user when they need
 * changing, and emits whether location can be used. subscribeToUpdates starts one long-lived
 * subscription whose fixes reach onLocationUpdated, which stores them and posts a
 * BusMessages.UpdateLocation on the default EventBus. The request, settings request and update
 * pipeline are built once in the constructor and reused.
 */
package com.solrafen.norranex.application.location;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.application.BusMessages;
import com.solrafen.norranex.preferences.AppPrefs;
import com.solrafen.norranex.preferences.PreferenceManager;
import com.solrafen.norranex.utils.LocationUtils;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import norranex.store2phone.com.permissiondispatcher.PermissionsReport;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

public class SavedCurrentLocationStrategy extends AbstractLocationStrategy implements OnLocationUpdatedListener {
    private static final String TAG = SavedCurrentLocationStrategy.class.getSimpleName();
    private final Context context;
    private final LocationProviderSettings settings;

    private ReactiveLocationProvider locationProvider;
    /**
     * Non-null and not unsubscribed only while continuous updates run; isConnected relies on this.
     */
    private Subscription updatableLocationSubscription;
    private Observable<Location> locationUpdatesObservable;
    private LocationSettingsRequest locationSettingsRequest;

    public SavedCurrentLocationStrategy(Context context) {
        this(context, LocationProviderSettings.DEFAULT);
    }

    public SavedCurrentLocationStrategy(Context context, LocationProviderSettings locationProviderSettings) {
        // Keeps the application context, since the strategy lives in a static field of
        // LocationProvider and must not hold an activity.
        this.context = context.getApplicationContext();
        this.settings = locationProviderSettings;
        init();
    }

    private void init() {
        locationProvider = new ReactiveLocationProvider(context);
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(settings.getRequestAccuracy())
                .setInterval(settings.getRequestUpdateInterval())
                .setFastestInterval(settings.getRequestFastestUpdateInterval());
        // Built from the same LocationRequest used for updates, so settings are checked for the
        // accuracy and intervals actually requested.
        locationSettingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).setAlwaysShow(true).build();
        // Order matters: timeout raises an error when no fix arrives within the max update
        // interval, retry resubscribes after that or any error up to the retry count, and only
        // then does BetterLocation drop fixes no better than the stored one. Work runs on io and
        // results arrive on the main thread.
        locationUpdatesObservable = locationProvider.getUpdatedLocation(locationRequest)
                .timeout(settings.getRequestMaxUpdateInterval(), TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .retry(settings.getRequestRetryCount())
                .filter(new BetterLocation())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Boolean> checkLocation(final RxPermissionDispatcherActivity activity) {
        return new RxPermissionDispatcher(activity)
                .requestReport(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
                .flatMap(new Func1<PermissionsReport, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(PermissionsReport permissionsReport) {
                        Observable<Boolean> observable;
                        // Undeclared permissions cannot be granted at runtime, so the user sees a
                        // toast and the result is false.
                        if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                            Toast.makeText(activity, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                            observable = Observable.just(false);
                        } else {
                            // Settings are checked only when both permissions are granted; any
                            // denial gives false.
                            observable = permissionsReport.isAllPermissionsGranted() ? checkLocationSettings(activity) : Observable.just(false);
                        }
                        return observable;
                    }
                });
    }

    public Observable<Boolean> checkLocationSettings(final RxPermissionDispatcherActivity activity) {
        return locationProvider.checkLocationSettings(locationSettingsRequest)
                .flatMap(new Func1<LocationSettingsResult, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(LocationSettingsResult settingsResult) {
                        final Status status = settingsResult.getStatus();
                        Observable<Boolean> result;
                        // SUCCESS gives true; RESOLUTION_REQUIRED lets the dispatcher ask the user
                        // to change settings and forwards that answer; every other code gives
                        // false.
                        switch (status.getStatusCode()) {
                            case LocationSettingsStatusCodes.SUCCESS:
                                result = Observable.just(true);
                                break;
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                result = new RxPermissionDispatcher(activity).requestLocationSettings(settingsResult);
                                break;
                            default:
                                result = Observable.just(false);
                        }
                        return result;
                    }
                });
    }

    @Override
    public void subscribeToUpdates() {
        // While a subscription is active, a second call does nothing, so the listener is not
        // registered twice.
        if (!isConnected()) {
            updatableLocationSubscription = locationUpdatesObservable
                    .subscribe(new LocationSubscriber(Collections.singletonList((OnLocationUpdatedListener) this)));
        }
    }

    @Override
    public Observable<Location> singleUpdate() {
        Location location = getLocation();
        Observable<Location> observable;
        // A stored latitude of exactly 0 is treated as no saved fix: a default request is made and
        // first() ends it after one fix. That fresh fix is not stored here and skips the
        // BetterLocation filter.
        if (location.getLatitude() == 0) {
            final LocationRequest locationRequest = LocationRequest.create();
            observable = locationProvider.getUpdatedLocation(locationRequest).subscribeOn(Schedulers.io()).first();
        } else {
            observable = Observable.just(location);
        }
        return observable;
    }

    @Override
    public void unsubscribeToUpdates() {
        // Cancels only an active subscription; when not subscribed this is a no-op.
        if (isConnected())
            updatableLocationSubscription.unsubscribe();
    }

    private boolean isConnected() {
        return updatableLocationSubscription != null && !updatableLocationSubscription.isUnsubscribed();
    }

    @Override
    public void onLocationUpdated(Location location) {
        final AppPrefs appPrefs = PreferenceManager.getAppPrefs();
        // The address is looked up first so location and address are stored and posted as a
        // matching pair.
        final Address address = LocationUtils.getAddressByLocation(location);
        appPrefs.setCurrentLocation(location);
        appPrefs.setCurrentAddress(address);
        EventBus.getDefault().post(new BusMessages.UpdateLocation(location, address));
    }

    @Override
    public void onError(Throwable throwable) {
        // Errors that reach the listener are only logged, not shown to the user.
        Log.d(TAG, "Error occurred", throwable);
    }

}
