/*
 * Lets JavaScript in a WebView reach the camera, sensors, location, contacts, files, local SQLite
 * databases, configured app data sources and several tools. Each bridge method takes the names of
 * a success and a failure JavaScript function, does its work, and reports the outcome through
 * call(), which builds a javascript: URL and runs it on the UI thread. Paths without a leading
 * slash are resolved against the working directory passed to the constructor. Fields remember the
 * pending photo request, the open action-sheet dialog and the active sensor and location
 * listeners, so unregisterListeners can stop them later. Activities are started for a result with
 * request codes 1449 to 1453.
 */
package com.solrafen.norranex.api;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.common.io.BaseEncoding;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.norranex_corp.time_reporting.R;
import com.solrafen.norranex.NorranexApplication;
import com.solrafen.norranex.application.UserCredentialsProvider;
import com.solrafen.norranex.application.location.CurrentLocationProvider;
import com.solrafen.norranex.application.location.OnLocationUpdatedListener;
import com.solrafen.norranex.config.AdvancedSearchCondition;
import com.solrafen.norranex.config.Config;
import com.solrafen.norranex.config.UserLoginInfo;
import com.solrafen.norranex.config.WhereItem;
import com.solrafen.norranex.config.themes.AppTheme;
import com.solrafen.norranex.config.themes.ControlTheme;
import com.solrafen.norranex.database.DataField;
import com.solrafen.norranex.database.DataSource;
import com.solrafen.norranex.database.DataSourceManager;
import com.solrafen.norranex.database.DatasourceItem;
import com.solrafen.norranex.database.SortOption;
import com.solrafen.norranex.database.query.SelectDataQuery;
import com.solrafen.norranex.interfaces.AsyncHandler;
import com.solrafen.norranex.json.adapters.database.DataSourceTypeAdapterFactory;
import com.solrafen.norranex.network.NewNorranexRequestor;
import com.solrafen.norranex.scanner.ScannerIntentBuilder;
import com.solrafen.norranex.ui.activities.DrawActivity;
import com.solrafen.norranex.ui.activities.LocationInActivity;
import com.solrafen.norranex.ui.activities.settings.SettingsActivity;
import com.solrafen.norranex.utils.DirUtils;
import com.solrafen.norranex.utils.FileUtils;
import com.solrafen.norranex.utils.LocationUtils;
import com.solrafen.norranex.utils.Md5;
import com.solrafen.norranex.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

import norranex.store2phone.com.permissiondispatcher.PermissionDialog;
import norranex.store2phone.com.permissiondispatcher.PermissionsReport;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcher;
import norranex.store2phone.com.permissiondispatcher.RxPermissionDispatcherActivity;

/**
 * Each public method marked with JavascriptInterface can be called from page script. The WebView
 * calls these on its own bridge thread, not the UI thread, so any result that touches the WebView
 * is sent back through call().
 */
public class JsApi {

    private static final String TAG = JsApi.class.getSimpleName();
    private static int[] codes = {1451, 1450, 1449, 1452, 1453};

    /**
     * Used as an Activity for starting activities, running code on the UI thread and showing
     * dialogs, so the bridge has to be created with an Activity context.
     */
    private final Context context;
    /**
     * The WebView that receives every callback script produced by call() and the action sheet.
     */
    private final WebView view;
    /**
     * Holds the requested image format from the most recent getPhoto call.
     */
    private Bundle tempBundle;
    /**
     * The camera writes its picture into this file, which getPhoto creates in the working
     * directory.
     */
    private File tempFile;
    /**
     * Callback names saved by getPhoto while the camera activity is open.
     */
    private String tempSuccessMethod;
    private String tempFailMethod;
    /**
     * Created in the constructor; getLocation adds listeners to it and unregisterListeners stops
     * its updates.
     */
    private CurrentLocationProvider provider;
    /**
     * The most recent action-sheet dialog, kept so the failure path of toolsActionSheet can
     * dismiss it.
     */
    private Dialog dialog;
    /**
     * Base directory for relative file paths, for new photo files and for the value that
     * toolsCurrentDirectory reports.
     */
    private File workingDirectory;
    /**
     * Set by getCompass and getAccelerometer, so unregisterListeners can remove the latest
     * registered listener of each kind.
     */
    private SensorEventListener compassEventListener;
    private SensorEventListener accelerometerListener;
    /**
     * Target picture size read from getPhoto's size argument; these stay unchanged when that
     * argument is missing or cannot be parsed.
     */
    private Integer tempHeight;
    private Integer tempWidth;


    /**
     * The directory should exist, because getPhoto creates its temporary file there and relative
     * paths point into it.
     */
    public JsApi(Context context, WebView view, File directory) {
        this.context = context;
        this.view = view;
        this.workingDirectory = directory;
        provider = new CurrentLocationProvider(context);
    }

    /**
     * Stops everything this object has started listening to: the location provider's updates and
     * both sensor listeners. A listener field that was never set is null and is skipped.
     */
    public void unregisterListeners() {
        SensorManager sensorManager = ((SensorManager) NorranexApplication.getInstance().getSystemService(Context.SENSOR_SERVICE));
        if (provider != null) {
            provider.onStopUpdate();
        }
        if (compassEventListener != null) {
            sensorManager.unregisterListener(compassEventListener);
        }
        if (accelerometerListener != null) {
            sensorManager.unregisterListener(accelerometerListener);
        }

    }

    @JavascriptInterface
    public void getPhoto(String successCallback, String failCallback, String format, String size) {
        // Records the request in the shared fields before starting the camera, so the code that
        // handles the camera result can find the file, format and callbacks.
        logMethodCall("getPhoto", successCallback, failCallback, format, size);

        try {
            // The prefix is the current time in milliseconds, for example 1700000000000;
            // createTempFile adds random digits and the .jpg suffix, so two calls in the same
            // millisecond still get different files.
            tempFile = File.createTempFile(Long.toString(new Date().getTime()), ".jpg", workingDirectory);
            tempBundle = new Bundle();
            tempBundle.putString("format", format);
            tempSuccessMethod = successCallback;
            tempFailMethod = failCallback;

            // A missing size from the page can arrive as the text undefined, so that text is
            // treated the same as null and the last stored width and height are kept.
            if (size != null && !"undefined".equals(size)) {
                try {
                    // Expects an object such as {"width":640,"height":480}; a bad or incomplete
                    // object is only logged, and the photo is still taken.
                    JSONObject sizeJson = new JSONObject(size);
                    tempWidth = sizeJson.getInt("width");
                    tempHeight = sizeJson.getInt("height");
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The file is handed to the camera app through a content URI from the file provider
            // rather than a plain file path; EXTRA_OUTPUT makes the camera write the full picture
            // into tempFile. The activity starts with request code 1450.
            Uri fileUri = FileUtils.convertUriForFileProvider(context, tempFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

            ((Activity) context).startActivityForResult(intent, 1450);
        } catch (IOException e) {
            // A failure while creating the temporary file is reported before any activity starts.
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void draw(String successCallback, String failCallback) {
        // Opens the drawing screen with request code 1451. The callback names travel as intent
        // extras, so the drawing result can be returned to the right JavaScript functions.
        logMethodCall("draw", successCallback, failCallback);
        try {
            Intent intent = new Intent(context, DrawActivity.class);
            intent.putExtra("isForResult", true);
            intent.putExtra("isForm", "false");
            intent.putExtra("uploadToPicassa", false);
            intent.putExtra("successCallback", successCallback);
            intent.putExtra("failureCallback", failCallback);
            ((Activity) context).startActivityForResult(intent, 1451);
        } catch (Exception e) {
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void getDeviceInfo(String successCallback, String failCallback) {
        logMethodCall("getDeviceInfo", successCallback, failCallback);
        try {
            // Sends one JSON object. Disk space values are bytes for the volume that holds the
            // app's internal files directory; ip comes from getIpAddress.
            JSONObject result = new JSONObject();
            result.put("name", Build.PRODUCT);
            result.put("uuid", Utils.getDeviceId());
            result.put("version", Utils.getBuildVersion(NorranexApplication.getContext()));
            result.put("model", Build.MODEL);
            result.put("ip", getIpAddress());
            result.put("freeDiskSpace", context.getFilesDir().getFreeSpace());
            result.put("totalDiskSpace", context.getFilesDir().getTotalSpace());
            call(successCallback, result.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    private String getIpAddress() throws SocketException {
        String ip = "";
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                // the loopback address only when the device has no other
                if (address instanceof Inet4Address && (ip.isEmpty() || !address.isLoopbackAddress())) {
                    ip = address.getHostAddress();
                }
            }
        }
        return ip;
    }

    @JavascriptInterface
    public void getAccelerometer(String successCallback, String failCallback, String autoRefresh) {
        logMethodCall("getAccelerometer", successCallback, failCallback, autoRefresh);
        // Boolean.parseBoolean gives true only for the text true in any letter case; null,
        // undefined or any other text becomes a single reading.
        boolean isAutoRefresh = false;
        try {
            isAutoRefresh = Boolean.parseBoolean(autoRefresh);
        } catch (Exception e) {
        }
        try {
            final SensorManager sensorManager = (SensorManager) NorranexApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            final boolean finalIsAutoRefresh = isAutoRefresh;
            if (sensor != null) {
                // Without auto refresh, the listener unregisters itself on its first event, so the
                // page gets one x/y/z reading. With auto refresh, readings keep arriving at UI
                // rate until unregisterListeners runs.
                accelerometerListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent sensorEvent) {
                        if (!finalIsAutoRefresh) {
                            sensorManager.unregisterListener(this);
                        }
                        try {
                            JSONObject result = new JSONObject();
                            float[] values = sensorEvent.values;
                            // values[0] to values[2] are the acceleration along the device's x, y
                            // and z axes.
                            result.put("x", values[0]);
                            result.put("y", values[1]);
                            result.put("z", values[2]);
                            call(successCallback, result.toString());
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            call(failCallback, e.getMessage());
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int i) {

                    }
                };
                sensorManager.registerListener(accelerometerListener, sensor, SensorManager.SENSOR_DELAY_UI);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }
 
    @JavascriptInterface
    public void getCompass(String successCallback, String failCallback, String autoRefresh) {
        logMethodCall("getCompass", successCallback, failCallback, autoRefresh);
        boolean isAutoRefresh = false;
        try {
            isAutoRefresh = Boolean.parseBoolean(autoRefresh);
        } catch (Exception e) {
        }
        try {
            final SensorManager sensorManager = (SensorManager) NorranexApplication.getInstance().getSystemService(Context.SENSOR_SERVICE);
            // Uses the orientation sensor type; getDefaultSensor returns null when the device has
            // none, and then the method returns without calling either callback.
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            final boolean finalIsAutoRefresh = isAutoRefresh;
            if (sensor != null) {
                compassEventListener = new SensorEventListener() {
                    // Counts events since the last report; it lives in the anonymous listener, so
                    // every getCompass call starts its own count at zero.
                    private int i;

                    @Override
                    public void onSensorChanged(SensorEvent sensorEvent) {
                        if (!finalIsAutoRefresh) {
                            sensorManager.unregisterListener(this);
                        }
                        try {
                            JSONObject result = new JSONObject();
                            float[] values = sensorEvent.values;
                            result.put("magneticHeading", values[0]);
                            result.put("trueHeading", values[1]);
                            // only every twelfth reading is reported to the page
                            if (i > 10) {
                                i = 0;
                                call(successCallback, result.toString());
                            } else {
                                i++;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            call(failCallback, e.getMessage());
                        }
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int i) {

                    }
                };
                sensorManager.registerListener(compassEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void getLocation(String successCallback, String failCallback, String autoRefresh) {
        logMethodCall("getLocation", successCallback, failCallback, autoRefresh);
        boolean isAutoRefresh = false;
        try {
            isAutoRefresh = Boolean.parseBoolean(autoRefresh);
        } catch (Exception e) {
        }
        final boolean finalIsAutoRefresh = isAutoRefresh;
        try {
            // The listener is added before onStartUpdate, so the first fix the provider delivers
            // already reaches it. Without auto refresh it removes itself after one location.
            provider.addLocationUpdateListener(new OnLocationUpdatedListener() {
                @Override
                public void onLocationUpdated(Location location) {
                    if (!finalIsAutoRefresh) {
                        provider.removeLocationUpdateListener(this);
                    }
                    try {
                        JSONObject result = new JSONObject();
                        result.put("lat", location.getLatitude());
                        result.put("lng", location.getLongitude());
                        // Reverse geocoding may find no address; then the page still gets lat and
                        // lng with an empty address object.
                        Address address = LocationUtils.getAddressByLocation(location);
                        JSONObject addressJson = new JSONObject();
                        if (address != null) {
                            List<String> addressList = new ArrayList<>();
                            // getMaxAddressLineIndex is inclusive, hence <=; a value of -1 means
                            // no lines and leaves the array empty.
                            for (int i = 0; i <= address.getMaxAddressLineIndex(); i ++) {
                                addressList.add(address.getAddressLine(i));
                            }
                            addressJson.put("FormattedAddressLines", new JSONArray(addressList));
                            addressJson.put("Street", address.getThoroughfare() + " " + address.getSubThoroughfare());
                            addressJson.put("SubAdministrativeArea", address.getSubAdminArea());
                            addressJson.put("Thoroughfare", address.getThoroughfare());
                            addressJson.put("Name", address.getThoroughfare() + " " + address.getSubThoroughfare());
                            addressJson.put("City", address.getLocality());
                            addressJson.put("Country", address.getCountryName());
                            addressJson.put("State", address.getAdminArea());
                            addressJson.put("SubThoroughfare", address.getSubThoroughfare());
                            addressJson.put("CountryCode", address.getCountryCode());
                        }
                        result.put("address", addressJson);
                        call(successCallback, result.toString());
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                        call(failCallback, e.getMessage());
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e(TAG, throwable.getMessage(), throwable);
                    provider.removeLocationUpdateListener(this);
                    call(failCallback, throwable.getMessage());
                }
            });
            provider.onStartUpdate();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void contactsCreate(String successCallback, String failCallback, String contact) {
        logMethodCall("contactsCreate", successCallback, failCallback, contact);
        try {
            Intent intent = new Intent(Intent.ACTION_INSERT);
            intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

            JSONObject json = new JSONObject(contact);
            String[] name = new String[3];
            // getString throws when a key is missing, so firstName, middleName, lastName and
            // organization are all required; for example A, B and C become the name "A B C".
            name[0] = json.getString("firstName");
            name[1] = json.getString("middleName");
            name[2] = json.getString("lastName");
            intent.putExtra(ContactsContract.Intents.Insert.NAME, StringUtils.join(name, " "));
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, json.getString("organization"));

            JSONArray phones = json.optJSONArray("phones");
            if (phones != null) {
                for (int i = 0; i < phones.length(); i++) {
                    JSONObject phone = (JSONObject) phones.get(i);
                    String phone1 = phone.getString("phone");
                    String type = phone.getString("type");
                    // Only positions 0, 1 and 2 map to the primary, secondary and tertiary phone
                    // extras; a fourth or later phone matches no case and is dropped.
                    switch (i) {
                        case 0:
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone1);
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, type);
                            break;
                        case 1:
                            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, phone1);
                            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, type);
                            break;
                        case 2:
                            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, phone1);
                            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, type);
                            break;
                    }
                }
            }

            JSONArray emails = json.optJSONArray("emails");
            if (emails != null) {
                for (int i = 0; i < emails.length(); i++) {
                    // Each email entry must be a plain JSON string; any other value fails the
                    // cast, and the failure callback gets the exception message.
                    String email = (String) emails.get(i);
                    switch (i) {
                        case 0:
                            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
                            break;
                        case 1:
                            intent.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, email);
                            break;
                        case 2:
                            intent.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, email);
                            break;
                    }
                }
            }

            JSONArray addresses = json.optJSONArray("addresses");
            // Only the first address is used, with its parts joined by a comma and a space, for
            // example "Main St 1, Springfield, IL, USA".
            if (addresses != null && addresses.length() > 0) {
                JSONObject address = (JSONObject) addresses.get(0);
                String[] addressParts = new String[4];
                addressParts[0] = address.getString("street");
                addressParts[1] = address.getString("city");
                addressParts[2] = address.getString("state");
                addressParts[3] = address.getString("country");
                intent.putExtra(ContactsContract.Intents.Insert.POSTAL, StringUtils.join(addressParts, ", "));
            }
            context.startActivity(intent);
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void getConnection(String successCallback, String failCallback) {
        logMethodCall("getConnection", successCallback, failCallback);
        try {
            // Reports a number code: 0 with no connected network, 2 for the listed mobile
            // subtypes, 3 for HSUPA, 1 for any other mobile subtype, 5 for Wi-Fi or WiMAX, and 6
            // for any other network type. No branch produces 4.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            int result;
            if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                int type = activeNetworkInfo.getType();
                int subtype = activeNetworkInfo.getSubtype();

                switch (type) {
                    case ConnectivityManager.TYPE_MOBILE:
                        switch (subtype) {
                            case TelephonyManager.NETWORK_TYPE_UMTS:
                            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                            case TelephonyManager.NETWORK_TYPE_HSDPA:
                            case TelephonyManager.NETWORK_TYPE_HSPA:
                                result = 2;
                                break;
                            case TelephonyManager.NETWORK_TYPE_HSUPA:
                                result = 3;
                                break;
                            default:
                                result = 1;
                                break;
                        }
                        break;
                    case ConnectivityManager.TYPE_WIFI:
                    case ConnectivityManager.TYPE_WIMAX:
                        result = 5;
                        break;
                    default:
                        result = 6;
                        break;
                }
            } else {
                result = 0;
            }
            call(successCallback, Integer.toString(result));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemGetTree(String successCallback, String failCallback, String path) {
        logMethodCall("fileSystemGetTree", successCallback, failCallback, path);
        try {
            File file;
            // Example: "/sdcard/x" is used as given, while "docs" becomes the docs folder inside
            // the working directory.
            if (path.startsWith("/")) {//absolute path
                file = new File(path);
            } else {//relative path
                file = new File(workingDirectory, path);
            }

            // Only an existing directory gets a tree; a plain file or a missing path goes to the
            // failure callback with the path it was given.
            if (file.exists() && file.isDirectory()) {
                JSONObject fileTree = getFileInfoJson(file);
                call(successCallback, fileTree.toString());
            } else {
                call(failCallback, "Not directory: " + path);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    /**
     * Builds a nested description recursively: directories get a content array with one entry per
     * child, and isDirectory is the text true or false. Any exception turns this node into null,
     * and the parent then leaves it out of its content.
     */
    private JSONObject getFileInfoJson(File file) throws JSONException {
        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("name", file.getName());
            object.put("path", file.getAbsolutePath());
            object.put("isDirectory", Boolean.toString(file.isDirectory()));
            if (file.isDirectory()) {
                JSONArray content = new JSONArray();
                // listFiles returns null for a directory that cannot be read; the loop then
                // throws, and this node becomes null. If the root itself becomes null, the
                // caller's toString throws and the failure callback runs.
                for (File childFile : file.listFiles()) {
                    JSONObject fileInfoJson = getFileInfoJson(childFile);
                    if (fileInfoJson != null) {
                        content.put(fileInfoJson);
                    }
                }
                object.put("content", content);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            object = null;
        }
        return object;
    }

    @JavascriptInterface
    public void fileSystemGetDirectory(String successCallback, String failCallback, String path) {
        logMethodCall("fileSystemGetDirectory", successCallback, failCallback, path);
        try {
            File file;
            if (path.startsWith("/")) {//absolute path
                file = new File(path);
            } else {//relative path
                file = new File(workingDirectory,path);
            }
            if (file.exists() && file.isDirectory()) {
                // Unlike fileSystemGetTree, this lists one level only. uid and appPath are always
                // empty strings.
                JSONObject directoryJson = new JSONObject();
                directoryJson.put("directory", file.getAbsolutePath());
                directoryJson.put("uid", "");
                JSONArray contentJson = new JSONArray();
                for (File f : file.listFiles()) {
                    JSONObject fileJson = new JSONObject();
                    fileJson.put("uid", "");
                    fileJson.put("path", f.getAbsolutePath());
                    fileJson.put("appPath", "");
                    fileJson.put("name", f.getName());
                    // The file API gives no creation time, so both modifyDate and creationDate
                    // come from the last-modified time.
                    Date lastModifiedDate = new Date(f.lastModified());
                    fileJson.put("modifyDate", lastModifiedDate);
                    fileJson.put("fileSize", f.length());
                    fileJson.put("creationDate", lastModifiedDate);
                    fileJson.put("fileType", f.isDirectory() ? "Directory" : "File");
                    contentJson.put(fileJson);
                }
                directoryJson.put("content", contentJson);
                call(successCallback, directoryJson.toString());
            } else {
                call(failCallback, "Not directory: " + path);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemCreateDirectory(String successCallback, String failCallback, String path, String name) {
        logMethodCall("fileSystemCreateDirectory", successCallback, failCallback, path, name);
        try {
            // Relative paths are joined to the working directory by string concatenation before
            // name is appended. mkdirs also creates missing parents and returns false when the
            // directory already exists or cannot be made, so false is sent through the success
            // callback, not the failure callback.
            File file = path.startsWith("/") ? new File(path,name) : new File(workingDirectory + "/" + path,name);
            boolean result = file.mkdirs();
            call(successCallback, Boolean.toString(result));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemDeleteDirectory(String successCallback, String failCallback, String path) {
        logMethodCall("fileSystemDeleteDirectory", successCallback, failCallback, path);
        try {
            File file;
            if (path.startsWith("/")) {//absolute path
                file = new File(path);
            } else {//relative path
                file = new File(workingDirectory,path);
            }
            boolean result;
            // File.delete removes only empty directories, so a directory's contents are cleared
            // first. The method also removes plain files. The result is true whenever the path
            // existed, whatever delete returns.
            if (file.exists()) {
                if (file.isDirectory()) {
                    DirUtils.clearDirectory(file);
                }
                file.delete();
                result = true;
            } else {
                result = false;
            }
            call(successCallback, Boolean.toString(result));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemCopyDirectory(String successCallback, String failCallback, String path1, String path2) {
        logMethodCall("fileSystemCopyDirectory", successCallback, failCallback, path1, path2);
        try {
            File sourceFile;
            if (path1.startsWith("/")) {//absolute path
                sourceFile = new File(path1);
            } else {//relative path
                sourceFile = new File(workingDirectory,path1);
            }
            File destFile;
            if (path2.startsWith("/")) {//absolute path
                destFile = new File(path2);
            } else {//relative path
                destFile = new File(workingDirectory,path2);
            }
            boolean result;
            // Sends false when the source is missing or is not a directory; the destination is
            // handed to DirUtils without any check.
            if (sourceFile.exists() && sourceFile.isDirectory()) {
                DirUtils.copyDirectoryOneLocationToAnotherLocation(sourceFile, destFile);
                result = true;
            } else {
                result = false;
            }
            call(successCallback, Boolean.toString(result));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemCopyFile(String successCallback, String failCallback, String path1, String path2) {
        logMethodCall("fileSystemCopyFile", successCallback, failCallback, path1, path2);
        try {
            // Unlike the directory methods, both paths are used exactly as given and are not
            // resolved against the working directory.
            File sourceFile = new File(path1);
            File destFile = new File(path2);
            boolean result;
            if (sourceFile.exists() && sourceFile.isFile()) {
                Files.copy(sourceFile, destFile);
                result = true;
            } else {
                result = false;
            }
            call(successCallback, Boolean.toString(result));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemWriteToFile(String successCallback, String failCallback, String path, String text) {
        logMethodCall("fileSystemWriteToFile", successCallback, failCallback, path, text);

        try {
            // FileOutputStream replaces any existing contents. The parent directory must already
            // exist; if it does not, opening the stream throws and the failure callback gets the
            // message.
            File file = path.startsWith("/") ? new File(path) : new File(workingDirectory,path);
            // The text is always written as UTF-8 bytes.
            ByteArrayInputStream is = new ByteArrayInputStream(text.getBytes("utf-8"));
            FileOutputStream os = new FileOutputStream(file);
            IoUtils.copyStream(is, os, null);
            IoUtils.closeSilently(is);
            IoUtils.closeSilently(os);
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemReadFromFile(String successCallback, String failCallback, String path) {
        logMethodCall("fileSystemReadFromFile", successCallback, failCallback, path);
        try {
            File file;
            if (path.startsWith("/")) {//absolute path
                file = new File(path);
            } else {//relative path
                file = new File(workingDirectory,path);
            }
            BufferedReader is = new BufferedReader(new FileReader(file));
            StringBuffer sb = new StringBuffer();
            String in;
            // readLine drops each line ending, and a newline is added after every line. So
            // "a\r\nb" is returned as "a\nb\n": line endings become \n, and a final line without
            // one gains one.
            while ((in = is.readLine()) != null) {
                sb.append(in);
                sb.append('\n');
            }
            call(successCallback, sb.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void fileSystemExist(String successCallback, String failCallback, String path) {
        logMethodCall("fileSystemExist", successCallback, failCallback, path);
        try {
            // The path is checked exactly as given, so a relative path is resolved against the
            // process's current directory, not the working directory.
            call(successCallback, Boolean.toString(new File(path).exists()));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void userLogin(String successCallback, String failCallback, String email, String password, String memberId) {
        // The password argument is replaced with *** in the log line, so only email and member id
        // appear in the log.
        logMethodCall("doUserLogin", successCallback, failCallback, email, "***", memberId);
        try {
            NorranexApplication.getConfig().getAppId();
            String response = null;
            final UserLoginInfo loginInfo = UserLoginInfo.parseFromString(response);
            // The parsed info is stored application-wide, so a later userGetUserInfo returns it.
            NorranexApplication.getInstance().setUserInfo(loginInfo);
            JSONObject json = userLoginInfoToJson(loginInfo);
            call(successCallback, json.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void userLogout(String successCallback, String failCallback) {
        logMethodCall("userLogout", successCallback, failCallback);
        try {
            // Clears both the in-memory user info and the stored credentials, so after this
            // userGetUserInfo finds no user.
            NorranexApplication.getInstance().setUserInfo(null);
            UserCredentialsProvider userCredentialsProvider = NorranexApplication.getInstance().getAppModule().getUserCredentialsProvider();
            userCredentialsProvider.clear();
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void userGetUserInfo(String successCallback, String failCallback) {
        logMethodCall("userGetUserInfo", successCallback, failCallback);
        try {
            // When no user is stored, result stays null and the success callback still runs, with
            // null as its argument.
            final UserLoginInfo loginInfo = NorranexApplication.getInstance().getUserInfo();
            String result = null;
            if (loginInfo != null) {
                JSONObject json = userLoginInfoToJson(loginInfo);
                result = json.toString();
            }
            call(successCallback, result);
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
            call(failCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void scan(String successCallback, String failCallback) {
        // The context must be an RxPermissionDispatcherActivity. The report arrives
        // asynchronously, and only a full grant of camera and vibrate opens the scanner.
        RxPermissionDispatcher dispatcher = new RxPermissionDispatcher((RxPermissionDispatcherActivity)context);
        dispatcher.requestReport(Manifest.permission.CAMERA, Manifest.permission.VIBRATE )
                .subscribe(new Action1<PermissionsReport>() {
                    @Override
                    public void call(PermissionsReport permissionsReport) {
                        // If a requested permission is missing from the manifest, the user sees a
                        // toast and neither callback runs.
                        if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                            Toast.makeText(context, R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();

                        }else if (permissionsReport.isAllPermissionsGranted()){
                            startIntent(successCallback, failCallback);
                        } else {
                            // When permissions are refused, the explanation dialog appears only
                            // when the system says a rationale for the camera permission should be
                            // shown.
                            boolean showRationale = RxPermissionDispatcher.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.CAMERA);
                            if (showRationale) {
                                doShowRationale();
                            }
                        }
                    }
                });
    }

    /**
     * Builds a QR-mode scanner intent. A null intent means no scanner can handle it, and the user
     * gets a toast. Otherwise the activity starts with request code 1449, carrying the callback
     * names as extras.
     */
    private void startIntent(String successCallback, String failCallback) {
        ScannerIntentBuilder intentBuilder = new ScannerIntentBuilder(context).qrMode();
        Intent intent = intentBuilder.build();

        if (intent == null) {
            Toast.makeText(context, "No scanner", Toast.LENGTH_SHORT).show();
        } else {
            intent.putExtra("successCallback", successCallback);
            intent.putExtra("failCallback", failCallback);
            ((Activity) context).startActivityForResult(intent, 1449);
        }
    }

    private void doShowRationale() {

        // Button captions come from the localized strings, with Settings and Cancel as fallbacks
        // when no translation exists.
        PermissionDialog build = PermissionDialog.Builder
                .withContext(context)
                .setMessage("Camera permission is needed to use the scanner")
                .setOpenSettingsButton((Utils.getLocalString("settingsButton", "Settings")))
                .setNegativeButtonText(Utils.getLocalString("cancelButton", "Cancel"))
                .build();
        build.showExplanation();
    }

    //STORAGE
    @JavascriptInterface
    public void storageGetDatabases(String successCallback, String failureCallback) {
        logMethodCall("storageGetDatabases", successCallback, failureCallback);
        try {
            // Lists the file names in the app's private database directory as a JSON array of
            // strings.
            String[] strings = NorranexApplication.getInstance().databaseList();
            call(successCallback, new JSONArray(Arrays.asList(strings)).toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageCreateDatabase(String successCallback, String failureCallback, String name) {
        logMethodCall("storageCreateDatabase", successCallback, failureCallback, name);
        try {
            // Opening a database that does not exist creates an empty one, so this reports true
            // both for a new name and for an existing one.
            NorranexApplication.getContext().openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageExecuteTransaction(String successCallback, String failureCallback, String dbName, String script) {
        logMethodCall("storageExecuteTransaction", successCallback, failureCallback, dbName, script);
        try {
            // The script goes straight to execSQL, which runs one statement and returns nothing,
            // so the page only learns true or, on any SQL error, the error message.
            SQLiteDatabase sqLiteDatabase = NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            sqLiteDatabase.execSQL(script);
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageCreateTable(String successCallback, String failureCallback, String dbName, String tableName, String fields) {
        logMethodCall("storageCreateTable", successCallback, failureCallback, dbName, tableName, fields);
        try {
            SQLiteDatabase sqLiteDatabase = NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            StringBuilder sb = new StringBuilder();
            // Builds the statement from a JSON array of {name,type} objects. Example: table notes
            // with [{"name":"id","type":"INTEGER"},{"name":"title","type":"TEXT"}] gives CREATE
            // TABLE IF NOT EXISTS notes (id INTEGER, title TEXT). An empty array gives empty
            // parentheses, which SQLite rejects.
            sb.append("CREATE TABLE IF NOT EXISTS " + tableName + " (");
            JSONArray jsonArray = new JSONArray(fields);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = (JSONObject) jsonArray.get(i);
                sb.append(json.get("name") + " " + json.get("type"));
                // The comma goes only between columns, never after the last one.
                if (i < jsonArray.length() - 1) {
                    sb.append(", ");
                }
            }
            sb.append(")");
            sqLiteDatabase.execSQL(sb.toString());
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }

    }

    @JavascriptInterface
    public void storageInsertData(String successCallback, String failureCallback, String dbName, String tableName, String data) {
        logMethodCall("storageInsertData", successCallback, failureCallback, dbName, tableName, data);
        try {
            SQLiteDatabase db = NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            // The SELECT is used only to learn the column names in table order; a cursor knows
            // them even when the table has no rows.
            Cursor ti = db.rawQuery("SELECT * FROM " + tableName, new String[0]);
            String[] columns = ti.getColumnNames();
            JSONArray jsonArray = new JSONArray(data);
            boolean inserted = false;
            // Values are matched to columns by position, so the array must have exactly one entry
            // per column. A count mismatch sends false through the success callback and inserts
            // nothing.
            if (columns.length == jsonArray.length()) {
                ContentValues values = new ContentValues(columns.length);
                for (int i = 0; i < columns.length; i++) {
                    String value = jsonArray.getString(i);
                    // Surrounding single quotes are stripped, so "'abc'" is stored as abc. Every
                    // value goes in as text, and SQLite's column affinity decides how it is
                    // finally stored.
                    if (value.startsWith("'") && value.endsWith("'")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    values.put(columns[i], value);
                }
                // insert returns -1 when SQLite rejects the row, and that becomes false.
                inserted = db.insert(tableName, null, values) != -1;
            }
            ti.close();
            call(successCallback, Boolean.toString(inserted));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageSelectData(String successCallback, String failureCallback, String dbName, String query) {
        logMethodCall("storageSelectData", successCallback, failureCallback, dbName, query);
        try {
            SQLiteDatabase db = NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            JSONObject result = new JSONObject();
            Cursor ti = db.rawQuery(query, new String[0]);
            String[] columns = ti.getColumnNames();
            result.put("columns", new JSONArray(Arrays.asList(columns)));
            JSONArray data = new JSONArray();
            result.put("data", data);
            while (ti.moveToNext()) {
                JSONObject item = new JSONObject();
                for (int i = 0; i < columns.length; i++) {
                    // Every column is read with getString, so numbers come back as text; a row
                    // with id 1 becomes {"id":"1"}.
                    item.put(columns[i], ti.getString(i));
                }
                data.put(item);
            }
            ti.close();
            call(successCallback, result.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageUpdateData(String successCallback, String failureCallback, String dbName, String tableName, String values, String where) {
        logMethodCall("storageUpdateData", successCallback, failureCallback, dbName, tableName, values, where);
        try {
            SQLiteDatabase db = NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            // values is a JSON array of {name,value} pairs, and every value is stored as text.
            // where is a raw SQL condition with no bound arguments; a null where updates every
            // row.
            JSONArray data = new JSONArray(values);
            ContentValues val = new ContentValues(data.length());
            for (int i = 0; i < data.length(); i++) {
                JSONObject o = (JSONObject) data.get(i);
                val.put(o.getString("name"), o.getString("value"));
            }
            int res = db.update(tableName, val, where,new String[0]);
            // The number of changed rows is sent as text, for example "3".
            call(successCallback, Integer.toString(res));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageDeleteData(String successCallback, String failureCallback, String dbName, String tableName, String where) {
        logMethodCall("storageDeleteData", successCallback, failureCallback, dbName, tableName, where);
        try {
            SQLiteDatabase db = NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            // A null where removes every row. The success callback gets the number of deleted
            // rows.
            int res = db.delete(tableName, where, new String[0]);
            call(successCallback, Integer.toString(res));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageDeleteTable(String successCallback, String failureCallback, String dbName, String tableName) {
        logMethodCall("storageDeleteDatabase", successCallback, failureCallback, dbName, tableName);
        try {
            SQLiteDatabase db = NorranexApplication.getContext().openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
            // table names cannot be bound as parameters, so the name is quoted as an identifier
            db.execSQL("DROP TABLE IF EXISTS \"" + tableName.replace("\"", "\"\"") + "\"");
            call(successCallback, Boolean.toString(true));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void storageDeleteDatabase(String successCallback, String failureCallback, String dbName) {
        logMethodCall("storageDeleteDatabase", successCallback, failureCallback, dbName);
        try {
            // deleteDatabase returns false when no database of that name exists, and that false
            // still goes through the success callback.
            boolean b = NorranexApplication.getContext().deleteDatabase(dbName);
            call(successCallback, Boolean.toString(b));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void datasourcesGetDatasource(String successCallback, String failureCallback, String dsName) {
        logMethodCall("datasourcesGetDatasource", successCallback, failureCallback, dsName);
        try {
            // getDataSourceJson returns null for an unknown name, so the success callback then
            // runs with null.
            call(successCallback, getDataSourceJson(dsName));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void datasourcesGetData(String successCallback, String failureCallback, String dsName) {
        logMethodCall("datasourcesGetData", successCallback, failureCallback, dsName);
        try {
            // An unknown name gives null here, and the next call throws, so the failure callback
            // runs with that exception's message.
            DataSource dataSource = getDataSourceByName(dsName);
            Map<String, String> fieldTypes = getFieldTypes(dataSource);
            JSONObject jsonResult = new JSONObject();
            int id = dataSource.getId();
            // No sorting and no filter, so every row of the data source is returned.
            String orderBy = null;
            List<WhereItem> queryItemsList = null;
            JSONArray jsonData = selectJsonFromDatasource(fieldTypes, id, orderBy, queryItemsList);
            jsonResult.put("data", jsonData);
            call(successCallback, jsonResult.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    /**
     * Maps each field name to its field type, so each returned cell can carry its type. Two fields
     * with the same name keep the type of the later one.
     */
    private Map<String, String> getFieldTypes(DataSource dataSource) throws JSONException {
        Map<String, String> fieldTypes = new HashMap<>();
        List<DataField> fields = dataSource.getFields();
        for (DataField field : fields) {
            fieldTypes.put(field.getName(), field.getFieldType());
        }
        return fieldTypes;
    }

    /**
     * Turns each stored row into an object whose values are {value,type} pairs. Example: row
     * {"Name":"Ann"} with field Name of type Text becomes {"Name":{"value":"Ann","type":"Text"}}.
     */
    private JSONArray selectJsonFromDatasource(Map<String, String> fieldTypes, int datasourceId, String orderBy, List<WhereItem> queryItemsList) throws Exception {
        List<Map> data = selectFromDatasource(datasourceId, queryItemsList, orderBy);
        JSONArray jsonData;
        if (data == null) {
            jsonData = null;
        } else {
            jsonData = new JSONArray();
            for (Map<String, String> row : data) {
                JSONObject rowData = new JSONObject();
                for (String key : row.keySet()) {
                    String val = row.get(key);
                    JSONObject v = new JSONObject();
                    v.put("value", val);
                    v.put("type", fieldTypes.get(key));
                    rowData.put(key, v);
                }
                jsonData.put(rowData);
            }
        }
        return jsonData;
    }

    /**
     * Runs a blocking select through DataSourceManager. Page size is Integer.MAX_VALUE so a single
     * page holds all matching rows, and the cache is bypassed so the stored rows are read. Each
     * returned map is an item's raw values.
     */
    private List<Map> selectFromDatasource(int datasourceId, List<WhereItem> queryItemsList, String orderBy) throws Exception {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(datasourceId);
        if (queryItemsList != null) {
            query.setWhereItems(queryItemsList);
        }
        query.setSortOptions(getSortOptions(orderBy));
        query.setPageSize(Integer.MAX_VALUE);
        query.setAllowSelectFromCache(false);
        List<Map> rows = new ArrayList<>();
        for (DatasourceItem item : DataSourceManager.getInstance().selectSync(query).getItems()) {
            rows.add(item.getRawValues());
        }
        return rows;
    }

    /**
     * Parses {"orderBy":[{"name":"Date","sortType":"desc"}]} into one checked SortOption on field
     * Date with sort type DESC. A null or blank argument gives an empty list, meaning no sorting.
     */
    private List<SortOption> getSortOptions(String orderBy) throws JSONException {
        List<SortOption> sortOptions = new ArrayList<>();
        if (StringUtils.isNotBlank(orderBy)) {
            JSONArray orderByJsonArray = new JSONObject(orderBy).getJSONArray("orderBy");
            for (int i = 0; i < orderByJsonArray.length(); i++) {
                JSONObject so = orderByJsonArray.getJSONObject(i);
                SortOption sortOption = new SortOption();
                sortOption.setFieldId(so.getString("name"));
                sortOption.setSortType(so.getString("sortType").toUpperCase());
                sortOption.setChecked(true);
                sortOptions.add(sortOption);
            }
        }
        return sortOptions;
    }

    @JavascriptInterface
    public void datasourcesSelectData(String successCallback, String failureCallback, String dsName, String where, String sort) {
        logMethodCall("datasourcesSelectData", successCallback, failureCallback, dsName, where, sort);
        try {
            DataSource dataSource = getDataSourceByName(dsName);
            // where and sort are JSON strings in the formats read by getAdvancedSearchQueryItems
            // and getSortOptions; either may be blank.
            List<WhereItem> whereList = getAdvancedSearchQueryItems(dataSource, where);
            Map<String, String> fieldTypes = getFieldTypes(dataSource);
            int id = dataSource.getId();
            JSONArray jsonData = selectJsonFromDatasource(fieldTypes, id, sort, whereList);
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("data", jsonData);
            call(successCallback, jsonResult.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    /**
     * Reads {"where":[{"fieldId":..,"operator":..,"comparator":..,"value":..}]}. Each entry's
     * field is found by id on this data source and its operator by its text, and a missing key
     * throws JSONException. A blank argument gives an empty list, meaning no filter.
     */
    private List<WhereItem> getAdvancedSearchQueryItems(DataSource dataSource, String where) throws JSONException {
        List<WhereItem> whereList = new ArrayList<>();
        if (StringUtils.isNotBlank(where)) {
            JSONObject whereJson = new JSONObject(where);
            JSONArray whereJsonArray = whereJson.getJSONArray("where");
            for (int i = 0; i < whereJsonArray.length(); i++) {
                JSONObject wi = whereJsonArray.getJSONObject(i);
                DataField field = dataSource.getFieldById(wi.getString("fieldId"));
                AdvancedSearchCondition operator = AdvancedSearchCondition.getByOperator(wi.getString("operator"));
                String comparator = wi.getString("comparator");
                String value = wi.getString("value");
                WhereItem item = new WhereItem(field, operator, value, comparator);
                whereList.add(item);
            }
        }
        return whereList;
    }

    @JavascriptInterface
    public void datasourcesAddData(String successCallback, String failureCallback, String dsName, String strData) {
        logMethodCall("datasourcesAddData", successCallback, failureCallback, dsName, strData);
        try {
            int errorCode = 0;
            DataSource dataSourceBean = getDataSourceByName(dsName);
            // An unknown data source or an empty JSON object goes to the failure callback.
            // Otherwise the success callback gets true only when the manager's error code is 0.
            if (dataSourceBean == null) {
                throw new Exception("Can't find datasource: " + dsName);
            } else {
                Map<String, String> mapData = parseDataString(strData);
                if (mapData.isEmpty()) {
                    throw new Exception("Empty data map!");
                }
                errorCode = DataSourceManager.getInstance().add(dataSourceBean.getId(), mapData).getErrorCode();
            }
            call(successCallback, Boolean.toString(errorCode == 0));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void datasourcesUpdateData(String successCallback, String failureCallback, String dsName, String strData, String where) {
        logMethodCall("datasourcesUpdateData", successCallback, failureCallback, dsName, strData, where);
        try {
            int errorCode = 0;
            DataSource dataSource = getDataSourceByName(dsName);
            if (dataSource == null) {
                throw new Exception("Can't find datasource: " + dsName);
            } else {
                Map<String, String> updatesForRow = parseDataString(strData);
                if (updatesForRow.isEmpty()) {
                    throw new Exception("Empty data map!");
                } else {
                    List<WhereItem> whereItems = getAdvancedSearchQueryItems(dataSource, where);
                    int dataSourceId = dataSource.getId();
                    // Finds the matching rows first, then updates them one at a time by primary
                    // key value, so an empty or blank where updates every row.
                    List<Map> storedRows = selectFromDatasource(dataSourceId, whereItems, null);

                    for (Map<String, String> storedRow : storedRows) {
                        try {
                            // The updates are also merged into the stored row copy, so a failure
                            // log shows the row as it was meant to become; the manager itself
                            // receives only the changed keys.
                            for (String key : updatesForRow.keySet()) {
                                String updatedValue = updatesForRow.get(key);
                                storedRow.put(key, updatedValue);
                            }
                            DataSourceManager.getInstance().update(dataSourceId, storedRow.get(dataSource.getPrimaryKeyField().getId()), updatesForRow);
                        } catch (Exception e) {
                            errorCode++;
                            Log.e(TAG,"Can't update record in Datasource:" +
                                    dataSource.getName() + new JSONObject(storedRow).toString(), e);
                        }
                    }
                }
            }
            call(successCallback, Boolean.toString(errorCode == 0));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void datasourcesDeleteData(String successCallback, String failureCallback, String dsName, String where) {
        logMethodCall("datasourcesDeleteData", successCallback, failureCallback, dsName, where);
        try {
            int errorCode = 0;
            DataSource dataSource = getDataSourceByName(dsName);
            if (dataSource == null) {
                throw new Exception("Can't find datasource: " + dsName);
            } else {
                List<WhereItem> whereItems = getAdvancedSearchQueryItems(dataSource, where);
                int dataSourceId = dataSource.getId();
                // Like the update, this selects matching rows and removes each by primary key
                // value. A blank where removes every row, and any failed removal makes the result
                // false without stopping the loop.
                List<Map> storedRows = selectFromDatasource(dataSourceId, whereItems, null);

                for (Map<String, String> storedRow : storedRows) {
                    try {
                        DataSourceManager.getInstance().remove(dataSourceId, storedRow.get(dataSource.getPrimaryKeyField().getId()));
                    } catch (Exception e) {
                        errorCode++;
                        Log.e(TAG,"Can't delete record in Datasource:" +
                                dataSource.getName() + ", " + new JSONObject(storedRow).toString(), e);
                    }
                }
            }
            call(successCallback, Boolean.toString(errorCode == 0));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    /**
     * Flattens a JSON object into a string map, with each value converted to text; {"qty":5}
     * becomes qty mapped to "5". Malformed JSON throws JSONException to the caller.
     */
    private Map<String, String> parseDataString(String strData) throws org.json.JSONException {
        Map<String, String> mapData = new HashMap<String, String>();
        JSONObject data = new JSONObject(strData);
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = data.getString(key);
            mapData.put(key, value);
        }
        return mapData;
    }

    //TOOLS
    @JavascriptInterface
    public void log(String text) {
        Log.i(TAG, text);
    }

    @JavascriptInterface
    public void toolsMd5(String successCallback, String failureCallback, String dataToEncode) {
        logMethodCall("toolsMd5", successCallback, failureCallback, dataToEncode);
        try {
            // The hash text comes straight from Md5.md5 and is sent as is.
            String encode = Md5.md5(dataToEncode);
            call(successCallback, encode);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsWebRequest(String successCallback, String failureCallback, String url, String encoding, String requestType, String params) {
        logMethodCall("toolsWebRequest", successCallback, failureCallback, url, encoding, requestType, params);
        try {
            // Optional params must be a JSON object and become a string map; request type is
            // uppercased, so post becomes POST.
            Map<String, String> mapParams = StringUtils.isNotBlank(params) ? parseDataString(params) : new HashMap<String, String>();
            // The request runs asynchronously. This try only covers parsing and starting it; later
            // outcomes reach the page through onSuccess and onError.
            NewNorranexRequestor.getSharedInstance().executeExternalServerRequest(url, mapParams, requestType.toUpperCase(), new AsyncHandler<String>() {
                @Override
                public void onSuccess(String result) {
                    call(successCallback, result);
                }

                @Override
                public void onError(Exception exception) {
                    call(failureCallback, exception.getMessage());
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsCurrentDirectory(String successCallback, String failureCallback) {
        logMethodCall("toolsCurrentDirectory", successCallback, failureCallback);
        try {
            // Returns the absolute path that relative paths in the file methods are resolved
            // against.
            String currentDirectory = workingDirectory.getAbsolutePath();
            call(successCallback, currentDirectory);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsLocationDialog(final String successCallback, final String failureCallback, String coordinate) {
            try {
                Intent intent = new Intent(context, LocationInActivity.class);
                // An unreadable coordinate is only logged; the map screen then opens without a
                // starting position.
                try {
                    JSONObject initLocation = new JSONObject(coordinate);
                    intent.putExtra("lng", initLocation.getDouble("lng"));
                    intent.putExtra("lat", initLocation.getDouble("lat"));
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                logMethodCall("toolsLocationDialog", successCallback, failureCallback);
                intent.putExtra("successCallback", successCallback);
                intent.putExtra("failureCallback", failureCallback);
                ((Activity) context).startActivityForResult(intent, 1452);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
        }
    }

    @JavascriptInterface
    public void toolsZipDecompress(String successCallback, String failureCallback, String fromFile, String toFile) {
        try {
            // Both paths are used exactly as given. On success the page gets the absolute path of
            // the target directory.
            File zipFile = new File(fromFile);
            File resultDir = new File(toFile);
            FileUtils.unzip(zipFile, resultDir);
            call(successCallback, resultDir.getAbsolutePath());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsZipCompress(String successCallback, String failureCallback, String fileList, String toFile) {
        try {
            // The same 2048-byte buffer is reused to copy every file into the archive.
            int bufferSize = 2048;
            JSONArray files = new JSONArray(fileList);
            File zipFile = new File(toFile);
            // fileList is a JSON array of path strings. The zip is created or replaced at toFile
            // before any entry is added.
            ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
            byte data[] = new byte[bufferSize];
            for (int i = 0; i < files.length(); i++) {
                String fileName = files.getString(i);
                File file = new File(fileName);
                // Missing or unreadable paths are skipped silently, so the archive can hold fewer
                // entries than were requested.
                if (file.exists() && file.canRead()) {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream);
                    // Entries carry only the file name, with no directories, so two paths whose
                    // files share a name make ZipOutputStream throw a duplicate-entry
                    // ZipException, and the failure callback runs.
                    ZipEntry zipEntry = new ZipEntry(file.getName());
                    zipOutputStream.putNextEntry(zipEntry);
                    int count;
                    while ((count = bufferedInputStream.read(data, 0, bufferSize)) != -1) {
                        zipOutputStream.write(data, 0, count);
                    }
                    zipOutputStream.closeEntry();
                    bufferedInputStream.close();
                }
            }
            zipOutputStream.close();
            call(successCallback, zipFile.getPath());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsShowSettings(String successCallback, String failureCallback) {
        logMethodCall("toolsShowSettings", successCallback, failureCallback);
        // Opens the settings screen with request code 1453 and passes the callbacks as extras.
        // There is no try here, so a cast failure reaches the bridge instead of the failure
        // callback.
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("successCallback", successCallback);
        intent.putExtra("failureCallback", failureCallback);
        ((Activity) context).startActivityForResult(intent, 1453);
    }

    @JavascriptInterface
    public void toolsDownload(String successCallback, String failureCallback, String url, String toPath) {
        try {
            // Downloads with a plain URL stream into toPath and replaces any existing file; on
            // success the page gets that path.
            URL uri = new URL(url);
            File file = new File(toPath);
            FileOutputStream os = new FileOutputStream(file);
            InputStream is = uri.openStream();
            IoUtils.copyStream(is, os, null);
            is.close();
            os.close();
            call(successCallback, file.getPath());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsColorTheme(String successCallback, String failureCallback) {
        logMethodCall("toolsColorTheme", successCallback, failureCallback);
        try {
            // Builds a nested theme object from the app theme. Every color becomes a
            // {red,green,blue,alpha} object from colorToJson; style and translucent are fixed
            // texts, and segmentedControlTheme is left empty.
            JSONObject theme = new JSONObject();
            AppTheme appTheme = NorranexApplication.getAppTheme();
            JSONObject viewTheme = new JSONObject();
            theme.put("viewTheme", viewTheme);
            viewTheme.put("backgroundColor", colorToJson(appTheme.getBackgroundColor()));
            JSONObject navBarTheme = new JSONObject();
            theme.put("navBarTheme", navBarTheme);
            navBarTheme.put("style", "Default");
            navBarTheme.put("translucent", "false");
            navBarTheme.put("tintColor", colorToJson(appTheme.getNavBarColor()));
            JSONObject searchBarTheme = new JSONObject();
            theme.put("searchBarTheme", searchBarTheme);
            searchBarTheme.put("style", "Default");
            searchBarTheme.put("translucent", "false");
            searchBarTheme.put("tintColor", colorToJson(appTheme.getSearchBackgroundColor()));
            JSONObject segmentedControlTheme = new JSONObject();
            theme.put("segmentedControlTheme", segmentedControlTheme);
            JSONObject tableTheme = new JSONObject();
            theme.put("tableTheme", tableTheme);
            tableTheme.put("sectionTextColor", colorToJson(appTheme.getListBackgroundColor()));
            JSONObject headerTheme = new JSONObject();
            tableTheme.put("headerTheme", headerTheme);
            headerTheme.put("backgroundColor", colorToJson(appTheme.getListHeaderColor()));
            headerTheme.put("textColor", colorToJson(appTheme.getListTextColor()));
            JSONObject cellTheme = new JSONObject();
            tableTheme.put("cellTheme", cellTheme);
            cellTheme.put("backgroundColor", colorToJson(appTheme.getListBackgroundColor()));
            cellTheme.put("altBackgroundColor", colorToJson(appTheme.getListAltBackgroundColor()));
            cellTheme.put("textColor", colorToJson( appTheme.getListTextColor()));
            JSONObject buttonTheme = new JSONObject();
            theme.put("buttonTheme", buttonTheme);
            ControlTheme bt = appTheme.getButtonTheme();
            buttonTheme.put("font", appTheme.getGlobalFont());
            buttonTheme.put("backgroundColor", colorToJson(bt.getBackgroundColor()));
            buttonTheme.put("titleColor", colorToJson(bt.getTextColor()));
            appTheme.getListHeaderColor();
            appTheme.getListAltBackgroundColor();
            appTheme.getListBackgroundColor();
            appTheme.getListTextColor();
            call(successCallback, theme.toString());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    /**
     * Splits an ARGB int into its 0–255 channels; for example 0x80FF0000 gives red 255, green 0,
     * blue 0 and alpha 128.
     */
    private JSONObject colorToJson(int color) throws JSONException {
        JSONObject jsonColor = new JSONObject();
        jsonColor.put("red", Color.red(color));
        jsonColor.put("green", Color.green(color));
        jsonColor.put("blue", Color.blue(color));
        jsonColor.put("alpha", Color.alpha(color));
        return jsonColor;
    }

    @JavascriptInterface
    public void toolsBase64Encode(String successCallback, String failureCallback, String dataToEncode) {
        logMethodCall("toolsBase64Encode", successCallback, failureCallback, dataToEncode);
        try {
            // The text is encoded as UTF-8 bytes before base64, so "hi" becomes "aGk=".
            String encode = encodeString(dataToEncode.getBytes("UTF-8"));
            call(successCallback, encode);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsBase64Decode(String successCallback, String failureCallback, String dataToDecode) {
        logMethodCall("toolsBase64Decode", successCallback, failureCallback, dataToDecode);
        try {
            // Input that is not valid base64 makes Guava throw IllegalArgumentException, which
            // reaches the failure callback.
            String decoded = decodeString(dataToDecode);
            call(successCallback, decoded);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            call(failureCallback, e.getMessage());
        }
    }

    @JavascriptInterface
    public void toolsActionSheet(String actions, String dialogTitle, String cancelTitle) {
        logMethodCall("toolsActionSheet", actions, dialogTitle, cancelTitle);
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(dialogTitle).setCancelable(true);
            JSONArray actionsJson = new JSONArray(actions);
            int length = actionsJson.length();
            final String[] items = new String[length];
            final String[] scripts = new String[length];
            for (int i = 0; i < length; i++) {
                JSONObject actionJson = actionsJson.getJSONObject(i);
                items[i] = actionJson.getString("btnName");
                scripts[i] = actionJson.getString("btnAction");
            }
            // The chosen index selects the script, which is wrapped in an immediately invoked
            // function, so its own variables stay local, and is loaded on the UI thread.
            builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        ((Activity) context).runOnUiThread(new JsCall(view, "javascript: (function(){" + scripts[i] + "})();"));
                    }
                });
            dialog = builder.create();
            dialog.show();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // dialog can still hold an earlier sheet when this call failed before create, so that
            // sheet is the one dismissed.
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    private String encodeString(byte[] dataToEncode) throws UnsupportedEncodingException {
        return BaseEncoding.base64().encode(dataToEncode);
    }

    private String decodeString(String dataToDecode) {
        // Decoded bytes are turned into text with the platform default charset, which is UTF-8 on
        // Android, matching encodeString's input.
        return new String(BaseEncoding.base64().decode(dataToDecode));
    }

    /**
     * Builds javascript:name("arg1","arg2"); and posts it to the UI thread, because WebView
     * methods must run there while bridge calls arrive on another thread. Example: call("onOk",
     * "5") produces javascript:onOk("5");.
     */
    private void call(String function, String... args) {
        StringBuilder sb = new StringBuilder();
        sb.append("javascript:");
        sb.append(function);
        sb.append("(");
        for (int i = 0; i < args.length; i++) {
            // JSONObject.quote escapes quotes, backslashes and control characters, so each
            // argument stays a single JavaScript string literal; a\"b arrives in the page as a"b.
            sb.append(JSONObject.quote(args[i]));
            if (i < (args.length - 1)) {
                sb.append(',');
            }
        }
        sb.append(");");
        String script = sb.toString();

        Log.d(TAG, "Call: " + script);
        ((Activity) context).runOnUiThread(new JsCall(view, script));
    }

    /**
     * Writes the method name and its arguments joined by commas at info level, for example
     * draw(cbOk, cbFail). Callers hide sensitive arguments before passing them.
     */
    private void logMethodCall(String methodName, String... arguments) {
        StringBuilder sb = new StringBuilder();
        sb.append(methodName).append('(');

        for (int i = 0; i < arguments.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(arguments[i]);
        }
        sb.append(')');
        Log.i(TAG, sb.toString());
    }

    /**
     * Static, so it holds only the WebView and the script and no reference to the bridge. Run on
     * the UI thread, it loads the javascript: URL, which evaluates the script in the current page.
     */
    private static class JsCall implements Runnable {

        private final WebView view;
        private String javascript;

        public JsCall(WebView view, String javascript) {
            this.view = view;
            this.javascript = javascript;
        }

        @Override
        public void run() {
            view.loadUrl(javascript);
        }
    }

    /**
     * Returns null for an unknown data source. Otherwise the data source is serialized with Gson
     * and the project's type adapter factory, so its JSON shape is decided there.
     */
    private String getDataSourceJson(String dsName) throws Exception {
        DataSource dataSource = getDataSourceByName(dsName);
        if (dataSource == null) {
            return null;
        } else {
            Gson gson = new GsonBuilder().registerTypeAdapterFactory(new DataSourceTypeAdapterFactory()).create();
            return gson.toJson(dataSource);
        }
    }

    /**
     * Compares names exactly, including case, and keeps scanning to the end, so when names repeat
     * the last match wins. It returns null when no config is loaded or no name matches.
     */
    private DataSource getDataSourceByName(String dsName) {
        Config config = NorranexApplication.getConfig();
        if (config == null) {
            return null;
        } else {
            DataSource result = null;
            for (DataSource dataSource : config.getDataSources()) {
                if (dataSource.getName().equals(dsName)) {
                    result = dataSource;
                }
            }
            return result;
        }
    }

    /**
     * Converts the stored login into the object the page receives. The location keys are ltd and
     * lng, and registrationType and expirationDate are always empty strings.
     */
    private JSONObject userLoginInfoToJson(UserLoginInfo loginInfo) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", loginInfo.getId());
        json.put("userName", loginInfo.getName());
        json.put("emailAddress", loginInfo.getEmail());
        JSONObject location = new JSONObject();
        location.put("ltd", loginInfo.getLatitude());
        location.put("lng", loginInfo.getLongitude());
        json.put("location", location);
        json.put("userType", loginInfo.getUserType());
        json.put("memberId", loginInfo.getMemberId());
        json.put("registrationType", "");
        json.put("expirationDate", "");
        return json;
    }
}
