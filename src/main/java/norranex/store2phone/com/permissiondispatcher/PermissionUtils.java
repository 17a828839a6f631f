package norranex.store2phone.com.permissiondispatcher;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.util.SimpleArrayMap;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Utility methods for permissions.
 */
class PermissionUtils {

    public static final String TAG = PermissionUtils.class.getSimpleName();
    /**
     * Android Permissions that require SDK Version to be greater than 1.
     */
    private static final SimpleArrayMap<String, Integer> MIN_SDK_PERMISSIONS;

    private static final Set<String> DANGEROUS_PERMISSIONS;

    static {
        MIN_SDK_PERMISSIONS = new SimpleArrayMap<>(7);
        MIN_SDK_PERMISSIONS.put("android.permission.BODY_SENSORS", 20);
        MIN_SDK_PERMISSIONS.put("android.permission.READ_EXTERNAL_STORAGE", 16);
        MIN_SDK_PERMISSIONS.put("android.permission.USE_SIP", 9);
        MIN_SDK_PERMISSIONS.put("android.permission.READ_CALL_LOG", 16);
        MIN_SDK_PERMISSIONS.put("android.permission.WRITE_CALL_LOG", 16);
        MIN_SDK_PERMISSIONS.put("android.permission.SYSTEM_ALERT_WINDOW", 23);
        MIN_SDK_PERMISSIONS.put("android.permission.WRITE_SETTINGS", 23);

        DANGEROUS_PERMISSIONS = new HashSet<>(23);
        DANGEROUS_PERMISSIONS.add("android.permission.READ_CALENDAR");
        DANGEROUS_PERMISSIONS.add("android.permission.WRITE_CALENDAR");
        DANGEROUS_PERMISSIONS.add("android.permission.CAMERA");
        DANGEROUS_PERMISSIONS.add("android.permission.READ_CONTACTS");
        DANGEROUS_PERMISSIONS.add("android.permission.WRITE_CONTACTS");
        DANGEROUS_PERMISSIONS.add("android.permission.GET_ACCOUNTS");
        DANGEROUS_PERMISSIONS.add("android.permission.ACCESS_COARSE_LOCATION");
        DANGEROUS_PERMISSIONS.add("android.permission.ACCESS_FINE_LOCATION");
        DANGEROUS_PERMISSIONS.add("android.permission.RECORD_AUDIO");
        DANGEROUS_PERMISSIONS.add("android.permission.READ_PHONE_STATE");
        DANGEROUS_PERMISSIONS.add("android.permission.CALL_PHONE");
        DANGEROUS_PERMISSIONS.add("android.permission.READ_CALL_LOG");
        DANGEROUS_PERMISSIONS.add("android.permission.WRITE_CALL_LOG");
        DANGEROUS_PERMISSIONS.add("com.android.voicemail.permission.ADD_VOICEMAIL");
        DANGEROUS_PERMISSIONS.add("android.permission.USE_SIP");
        DANGEROUS_PERMISSIONS.add("android.permission.PROCESS_OUTGOING_CALLS");
        DANGEROUS_PERMISSIONS.add("android.permission.BODY_SENSORS");
        DANGEROUS_PERMISSIONS.add("android.permission.SEND_SMS");
        DANGEROUS_PERMISSIONS.add("android.permission.RECEIVE_SMS");
        DANGEROUS_PERMISSIONS.add("android.permission.READ_SMS");
        DANGEROUS_PERMISSIONS.add("android.permission.RECEIVE_WAP_PUSH");
        DANGEROUS_PERMISSIONS.add("android.permission.RECEIVE_MMS");
        DANGEROUS_PERMISSIONS.add("android.permission.READ_EXTERNAL_STORAGE");
        DANGEROUS_PERMISSIONS.add("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private PermissionUtils() {
        //utility class
    }

    /**
     * A method to determine whether the current Android SDK supports a particular permissions.
     *
     * @param permission permission
     * @return <code>true</code> if the permission is available on this SDK version.
     */
    static boolean permissionExists(String permission) {
        // Check if the permission could potentially be missing on this device
        Integer minVersion = MIN_SDK_PERMISSIONS.get(permission);
        // If null was returned from the above call, there is no need for a device API level check for the permission;
        // otherwise, we check if its minimum API level requirement is met
        return minVersion == null || Build.VERSION.SDK_INT >= minVersion;
    }

    /**
     * Check required permission in manifest.
     *
     * @param context    context
     * @param permission permission
     * @return <code>true</code> if permission is contains in manifest.
     */
    static boolean hasPermission(Context context, String permission) {
        try {
            PackageInfo info;
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String p : info.requestedPermissions) {
                    if (p.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * Check is permission dangerous.
     *
     * @param permission permission
     * @return <code>true</code> if permission is dangerous.
     */
    static boolean isDangerous(String permission) {
        return DANGEROUS_PERMISSIONS.contains(permission);
    }
}
