/*
 * Runs Android runtime permission requests and location settings resolution for the dispatcher,
 * and reports their outcomes through Rx subjects. Pending permission requests are kept as one
 * PublishSubject per permission name, which the dispatcher looks up or registers before calling
 * doPermissionsRequest. The system callbacks only store the results and set flags. onPostResume
 * then emits the stored results, once each, to the matching subjects. The location settings flow
 * works the same way, with one settings subject whose outcome is delivered after resume.
 */
package norranex.store2phone.com.permissiondispatcher;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;

import java.util.HashMap;
import java.util.Map;

import rx.subjects.PublishSubject;

public abstract class RxPermissionDispatcherActivity extends AppCompatActivity {

    private static final String TAG = RxPermissionDispatcherActivity.class.getSimpleName();

    /**
     * Holds subjects for permission requests that are still pending, keyed by permission name. An
     * entry is removed once its result is emitted. While a name is present, the dispatcher reuses
     * its subject instead of asking the system again.
     */
    private Map<String, PublishSubject<Permission>> permissionSubjects = new HashMap<>();
    private PublishSubject<Boolean> settingsSubject;
    private String[] permissions;
    private boolean[] shouldShowRequestPermissionRationale; /* Whether to show the `rational` or not */
    private int[] grantResults;
    private boolean returningWithPermissionsResult = false;
    private boolean isSettingsGranted = false;
    private boolean returningWithSettingsResult = false;

    @TargetApi(Build.VERSION_CODES.M)
    public void doPermissionsRequest(String[] permissions){
        // Request code 42 must match the check in onRequestPermissionsResult, or the result is
        // ignored.
        requestPermissions(permissions, 42);
    }

    public void doLocationSettingsRequest(PublishSubject<Boolean> subject, LocationSettingsResult settingsResult){
        settingsSubject = subject;
        Status status = settingsResult.getStatus();
        try {
            // Request code 150 is the value onActivityResult compares against.
            status.startResolutionForResult(this, 150);
        } catch (IntentSender.SendIntentException e) {
            Log.d(TAG, e.getMessage(), e);
            // If the resolution cannot start, the subject gets false and completes at once,
            // without waiting for a resume.
            sendSettingsResult(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (150 == requestCode){
            // Only RESULT_OK counts as granted, so a cancelled dialog reports false.
            isSettingsGranted = android.app.Activity.RESULT_OK == resultCode;
            returningWithSettingsResult = true;
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (42 == requestCode) {
            // Rationale flags are read while handling the callback and stored at the same indexes
            // as permissions and grantResults, which sendPermissionsResult reads in step.
            shouldShowRequestPermissionRationale = new boolean[permissions.length];
            for (int i = 0; i < permissions.length; i++) {
                shouldShowRequestPermissionRationale[i] = shouldShowRequestPermissionRationale(permissions[i]);
            }
            this.permissions = permissions;
            this.grantResults = grantResults;
            returningWithPermissionsResult = true;
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Results are held until the activity has resumed, and the flag is cleared afterwards, so
        // each stored result is emitted only once.
        if (returningWithPermissionsResult) {
            sendPermissionsResult(permissions, grantResults, shouldShowRequestPermissionRationale);
        }
        returningWithPermissionsResult = false;
        if (returningWithSettingsResult){
            sendSettingsResult(isSettingsGranted);
        }
        returningWithSettingsResult = false;
    }

    @TargetApi(Build.VERSION_CODES.M)
    void sendPermissionsResult(String[] permissions, int[] grantResults, boolean[] shouldShowRequestPermissionRationale) {

        int size = permissions.length;
        for (int i = 0; i < size; i++) {

            Log.d(TAG, "onRequestPermissionsResult  " + permissions[i]);

            // Find the corresponding subject
            PublishSubject<Permission> subject = permissionSubjects.get(permissions[i]);
            if (subject == null) {
                // No subject found
                Log.e(TAG, "RxPermissions.onRequestPermissionsResult invoked but didn't find the corresponding permission request.");
                return;
            }
            // The entry is removed before emitting, so a later request for the same permission
            // creates a fresh subject and asks the system again.
            permissionSubjects.remove(permissions[i]);
            // A grantResults value of PackageManager.PERMISSION_GRANTED gives granted true, and
            // any other value, such as PERMISSION_DENIED, gives false.
            boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            subject.onNext(new Permission(permissions[i], granted, shouldShowRequestPermissionRationale[i]));
            subject.onCompleted();
        }
    }

    void sendSettingsResult(boolean isGranted) {
        // settingsSubject stays null until doLocationSettingsRequest has run, so a settings result
        // with no prior request emits nothing.
        if (settingsSubject != null) {
            settingsSubject.onNext(isGranted);
            settingsSubject.onCompleted();
        }
    }

    /**
     * @param permission Checked permission
     * @return {@code true} if the Permission is granted otherwise, return {@code false}
     */
    @TargetApi(Build.VERSION_CODES.M)
    boolean isGranted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * @param permission Checked permission
     * @return {@code true} if the permission is revoked by policy, otherwise {@code false}.
     */
    @TargetApi(Build.VERSION_CODES.M)
    boolean isRevoked(String permission) {
        return getPackageManager().isPermissionRevokedByPolicy(permission, getPackageName());
    }

    public PublishSubject<Permission> getSubjectByPermission(String permission) {
        return permissionSubjects.get(permission);
    }

    public PublishSubject<Permission> setSubjectForPermission(String permission, PublishSubject<Permission> subject) {
        // Returns the subject this one replaced for the name, or null if there was none.
        return permissionSubjects.put(permission, subject);
    }

}
