package norranex.store2phone.com.permissiondispatcher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.location.LocationSettingsResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.subjects.PublishSubject;

/**
 * Rx Permission dispatcher.
 */
public class RxPermissionDispatcher {

    private static final String TAG = RxPermissionDispatcherActivity.class.getSimpleName();

    private final RxPermissionDispatcherActivity rxPermissionsActivity;

    /**
     * @param activity rx permissions activity or it child.
     */
    public RxPermissionDispatcher(RxPermissionDispatcherActivity activity) {
        this.rxPermissionsActivity = activity;
    }

    /**
     * Requests the permissions.
     *
     * @param permissions The set of permissions to request
     * @return <code>true</code> if all permissions are granted, otherwise <code>false</code>
     */
    public Observable<Boolean> request(final String... permissions) {
        return requestPermissionResultEach(permissions)
                .buffer(permissions.length)
                .concatMap(new Func1<List<PermissionResult>, Observable<? extends Boolean>>() {
                    @Override
                    public Observable<? extends Boolean> call(List<PermissionResult> permissionResults) {
                        if (!permissionResults.isEmpty()) {
                            for (PermissionResult p : permissionResults) {
                                if (!p.isGranted()) {
                                    return Observable.just(false);
                                }
                            }
                        } else {
                            return Observable.empty();
                        }
                        return Observable.just(true);
                    }
                });
    }

    /**
     * Sets result as a {@link PermissionsReport}.
     *
     * @param permissions The set of permissions to request
     * @return {@link PermissionsReport}.
     */
    public Observable<PermissionsReport> requestReport(final String... permissions) {
        return requestPermissionResultEach(permissions).toList().flatMap(new Func1<List<PermissionResult>, Observable<PermissionsReport>>() {
            @Override
            public Observable<PermissionsReport> call(List<PermissionResult> permissionResults) {
                return Observable.just(new PermissionsReport(permissionResults));
            }
        });
    }

    /**
     * Checks each permission for being dangerous and declared in the manifest.
     *
     * @param permissions The set of permissions to check
     * @return Result for set permission
     */
    private Observable<List<PermissionResult>> checkPermissionEach(final List<String> permissions) {
        return Observable.create(new Observable.OnSubscribe<List<PermissionResult>>() {
            @Override
            public void call(Subscriber<? super List<PermissionResult>> subscriber) {
                List<PermissionResult> permissionResults = new ArrayList<>();
                for (String permission : permissions) {
                    boolean isDangerous = isDangerousPermission(permission);
                    boolean isContainsInManifest = checkInManifest(permission);
                    PermissionResult result = new PermissionResult(permission, isDangerous, isContainsInManifest);
                    permissionResults.add(result);
                }
                subscriber.onNext(permissionResults);
                subscriber.onCompleted();
            }
        });
    }

    public Observable<PermissionResult> requestPermissionResultEach(final String... permissions) {
        return requestPermissionResultEach(Arrays.asList(permissions));
    }

    public Observable<PermissionResult> requestPermissionResultEach(final List<String> permissions) {
        return checkPermissionEach(permissions).flatMap(new Func1<List<PermissionResult>, Observable<PermissionResult>>() {
            @Override
            public Observable<PermissionResult> call(List<PermissionResult> permissionResults) {
                Observable<PermissionResult> permissionObservable;
                if (!isMarshmallow()) {
                    permissionObservable = Observable.from(permissionResults);
                } else {
                    List<String> requestPermission = new ArrayList<>();
                    List<PermissionResult> othersPermission = new ArrayList<>();
                    for (PermissionResult permission : permissionResults) {
                        if (permission.isContainsInManifest() && permission.isDangerous()) {
                            requestPermission.add(permission.getName());
                        } else {
                            othersPermission.add(permission);
                        }
                    }
                    permissionObservable = Observable.from(othersPermission);
                    if (!requestPermission.isEmpty()) {
                        permissionObservable = requestImplementation(requestPermission)
                                .concatMap(new Func1<Permission, Observable<? extends PermissionResult>>() {
                                    @Override
                                    public Observable<? extends PermissionResult> call(Permission permission) {
                                        return Observable.just(new PermissionResult(permission.name, true, true, permission.granted));
                                    }
                                }).mergeWith(permissionObservable);
                    }
                }
                return permissionObservable;
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.M)
    Observable<Permission> requestImplementation(List<String> permissions) {

        List<Observable<Permission>> list = new ArrayList<>(permissions.size());
        List<String> unrequestedPermissions = new ArrayList<>();

        // In case of multiple permissions, we create an Observable for each of them.
        // At the end, the observables are combined to have a unique response.
        for (String permission : permissions) {

            Log.d(TAG, "Requesting permission " + permission);

            // If the permission is already granted, return a granted Permission object.
            if (isGranted(permission)) {
                list.add(Observable.just(new Permission(permission, true, false)));
                continue;
            }
            // If the permission is revoked, return a denied Permission object.
            if (isRevoked(permission)) {
                list.add(Observable.just(new Permission(permission, false, false)));
                continue;
            }

            PublishSubject<Permission> subject = rxPermissionsActivity.getSubjectByPermission(permission);
            // Create a new subject if not exists
            if (subject == null) {
                unrequestedPermissions.add(permission);
                subject = PublishSubject.create();
                rxPermissionsActivity.setSubjectForPermission(permission, subject);
            }

            list.add(subject);
        }

        if (!unrequestedPermissions.isEmpty()) {
            String[] unrequestedPermissionsArray = unrequestedPermissions.toArray(new String[unrequestedPermissions.size()]);
            requestPermissionsFromActivity(unrequestedPermissionsArray);
        }

        return Observable.concat(Observable.from(list));
    }

    /**
     * Requests to permissions.
     *
     * @param permissions set permissions to request
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionsFromActivity(String[] permissions) {

        Log.d(TAG, "requestPermissionsFromActivity " + TextUtils.join(", ", permissions));
        rxPermissionsActivity.doPermissionsRequest(permissions);
    }

    /**
     * @param permission checked permission.
     * @return {@code true} if the API level is below 23 or the permission is granted.
     */
    public boolean isGranted(String permission) {
        return !isMarshmallow() || rxPermissionsActivity.isGranted(permission);
    }

    /**
     * @param permission checked  permission.
     * @return {@code true} if the API level is 23 or above and the permission is revoked by policy.
     */

    public boolean isRevoked(String permission) {
        return isMarshmallow() && rxPermissionsActivity.isRevoked(permission);
    }

    /**
     * Version constraint.
     *
     * @return <code>true</code> if SDK >= 23.
     */
    boolean isMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Version constraint.
     *
     * @param permission permission
     * @return <code>true</code> if isMarshmallow() == <code>true</code> && permission is dangerous.
     */
    protected boolean isDangerousPermission(String permission) {
        return isMarshmallow() && PermissionUtils.isDangerous(permission);
    }

    /**
     * Version constraint.
     *
     * @param permission permission
     * @return <code>true</code> if available permission & permission contains in manifest.
     */
    protected boolean checkInManifest(String permission) {
        return PermissionUtils.permissionExists(permission) && PermissionUtils.hasPermission(rxPermissionsActivity, permission);
    }

    public Observable<Boolean> requestLocationSettings(LocationSettingsResult settingsResult) {
        PublishSubject<Boolean> subject = PublishSubject.create();
        rxPermissionsActivity.doLocationSettingsRequest(subject, settingsResult);
        return subject;
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}
