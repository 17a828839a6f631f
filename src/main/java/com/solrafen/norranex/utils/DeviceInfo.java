package com.solrafen.norranex.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.Locale;

/**
 * What the app tells about the device (the &lt;device.*&gt; tags and the device id sent to the server).
 */
public class DeviceInfo {

    private static DeviceInfo instance;

    private final String deviceId;

    private DeviceInfo(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        deviceId = androidId != null ? androidId : "";
    }

    public static synchronized DeviceInfo getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * @return the Android id of the device (per app signing key and user)
     */
    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
